package com.torlavel.challenge.phone.otto

/**
 * Progress downloading for media file.
 */
class DownloadMediaUpdateEvent(val downloadTotal: Int, val fileName: String, val timeRemaining: Long)
