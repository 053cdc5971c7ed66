package com.torlavel.challenge.debug

import android.support.v4.app.Fragment

import com.torlavel.challenge.common.TorlaVelChallenge

/**
 * Fragment that can be extended from so that, once the fragment is destroyed, the app's RefWatcher watches it for leaks
 */
open class LeakCanaryFragment : Fragment() {
    override fun onDestroy() {
        super.onDestroy()
        // The super call comes first, so the watch starts only after the fragment is fully
        // destroyed and should be unreachable; if it is still held, the RefWatcher reports it.
        TorlaVelChallenge.getRefWatcher(context).watch(this)
    }
}
