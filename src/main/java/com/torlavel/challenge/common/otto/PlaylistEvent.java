/*
 * Mutable wrapper around a single Playlist reference, set by the only constructor and changeable
 * through setPlaylist.
 */
package com.torlavel.challenge.common.otto;

import com.torlavel.challenge.common.model.Playlist;

public class PlaylistEvent {
    Playlist mPlaylist;


    public Playlist getPlaylist() {
        return mPlaylist;
    }

    public void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
    }


    public PlaylistEvent(Playlist playlist) {
        mPlaylist = playlist;
    }
}
