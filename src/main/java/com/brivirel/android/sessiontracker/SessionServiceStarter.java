/*
 * Starts and stops SessionService, delaying the start by 700 ms on Android O and later.
 */
package com.brivirel.android.sessiontracker;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

@SuppressWarnings("WeakerAccess")
public class SessionServiceStarter {

    /**
     * Bound to the Looper of the thread that constructs the starter, so it must be built on a
     * thread that has one.
     */
    private Handler handler = new Handler();

    public void startService(Context context) {
        if (needDelay()) {
            handler.postDelayed(() -> SessionService.startService(context), 700);
        } else {
            SessionService.startService(context);
        }
    }

    public void stopService(Context context) {
        if (needDelay()) {
            // Drops any delayed start still pending, so a quick stop is not followed by a late
            // start.
            handler.removeCallbacksAndMessages(null);
        }
        SessionService.stopService(context);
    }

    private boolean needDelay() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
