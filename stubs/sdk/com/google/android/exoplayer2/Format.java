// Stand-in for ExoPlayer r2.5's Format; the app reads only the bitrate of a downstream format.
package com.google.android.exoplayer2;

public final class Format {

    /**
     * Bits per second.
     */
    public final int bitrate;

    public Format(int bitrate) {
        this.bitrate = bitrate;
    }
}
