/*
 * Wraps a WorkoutFeedback under the workout_feedback key for Gson and produces the matching nested
 * org.json object for sending.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutFeedbackEntry {

    @SerializedName("workout_feedback")
    private WorkoutFeedback workoutFeedback;

    @Override
    public String toString() {
        return "WorkoutFeedback [entry=" + workoutFeedback + "]";
    }


    /**
     * workoutFeedback must be set before this runs, as its toJsonObject is called directly; the
     * feedback's JSON is added under workout_feedback only when that call returns non-null,
     * otherwise an empty object is returned.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject workoutFeedbackJson = workoutFeedback.toJsonObject();

        if (workoutFeedbackJson != null) {
            json.put("workout_feedback", workoutFeedbackJson);
        }

        return json;
    }

    public WorkoutFeedback getWorkoutFeedback() {
        return workoutFeedback;
    }

    public void setWorkoutFeedback(WorkoutFeedback workoutFeedback) {
        this.workoutFeedback = workoutFeedback;
    }
}
