/*
 * Holds a list of VideoEvent objects; the no-argument constructor leaves the field null until
 * setVideoEvents is called, and the list constructor keeps the caller's own reference rather than
 * a copy.
 */
package com.torlavel.challenge.common.otto;

import com.torlavel.challenge.common.model.VideoEvent;

import java.util.List;

public class VideoEventsEvent {
    List<VideoEvent> mVideoEvents;

    public List<VideoEvent> getVideoEvents() {
        return mVideoEvents;
    }

    public void setVideoEvents(List<VideoEvent> videoEvents) {
        mVideoEvents = videoEvents;
    }

    public VideoEventsEvent() {

    }

    public VideoEventsEvent(List<VideoEvent> videoEvents) {
        mVideoEvents = videoEvents;
    }
}
