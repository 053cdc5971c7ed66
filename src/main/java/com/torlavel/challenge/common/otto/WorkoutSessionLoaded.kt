/*
 * Wraps one non-null WorkoutSession in an immutable holder.
 */
package com.torlavel.challenge.common.otto

import com.torlavel.challenge.common.model.WorkoutSession

class WorkoutSessionLoaded(val workoutSession: WorkoutSession)
