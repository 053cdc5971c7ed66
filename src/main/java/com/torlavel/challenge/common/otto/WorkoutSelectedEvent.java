/*
 * Wraps one WorkoutVideo reference, given at construction and replaceable through setVideo; it is
 * stored as passed, null included.
 */
package com.torlavel.challenge.common.otto;

import com.torlavel.challenge.common.model.WorkoutVideo;

public class WorkoutSelectedEvent {
    WorkoutVideo mVideo;

    public WorkoutSelectedEvent(WorkoutVideo video) {
        mVideo = video;
    }

    public WorkoutVideo getVideo() {
        return mVideo;
    }

    public void setVideo(WorkoutVideo video) {
        mVideo = video;
    }
}
