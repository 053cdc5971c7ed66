// Stand-in for ExoPlayer r2.5's PlaybackParameters; the app only names it in a listener method.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
