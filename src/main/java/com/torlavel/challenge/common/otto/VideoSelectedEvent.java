/*
 * Wraps one Workout reference in a field named mVideo, set by the constructor and replaceable
 * through setVideo.
 */
package com.torlavel.challenge.common.otto;

import com.torlavel.challenge.common.model.Workout;

public class VideoSelectedEvent {
    Workout mVideo;

    public VideoSelectedEvent(Workout video) {
        mVideo = video;
    }

    public Workout getVideo() {
        return mVideo;
    }

    public void setVideo(Workout video) {
        mVideo = video;
    }
}
