/*
 * Wrapper that Gson fills from a JSON object holding a single video_session member, exposing the
 * unwrapped VideoSession through its getter and setter.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

public class VideoSessionEntry {
    @SerializedName("video_session")
    private VideoSession videoSession;

    public VideoSession getVideoSession() {
        return videoSession;
    }

    public void setVideoSession(VideoSession videoSession) {
        this.videoSession = videoSession;
    }
}
