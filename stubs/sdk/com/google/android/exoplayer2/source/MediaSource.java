// Stand-in for ExoPlayer r2.5's MediaSource; the stand-in player prepares a source without reading it.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
