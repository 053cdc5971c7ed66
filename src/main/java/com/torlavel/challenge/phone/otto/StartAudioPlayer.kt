package com.torlavel.challenge.phone.otto

/**
 * Start an audio player.
 */
class StartAudioPlayer(val backgroundMusicMuted: Boolean, val shouldResume: Boolean)
