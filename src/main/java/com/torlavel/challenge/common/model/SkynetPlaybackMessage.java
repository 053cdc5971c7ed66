/*
 * Builds one playback command, storing the chosen Action as its wire string. The seven-argument
 * constructor fills every field. The six-argument one delegates with a null primary device id,
 * which setPrimaryDeviceId can fill later.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

/**
 * Message for playback commands
 *
 */
public class SkynetPlaybackMessage {

    /**
     * Each constant carries the exact string used as the action; toString returns it. Renaming a
     * constant leaves the wire value unchanged, but editing the string changes it. For example,
     * TimeCode becomes time-code.
     */
    public enum Action {
        Stop("stop"),
        Play("play"),
        Complete("complete"),
        Seek("seek"),
        TimeCode("time-code"),
        Exit("exit");

        private final String action;

        Action(String text) {
            this.action = text;
        }

        @Override
        public String toString() {
            return this.action;
        }
    }

    /**
     * Holds Action.toString(), so the stored action is text such as seek, not the constant name
     * Seek.
     */
    String action;

    @SerializedName("workout_video_id")
    int workoutVideoId;

    @SerializedName("playlist_id")
    int playlistId;

    @SerializedName("playlist_segment")
    int playlistSegment;

    boolean playing;

    long time;

    @SerializedName("primary_device_id")
    String primaryDeviceId;

    /**
     * Starts at 1 for every message; no constructor or setter here changes it.
     */
    @SerializedName("target_zone")
    int targetZone = 1;

    public SkynetPlaybackMessage(Action action, int workoutVideoId, int playlistId, int playlistSegment,
                                 boolean playing, long time, String primaryDeviceId) {
        // A null action throws NullPointerException at this call.
        this.action = action.toString();
        this.workoutVideoId = workoutVideoId;
        this.playlistId = playlistId;
        this.playlistSegment = playlistSegment;
        this.playing = playing;
        this.time = time;
        this.primaryDeviceId = primaryDeviceId;
    }

    public SkynetPlaybackMessage(Action action, int workoutVideoId, int playlistId, int playlistSegment,
                                 boolean playing, long time) {
        this(action, workoutVideoId, playlistId, playlistSegment, playing, time, null);
    }

    public void setPrimaryDeviceId(String primaryDeviceId) {
        this.primaryDeviceId = primaryDeviceId;
    }
}
