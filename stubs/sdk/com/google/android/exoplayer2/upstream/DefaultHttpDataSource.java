// Stand-in for ExoPlayer r2.5's DefaultHttpDataSource; the app only reads its default timeouts.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

    private DefaultHttpDataSource() {
    }
}
