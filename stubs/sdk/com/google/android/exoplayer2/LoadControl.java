// Stand-in for ExoPlayer r2.5's LoadControl; the app only passes one to ExoPlayerFactory.
package com.google.android.exoplayer2;

public interface LoadControl {
}
