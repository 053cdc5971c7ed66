package com.torlavel.challenge.phone.otto

/**
 * Audio complete event.
 */
class AudioCompleteEvent {
}
