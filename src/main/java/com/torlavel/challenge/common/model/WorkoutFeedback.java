package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's feedback on a workout video, sent wrapped by WorkoutFeedbackEntry.
 */
public class WorkoutFeedback {

    @SerializedName("workout_video_id")
    private int workoutVideoId;

    private int rating;

    private String comments;

    @Override
    public String toString() {
        return "WorkoutFeedback [workoutVideoId=" + workoutVideoId + ", rating=" + rating
                + ", comments=" + comments + "]";
    }

    /**
     * A null comments leaves its key out.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("workout_video_id", workoutVideoId);
        json.put("rating", rating);
        json.put("comments", comments);
        return json;
    }
}
