// Stand-in for ExoPlayer r2.5's DefaultDataSourceFactory; no data source is ever opened.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
