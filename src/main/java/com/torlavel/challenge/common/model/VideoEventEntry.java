/*
 * Wraps a single VideoEvent under the JSON key video_event, for responses that nest each event one
 * level down.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

public class VideoEventEntry {

    @SerializedName("video_event")
    private VideoEvent videoEvent;

    public VideoEvent getVideoEvent() {
        return videoEvent;
    }

    public void setVideoEvent(VideoEvent videoEvent) {
        this.videoEvent = videoEvent;
    }
}
