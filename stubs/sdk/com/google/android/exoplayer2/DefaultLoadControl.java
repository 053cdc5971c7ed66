// Stand-in for ExoPlayer r2.5's DefaultLoadControl; the stand-in player loads nothing, so it holds nothing.
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
}
