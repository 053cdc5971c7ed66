package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One body fat reading, sent wrapped by BodyFatEntries.
 */
public class BodyFatEntry {

    @SerializedName("body_fat")
    private float bodyFat;

    @SerializedName("recorded_at")
    private String recordedAt;

    @Override
    public String toString() {
        return "BodyFatEntry [bodyFat=" + bodyFat + ", recordedAt=" + recordedAt + "]";
    }

    /**
     * A null recordedAt leaves its key out.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("body_fat", bodyFat);
        json.put("recorded_at", recordedAt);
        return json;
    }
}
