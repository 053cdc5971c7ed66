/*
 * Holds one challenge entry and converts it both ways: Gson reads it from JSON by the annotated
 * keys, and toJsonObject builds an org.json object for sending it back.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutChallenge {
    @SerializedName("user_id")
    private int userId;

    @SerializedName("workout_challenge_id")
    private int workoutChallengeId;

    /**
     * Unannotated, so Gson maps it by its name "count", the same key toJsonObject writes.
     */
    private int count;

    @SerializedName("workout_video_id")
    private int workoutVideoId;

    /**
     * Writes all four ints under the same keys Gson reads, so a parsed object round-trips; a
     * JSONException from put propagates to the caller unhandled.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user_id", userId);
        json.put("workout_challenge_id", workoutChallengeId);
        json.put("count", count);
        json.put("workout_video_id", workoutVideoId);
        return json;
    }

    public int getWorkoutVideoId() {
        return workoutVideoId;
    }

    public void setWorkoutVideoId(int workoutVideoId) {
        this.workoutVideoId = workoutVideoId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getWorkoutChallengeId() {
        return workoutChallengeId;
    }

    public void setWorkoutChallengeId(int workoutChallengeId) {
        this.workoutChallengeId = workoutChallengeId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
