/*
 * Gson-mapped record of one video playback session: each field is bound to a snake_case JSON key,
 * and the class is a plain bean whose getters and setters only read and write those fields, with
 * no validation or derived values. It also carries a nested PlaylistWorkoutVideo and a flag for
 * whether the session is for a workout video.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VideoSession implements Serializable {
    @SerializedName("state")
    private String state;

    @SerializedName("workout_video_id")
    private int workoutVideoId;

    @SerializedName("playback_date")
    private String playbackDate;

    @SerializedName("last_connected_device")
    private String lastConnectedDevice;

    @SerializedName("heartrate_usage")
    private String heartRateUsage;

    @SerializedName("current_time_code")
    private int currentTimeCode;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("user_id")
    private String userId;


    private int id;

    String code;

    @SerializedName("is_workout_video")
    boolean isWorkoutVideo;

    @SerializedName("workout_video")
    PlaylistWorkoutVideo workoutVideo;


    public PlaylistWorkoutVideo getWorkoutVideo() {
        return workoutVideo;
    }

    /**
     * Overloads setWorkoutVideo(boolean) below: a PlaylistWorkoutVideo argument replaces the
     * nested video object, while a boolean argument sets only the isWorkoutVideo flag, so which
     * one runs depends on the argument's static type.
     */
    public void setWorkoutVideo(PlaylistWorkoutVideo workoutVideo) {
        this.workoutVideo = workoutVideo;
    }

    public boolean isWorkoutVideo() {
        return isWorkoutVideo;
    }

    /**
     * Sets the is_workout_video flag, not the nested object; the flag and the object can disagree,
     * as neither setter touches the other field.
     */
    public void setWorkoutVideo(boolean isWorkoutVideo) {
        this.isWorkoutVideo = isWorkoutVideo;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCurrentTimeCode() {
        return currentTimeCode;
    }

    public void setCurrentTimeCode(int currentTimeCode) {
        this.currentTimeCode = currentTimeCode;
    }

    public String getHeartRateUsage() {
        return heartRateUsage;
    }

    public void setHeartRateUsage(String heartRateUsage) {
        this.heartRateUsage = heartRateUsage;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLastConnectedDevice() {
        return lastConnectedDevice;
    }

    public void setLastConnectedDevice(String lastConnectedDevice) {
        this.lastConnectedDevice = lastConnectedDevice;
    }

    public String getPlaybackDate() {
        return playbackDate;
    }

    public void setPlaybackDate(String playbackDate) {
        this.playbackDate = playbackDate;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getWorkoutVideoId() {
        return workoutVideoId;
    }

    public void setWorkoutVideoId(int workoutVideoId) {
        this.workoutVideoId = workoutVideoId;
    }
}
