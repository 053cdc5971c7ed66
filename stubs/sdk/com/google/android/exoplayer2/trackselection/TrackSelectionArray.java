// Stand-in for ExoPlayer r2.5's TrackSelectionArray; the app only names it in a listener method.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
