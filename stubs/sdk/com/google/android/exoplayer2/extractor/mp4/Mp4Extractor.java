// Stand-in for ExoPlayer r2.5's Mp4Extractor; the app only reads its FACTORY.
package com.google.android.exoplayer2.extractor.mp4;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;

public final class Mp4Extractor {

    public static final ExtractorsFactory FACTORY = new ExtractorsFactory() {
    };

    private Mp4Extractor() {
    }
}
