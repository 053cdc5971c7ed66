// Stand-in for ExoPlayer r2.5's Timeline; the app only names it in a listener method.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
