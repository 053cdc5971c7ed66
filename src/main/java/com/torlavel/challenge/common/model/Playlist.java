/*
 * Holds one playlist as Gson reads it from JSON, with plain getters and setters and no logic of
 * its own. The SerializedName annotations bind snake_case JSON keys to the Java fields. Renaming a
 * Java field leaves parsing intact, but editing an annotation string does not.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Playlist implements Serializable {

    int id;

    /**
     * Bound to the JSON key user_authorization_token, while the accessors use the shorter name
     * userAuthToken.
     */
    @SerializedName("user_authorization_token")
    String userAuthToken;

    @SerializedName("updated_at")
    String updatedAt;

    @SerializedName("current_state")
    String currentState;

    /**
     * A primitive int, so it reads as 0 when the key is absent rather than null.
     */
    @SerializedName("current_segment")
    int currentSegment;

    /**
     * Stays null when the JSON has no video_sessions, so callers of getVideoSessions must handle
     * null.
     */
    @SerializedName("video_sessions")
    VideoSession[] videoSessions;

    public int getCurrentSegment() {
        return currentSegment;
    }

    public void setCurrentSegment(int currentSegment) {
        this.currentSegment = currentSegment;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCurrentState() {
        return currentState;
    }

    public void setCurrentState(String currentState) {
        this.currentState = currentState;
    }

    public String getUserAuthToken() {
        return userAuthToken;
    }

    public void setUserAuthToken(String userAuthToken) {
        this.userAuthToken = userAuthToken;
    }

    public VideoSession[] getVideoSessions() {
        return videoSessions;
    }

    public void setVideoSessions(VideoSession[] videoSessions) {
        this.videoSessions = videoSessions;
    }
}
