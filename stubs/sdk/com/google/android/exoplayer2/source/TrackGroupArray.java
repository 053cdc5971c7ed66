// Stand-in for ExoPlayer r2.5's TrackGroupArray; the app only names it in a listener method.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
