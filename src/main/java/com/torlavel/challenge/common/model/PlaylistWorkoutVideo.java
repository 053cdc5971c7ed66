/*
 * Carries one workout video entry as Gson parses it, with getters and setters only. Fields without
 * SerializedName, such as difficulty, duration and id, match JSON keys of the same name. The
 * annotated fields map snake_case keys.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlaylistWorkoutVideo implements Serializable {

    @SerializedName("cached_slug")
    String cachedSlug;

    /**
     * Difficulty and duration are primitive ints, so an absent key reads as 0, which looks the
     * same as a real 0.
     */
    int difficulty;

    int duration;

    @SerializedName("heart_rate_workout")
    boolean heartRateWorkout;

    /**
     * Read from chromecast_video_url; null if that key is missing.
     */
    @SerializedName("chromecast_video_url")
    private String chromecastUrl;

    private int id;

    public String getCachedSlug() {
        return cachedSlug;
    }

    public void setCachedSlug(String cachedSlug) {
        this.cachedSlug = cachedSlug;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isHeartRateWorkout() {
        return heartRateWorkout;
    }

    public void setHeartRateWorkout(boolean heartRateWorkout) {
        this.heartRateWorkout = heartRateWorkout;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getChromecastUrl() {
        return chromecastUrl;
    }

    public void setChromecastUrl(String chromecastUrl) {
        this.chromecastUrl = chromecastUrl;
    }
}
