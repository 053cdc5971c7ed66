/*
 * Immutable holder of one long seconds value given at construction.
 */
package com.torlavel.challenge.common.otto;

public class GoogleFitCheckCaloriesEvent {
    long mSecs;

    public GoogleFitCheckCaloriesEvent(long secs) {
        mSecs = secs;
    }

    public long getSecs() {
        return mSecs;
    }
}
