/*
 * Gson wrapper that unpacks the JSON object under filtered_workout_video into a WorkoutVideo; the
 * field stays null when that key is missing.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

public class FilteredWorkoutVideoEntry {

    @SerializedName("filtered_workout_video")
    private WorkoutVideo filteredWorkoutVideo;

    public WorkoutVideo getFilteredWorkoutVideo() {
        return filteredWorkoutVideo;
    }

    public void setFilteredWorkoutVideo(WorkoutVideo filteredWorkoutVideo) {
        this.filteredWorkoutVideo = filteredWorkoutVideo;
    }
}
