/*
 * Holds a list of VideoEvent objects; the no-argument constructor leaves it null, while the other
 * stores the caller's list reference itself, so later changes to that list show through here.
 */
package com.torlavel.challenge.common.otto;

import com.torlavel.challenge.common.model.VideoEvent;

import java.util.List;

public class VideoEventsErrorEvent {
    List<VideoEvent> mVideoEvents;

    public List<VideoEvent> getVideoEvents() {
        return mVideoEvents;
    }

    public void setVideoEvents(List<VideoEvent> videoEvents) {
        mVideoEvents = videoEvents;
    }

    public VideoEventsErrorEvent() {

    }

    public VideoEventsErrorEvent(List<VideoEvent> videoEvents) {
        mVideoEvents = videoEvents;
    }
}
