package com.torlavel.challenge.common.utils;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads JSON values stored as strings in SharedPreferences.
 */
public class JSONSharedPreferences {

	private JSONSharedPreferences() {
	}

	/**
	 * A missing key gives an empty array.
	 */
	public static JSONArray loadJSONArray(SharedPreferences prefs, String key) throws JSONException {
		return new JSONArray(prefs.getString(key, "[]"));
	}
}
