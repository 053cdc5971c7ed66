package com.torlavel.challenge.phone.otto

import com.torlavel.challenge.common.model.Workout

/**
 * Load the workout on the cast receiver, starting at position (milliseconds).
 */
class SetUpRemoteMediaEvent(val workout: Workout?, val position: Int)
