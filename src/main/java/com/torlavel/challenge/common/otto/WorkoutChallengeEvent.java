/*
 * Holds one VideoEvent; the no-argument constructor leaves it null until setVideoEvent is called,
 * while the other constructor stores the given reference directly.
 */
package com.torlavel.challenge.common.otto;

import com.torlavel.challenge.common.model.VideoEvent;

public class WorkoutChallengeEvent {
    VideoEvent mVideoEvent;

    public WorkoutChallengeEvent() {

    }

    public WorkoutChallengeEvent(VideoEvent event) {
        mVideoEvent = event;
    }

    public VideoEvent getVideoEvent() {
        return mVideoEvent;
    }

    public void setVideoEvent(VideoEvent event) {
        mVideoEvent = event;
    }
}
