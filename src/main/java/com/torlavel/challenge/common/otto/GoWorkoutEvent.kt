package com.torlavel.challenge.common.otto

import com.torlavel.challenge.common.model.Workout

/**
 * Asks the subscriber to open the given workout.
 */
class GoWorkoutEvent(val workout: Workout)
