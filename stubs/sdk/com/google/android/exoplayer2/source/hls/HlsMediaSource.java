// Stand-in for ExoPlayer r2.5's HlsMediaSource; it keeps its URI for the stand-in player to probe,
// and its listener is never called.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource implements MediaSource {

    private final Uri mUri;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          AdaptiveMediaSourceEventListener eventListener) {
        mUri = manifestUri;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }
}
