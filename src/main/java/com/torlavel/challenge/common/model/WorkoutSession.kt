/*
 * Carries one playback session's timecode, playback URLs, calorie range, events and feed flag. It
 * also formats the calorie range for display from the "low" and "high" entries of calories.
 */
package com.torlavel.challenge.common.model

import com.google.gson.annotations.SerializedName

data class WorkoutSession(val timecode: Int,
                          @SerializedName("workout_session_id")
                          val workoutSessionId: String?,
                          @SerializedName("playback_urls")
                          val urls: HashMap<String, String>,
                          val calories: HashMap<String, String>,
                          val events: ArrayList<SessionEvent>?,
                          @SerializedName("disable_feedfm")
                          val disableFeed: Boolean) {

    fun getCaloriesLow(): String {
        return calories.get("low") ?: "?"
    }

    fun getCaloriesHigh(): String {
        return calories.get("high") ?: "?"
    }

    /**
     * Equal bounds collapse to one value, as in "150 cal"; otherwise the result reads "120 - 150
     * cal". A missing entry shows as "?", so an empty map gives "? cal".
     */
    fun getCaloriesDisplay(): String {
        val low = getCaloriesLow()
        val high = getCaloriesHigh()

        if (low == high) {
            return "$low cal"
        }
        return "$low - $high cal"
    }
}
