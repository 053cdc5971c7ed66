// Stand-in for ExoPlayer r2.5's ExtractorsFactory; the app only hands one to ExtractorMediaSource.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
