/*
 * Wraps a single Track reference given to the constructor and replaceable later; a null track is
 * stored as given.
 */
package com.torlavel.challenge.common.otto;

import com.torlavel.challenge.common.model.Track;

public class TrackChangedEvent {
    Track mTrack;

    public TrackChangedEvent(Track track) {
        mTrack = track;
    }

    public Track getTrack() {
        return mTrack;
    }

    public void setTrack(Track track) {
        mTrack = track;
    }
}
