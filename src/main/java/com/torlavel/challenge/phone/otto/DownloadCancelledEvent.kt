package com.torlavel.challenge.phone.otto

/**
 * Download cancelled event.
 */
class DownloadCancelledEvent(val workoutId: String?)
