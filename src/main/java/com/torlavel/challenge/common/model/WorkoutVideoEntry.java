/*
 * Wrapper that Gson fills from a JSON object holding one workout_video member, giving access to
 * the unwrapped WorkoutVideo.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

public class WorkoutVideoEntry {

    @SerializedName("workout_video")
    private WorkoutVideo workoutVideo;

    public WorkoutVideo getWorkoutVideo() {
        return workoutVideo;
    }

    public void setWorkoutVideo(WorkoutVideo workoutVideo) {
        this.workoutVideo = workoutVideo;
    }
}
