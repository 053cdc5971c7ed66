// Stand-in for ExoPlayer r2.5's Player: the playback states and the listener the app implements.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

    /**
     * No media prepared, or stopped.
     */
    int STATE_IDLE = 1;
    /**
     * Prepared, but not able to play from the current position yet.
     */
    int STATE_BUFFERING = 2;
    /**
     * Able to play from the current position; it plays while playWhenReady is set.
     */
    int STATE_READY = 3;
    /**
     * Played to the end.
     */
    int STATE_ENDED = 4;

    interface EventListener {

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onRepeatModeChanged(int repeatMode);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }
}
