package com.torlavel.challenge.phone.otto

/**
 * Time to go to the audio player fragment.
 */
class GoAudioWorkoutEvent(val workoutId: String) {
}
