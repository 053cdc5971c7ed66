package com.torlavel.challenge.phone.otto

/**
 * Event to update song name and artist.
 */

class SongMetadataInfoEvent(val title: String?, val artist: String?, val album: String?) {

}
