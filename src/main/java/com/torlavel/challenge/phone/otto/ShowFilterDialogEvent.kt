package com.torlavel.challenge.phone.otto

/**
 * Show the filter dialog for workouts.
 */
class ShowFilterDialogEvent
