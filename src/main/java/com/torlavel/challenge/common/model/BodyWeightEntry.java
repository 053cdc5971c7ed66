package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One body weight reading, sent wrapped by BodyWeightEntries.
 */
public class BodyWeightEntry {

    private float weight;

    @SerializedName("recorded_at")
    private String recordedAt;

    @Override
    public String toString() {
        return "BodyWeightEntry [weight=" + weight + ", recordedAt=" + recordedAt + "]";
    }

    /**
     * A null recordedAt leaves its key out.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("weight", weight);
        json.put("recorded_at", recordedAt);
        return json;
    }
}
