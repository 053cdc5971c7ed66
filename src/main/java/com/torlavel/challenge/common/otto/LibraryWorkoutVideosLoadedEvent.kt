package com.torlavel.challenge.common.otto

/**
 * Posted when the library loader finishes, with the number of workouts it found.
 */
class LibraryWorkoutVideosLoadedEvent(val count: Int)
