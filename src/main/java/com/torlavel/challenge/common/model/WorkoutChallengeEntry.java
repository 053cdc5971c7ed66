/*
 * Wraps a WorkoutChallenge under the workout_challenge_entry key, both for Gson parsing and for
 * building the matching org.json object.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutChallengeEntry {

    @SerializedName("workout_challenge_entry")
    private WorkoutChallenge workoutChallenge;

    @Override
    public String toString() {
        return "WorkoutChallengeEntry [entry=" + workoutChallenge + "]";
    }

    /**
     * The challenge must be set first, since its toJsonObject is called on it directly; the result
     * nests it under workout_challenge_entry.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject workoutChallengeJson = workoutChallenge.toJsonObject();

        if (workoutChallengeJson != null) {
            json.put("workout_challenge_entry", workoutChallengeJson);
        }
        return  json;
    }

    public WorkoutChallenge getWorkoutChallenge() {
        return workoutChallenge;
    }

    public void setWorkoutChallenge(WorkoutChallenge workoutChallenge) {
        this.workoutChallenge = workoutChallenge;
    }
}
