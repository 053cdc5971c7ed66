/*
 * Serializable holder for three ints that Gson reads from the keys last_attempt, personal_best and
 * following_avg, exposed through plain getters and setters with no derived values or checks
 * between them.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WorkoutChallengeStat implements Serializable {
    @SerializedName("last_attempt")
    private int lastAttempt;

    @SerializedName("personal_best")
    private int personalBest;

    @SerializedName("following_avg")
    private int followingAvg;

    public int getLastAttempt() {
        return lastAttempt;
    }

    public void setLastAttempt(int lastAttempt) {
        this.lastAttempt = lastAttempt;
    }

    public int getPersonalBest() {
        return personalBest;
    }

    public void setPersonalBest(int personalBest) {
        this.personalBest = personalBest;
    }

    public int getFollowingAvg() {
        return followingAvg;
    }

    public void setFollowingAvg(int followingAvg) {
        this.followingAvg = followingAvg;
    }
}
