/*
 * Mutable wrapper around one WorkoutVideo, set by the constructor and replaceable through the
 * setter; the reference is stored as passed, with no copy or check.
 */
package com.torlavel.challenge.common.otto;

import com.torlavel.challenge.common.model.WorkoutVideo;

public class PlayVideoFullscreenEvent {

	private WorkoutVideo mFilteredWorkoutVideo;

	public PlayVideoFullscreenEvent(WorkoutVideo filteredWorkoutVideo) {
		mFilteredWorkoutVideo = filteredWorkoutVideo;
	}

	public WorkoutVideo getFilteredWorkoutVideo() {
		return mFilteredWorkoutVideo;
	}

	public void setFilteredWorkoutVideo(WorkoutVideo filteredWorkoutVideo) {
		mFilteredWorkoutVideo = filteredWorkoutVideo;
	}
	
}
