package com.torlavel.challenge.phone.otto

import com.torlavel.challenge.phone.player.AudioService

/**
 * Background music enable/disable event.
 */

class BackgroundMusicStateEvent(val state: AudioService.BackgroundMusicState)
