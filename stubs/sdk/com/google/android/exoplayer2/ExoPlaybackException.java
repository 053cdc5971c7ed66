// Stand-in for ExoPlayer r2.5's ExoPlaybackException: an error whose cause the listener inspects.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
