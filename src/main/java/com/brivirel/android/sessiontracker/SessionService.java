/*
 * A background service that stays alive while a session runs, and forces the session to stop when
 * the user removes the app's task. SessionTracker starts and stops it through
 * SessionServiceStarter as the session starts and stops.
 */
package com.brivirel.android.sessiontracker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

@SuppressWarnings("WeakerAccess")
public class SessionService extends Service {

    /**
     * A null context is ignored, so callers may pass a weak reference that has been cleared.
     */
    public static void startService(Context context) {
        if (context != null) {
            context.startService(new Intent(context, SessionService.class));
        }
    }

    public static void stopService(Context context) {
        if (context != null) {
            context.stopService(new Intent(context, SessionService.class));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Log.isLoggable(SessionTracker.TAG, Log.DEBUG)) Log.d(SessionTracker.TAG, "SessionService has been started");
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(SessionTracker.TAG, Log.DEBUG)) Log.d(SessionTracker.TAG, "SessionService has been destroyed");
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Ends the session at once, skipping the finish timeout, before the service stops itself.
        SessionTracker.getInstance().forceStopSession();
        stopSelf();
    }
}
