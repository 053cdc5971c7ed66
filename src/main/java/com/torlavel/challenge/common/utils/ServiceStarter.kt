/*
 * Delays service starts by 700 ms on Android 8.0 and later, and lets a stop cancel any start still
 * waiting on the handler.
 */
package com.torlavel.challenge.common.utils

import android.os.Build
import android.os.Handler

class ServiceStarter {

    /**
     * The no-argument Handler binds to the creating thread's Looper, so construct this on a thread
     * that has one.
     */
    private val handler: Handler = Handler()
    private val needDelay get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun startService(startService: () -> Unit) {
        if (needDelay) {
            handler.postDelayed({ startService() }, 700)
        }else {
            startService()
        }
    }

    fun stopService(stopService: () -> Unit) {
        // Passing null removes every pending callback on this handler, including delayed starts,
        // before the stop runs.
        if (needDelay) handler.removeCallbacksAndMessages(null)
        stopService()
    }

}
