// Stand-in for ExoPlayer r2.5's ExoPlayer, under which the app also names the states and the listener.
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {

    interface EventListener extends Player.EventListener {
    }
}
