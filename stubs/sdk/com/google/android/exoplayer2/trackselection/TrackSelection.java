// Stand-in for ExoPlayer r2.5's TrackSelection; the app only names its Factory.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
