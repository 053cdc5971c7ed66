// Stand-in for ExoPlayer r2.5's DefaultExtractorsFactory; nothing is extracted.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
