// Stand-in for ExoPlayer r2.5's TrackSelector; the app only hands one to ExoPlayerFactory.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
