// Stand-in for Play services cast framework's CastContext: one shared instance per Application.
// Like the real one it reads the app's OptionsProvider from the manifest meta-data
// com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME and asks it for the CastOptions
// (a missing or broken provider throws IllegalStateException). No cast device is around, so the
// cast state starts at NO_DEVICES_AVAILABLE; SessionManager changes it when a test starts or ends a
// session, and the CastStateListeners are told of each change at once.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.concurrent.CopyOnWriteArraySet;

public class CastContext {

    static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sInstance;

    private final Context mApplication;
    private final SessionManager mSessionManager;
    private final CopyOnWriteArraySet<CastStateListener> mCastStateListeners = new CopyOnWriteArraySet<>();
    private int mCastState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext(Context application) {
        mApplication = application;
        readOptionsProvider(application).getCastOptions(application);
        mSessionManager = new SessionManager(this);
    }

    public static CastContext getSharedInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new CastContext(application);
        }
        return sInstance;
    }

    private static OptionsProvider readOptionsProvider(Context application) {
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            String className = info.metaData != null ? info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY) : null;
            if (className == null) {
                throw new IllegalStateException("The manifest names no " + OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
            return (OptionsProvider) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Cannot make the OptionsProvider", e);
        }
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    /**
     * Test hook: the app only listens for changes.
     */
    public int getCastState() {
        return mCastState;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null) {
            mCastStateListeners.add(listener);
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        mCastStateListeners.remove(listener);
    }

    void setCastState(int castState) {
        if (mCastState == castState) {
            return;
        }
        mCastState = castState;
        for (CastStateListener listener : mCastStateListeners) {
            listener.onCastStateChanged(castState);
        }
    }
}
