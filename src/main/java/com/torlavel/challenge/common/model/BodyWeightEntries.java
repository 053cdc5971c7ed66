/*
 * Wraps one BodyWeightEntry under the key body_weight_entry. Gson reads it, and toJsonObject
 * writes it back out as an org.json object.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyWeightEntries {

    @SerializedName("body_weight_entry")
    private BodyWeightEntry bodyWeightEntry;

	public BodyWeightEntry getBodyWeightEntry() {
		return bodyWeightEntry;
	}

	public void setBodyWeightEntry(BodyWeightEntry bodyWeightEntry) {
		this.bodyWeightEntry = bodyWeightEntry;
	}
	
	@Override
    public String toString() {
        return "BodyWeightEntry [entry=" + bodyWeightEntry + "]";
    }

	public JSONObject toJsonObject() throws JSONException {

		final JSONObject root = new JSONObject();

		// The entry builds its own JSON; a null result leaves root empty, so the caller gets {}
		// rather than a key with a null value.
		final JSONObject entryObject = bodyWeightEntry.toJsonObject();

		if (entryObject != null) {

			root.put("body_weight_entry", entryObject);

		}

		return root;
	}

}
