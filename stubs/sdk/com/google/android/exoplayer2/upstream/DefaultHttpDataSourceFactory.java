// Stand-in for ExoPlayer r2.5's DefaultHttpDataSourceFactory; no HTTP request is ever made.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener) {
    }

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis,
                                        int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
    }

    /**
     * A header for every request; no request is made.
     */
    public void setDefaultRequestProperty(String name, String value) {
    }
}
