// Stand-in for ExoPlayer r2.5's C (constants); only the member the app reads.
package com.google.android.exoplayer2;

public final class C {

    /**
     * A time or duration that is not known, e.g. the duration of a stream not yet probed.
     */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
