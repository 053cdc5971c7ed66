// Stand-in for Play services base's GoogleApiClient. There is no account or sign-in screen: asking
// for scopes grants them, so every connection succeeds.
//
// The rules it follows:
// - connect() grants the client's scopes to the app and then connects; onConnected(null) reaches
//   the callbacks on the main looper, after connect() returns, as a real connection arrives later.
//   A connect() while connecting or connected does nothing.
// - disconnect() drops the connection (and a connection still pending) at once, without a callback,
//   as the real one does. The scopes stay granted.
// - Fitness.ConfigApi.disableFit clears the granted scopes.
// - getGrantedScopes(Context) is a test hook: the scopes this app holds. The grants belong to the
//   Application, so a new Application (a new test) starts with none.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private final Context mContext;
        private final List<Scope> mScopes = new ArrayList<>();
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            mScopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * No stand-in connection fails, so the listener is never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mScopes, mConnectionCallbacks);
        }
    }

    private static Context sApplication;
    private static final Set<String> sGrantedScopes = new HashSet<>();

    private final Context mContext;
    private final List<Scope> mScopes;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnecting;
    private boolean mConnected;

    private final Runnable mConnectRunnable = new Runnable() {
        @Override
        public void run() {
            for (Scope scope : mScopes) {
                getGrantedScopes(mContext).add(scope.getScopeUri());
            }
            mConnecting = false;
            mConnected = true;
            for (ConnectionCallbacks callbacks : new ArrayList<>(mConnectionCallbacks)) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Context context, List<Scope> scopes, List<ConnectionCallbacks> connectionCallbacks) {
        mContext = context;
        mScopes = new ArrayList<>(scopes);
        mConnectionCallbacks = new ArrayList<>(connectionCallbacks);
    }

    /**
     * Test hook: the scopes granted to the app of this context.
     */
    public static Set<String> getGrantedScopes(Context context) {
        Context application = context.getApplicationContext();
        if (application != sApplication) {
            sApplication = application;
            sGrantedScopes.clear();
        }
        return sGrantedScopes;
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mConnecting || mConnected) {
            return;
        }
        mConnecting = true;
        mHandler.post(mConnectRunnable);
    }

    public void disconnect() {
        mHandler.removeCallbacks(mConnectRunnable);
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }
}
