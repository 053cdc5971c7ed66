package com.torlavel.challenge.common.model;

/**
 * Helper model for responses that wrap the playlist as {"playlist": {...}}.
 */
public class PlaylistEntry {

    /**
     * There is no SerializedName, so Gson reads this under the JSON key "playlist".
     */
    public Playlist playlist;
}
