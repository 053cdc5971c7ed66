/*
 * Wraps a single BodyFatEntry under the key body_fat_entry. Gson uses it for reading, and
 * toJsonObject builds an org.json object from it for writing.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyFatEntries {

    @SerializedName("body_fat_entry")
    private BodyFatEntry bodyFatEntry;

	public BodyFatEntry getBodyFatEntry() {
		return bodyFatEntry;
	}

	public void setBodyFatEntry(BodyFatEntry bodyFatEntry) {
		this.bodyFatEntry = bodyFatEntry;
	}
	
	@Override
    public String toString() {
        return "BodyFatEntry [entry=" + bodyFatEntry + "]";
    }

	public JSONObject toJsonObject() throws JSONException {

		final JSONObject root = new JSONObject();

		// Serializing the entry is left to the entry itself; if that returns null, root comes back
		// empty instead of holding a null under the key.
		final JSONObject entryObject = bodyFatEntry.toJsonObject();

		if (entryObject != null) {

			root.put("body_fat_entry", entryObject);

		}

		return root;
	}

}
