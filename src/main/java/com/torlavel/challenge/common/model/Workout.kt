/*
 * Holds one workout's metadata and moves it between a database row and ContentValues, with
 * @SerializedName setting the names Gson uses for JSON. The Cursor constructor reads the same
 * column names that copyAsContentValues writes, so the two must change together. Images, previews,
 * entitlements and equipment are stored as JSON text and decoded with Gson TypeTokens. The label
 * getters turn the numeric intensity, pace, difficulty and duration, and the hyphenated style,
 * into display strings.
 */
package com.torlavel.challenge.common.model

import android.content.ContentValues
import android.database.Cursor
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

class Workout {

    companion object {
        val COVER_IMAGE = "cover"
        val COVER_IMAGE_WIDE = "cover_wide"
        val COVER_IMAGE_SMALL = "cover_small"
        val WORKOUT_VIDEO = "WorkoutVideo"
        val EPISODE = "Episode"
        val VIDEO_TYPE_HLS = "hls"
        val EPISODE_CHAPTER_EXERCISE_START_TIME = "exercise_start"
        val EPISODE_CHAPTER_CONTENT_START_TIME = "content_start"
        val PREVIEW_VIDEO_HD = "hd"
        val PREVIEW_VIDEO_SD = "sd"
        private const val BEGINNER_KEY = "beginner"
        private const val ADVANCED_KEY = "advanced"

        private const val BASE_WEIGHT = 165
    }

    constructor()

    /**
     * Builds a workout from the cursor's current row, so the cursor must already sit on a row that
     * has every named column. The TypeTokens make Gson return a HashMap, a HashSet and an
     * ArrayList of Int rather than generic collections.
     */
    constructor(cursor: Cursor) {
        val hashType = object: TypeToken<HashMap<String, String>>() {}.type
        val hashSetType = object: TypeToken<HashSet<String>>() {}.type
        val listType = object: TypeToken<ArrayList<Int>>() {}.type
        val gson = Gson()

        id = cursor.getString(cursor.getColumnIndex("id"))
        subtype = cursor.getString(cursor.getColumnIndex("subtype"))
        code = cursor.getString(cursor.getColumnIndex("code"))
        intensity = cursor.getInt(cursor.getColumnIndex("intensity"))
        pace = cursor.getInt(cursor.getColumnIndex("pace"))
        style = cursor.getString(cursor.getColumnIndex("style"))
        airDate = cursor.getLong(cursor.getColumnIndex("air_date"))
        subtypeId = cursor.getString(cursor.getColumnIndex("subtype_id"))
        title = cursor.getString(cursor.getColumnIndex("title"))
        description = cursor.getString(cursor.getColumnIndex("description"))
        shortDescription = cursor.getString(cursor.getColumnIndex("short_description"))
        val imageJson = cursor.getString(cursor.getColumnIndex("images"))
        images = gson.fromJson(imageJson, hashType)
        val videoJson = cursor.getString(cursor.getColumnIndex("previews"))
        previewVideos = gson.fromJson(videoJson, hashType)
        duration = cursor.getInt(cursor.getColumnIndex("duration"))
        val entitlementsJson = cursor.getString(cursor.getColumnIndex("entitlements_required"))
        entitlementsRequired = gson.fromJson(entitlementsJson, hashSetType)
        trainerName = cursor.getString(cursor.getColumnIndex("trainer_name"))
        trainerId = cursor.getInt(cursor.getColumnIndex("trainer_id"))
        socialUrl = cursor.getString(cursor.getColumnIndex("social_url"))
        difficulty = cursor.getInt(cursor.getColumnIndex("difficulty"))
        val equipmentsJson = cursor.getString(cursor.getColumnIndex("equipments"))
        equipments = gson.fromJson(equipmentsJson, listType)
        mediaType = cursor.getString(cursor.getColumnIndex("media_type"))
        // The flag is stored as an integer (copyAsContentValues writes 1 or 0), so any positive
        // value counts as featured.
        isFeatured = cursor.getInt(cursor.getColumnIndex("featured")) > 0
    }

    @SerializedName("program_id")
    private var programId: Int = 0
    var id: String? = null
    var subtype: String? = null
    var code: String? = null
    var intensity: Int = 0
    var pace: Int = 0
    var style: String? = null
    @SerializedName("air_date")
    var airDate: Long = 0
    @SerializedName("subtype_id")
    var subtypeId: String? = null
    var title: String? = null
    var description: String? = null
    @SerializedName("short_description")
    var shortDescription: String? = null
    var images: HashMap<String, String>? = null
    var previewVideos: HashMap<String, String>? = null
    var duration = 0
    @SerializedName("entitlements_required")
    var entitlementsRequired: HashSet<String>? = null
    @SerializedName("trainer_name")
    var trainerName: String? = null
    @SerializedName("trainer_id")
    var trainerId = 0
    @SerializedName("social_url")
    var socialUrl: String? = null
    var difficulty = 0
    /**
     * The JSON name is equipment_ids, but the database column is equipments.
     */
    @SerializedName("equipment_ids")
    var equipments: ArrayList<Int>? = null
    @SerializedName("media_type")
    var mediaType: String? = null
    @SerializedName("featured")
    var isFeatured: Boolean = false

    /**
     * Maps the 1–5 scale onto three bands: 2 gives "Low" and 4 gives "High". Any value outside
     * 1–5, including the default 0, gives an empty string.
     */
    fun getIntensityLabel(): String {
        return when (intensity) {
            1, 2 -> "Low"
            3 -> "Medium"
            4, 5 -> "High"
            else -> ""
        }
    }

    /**
     * Splits a hyphenated style into capitalized words. For example, "high-intensity" becomes
     * "High " + "Intensity ", and trim drops the trailing space to give "High Intensity". A null
     * style yields null.
     */
    val styleLabel: String? get() {
        return this.style?.split('-')?.map { it.capitalize() + " " }?.joinToString("")?.trim()
    }

    /**
     * Integer division treats duration as seconds and truncates, so 1830 gives "30 min" and
     * anything under 60 gives "0 min".
     */
    val durationLabel: String get() {
        return "${duration/60} min"
    }

    /**
     * Values outside 1–3, including the default 0, give an empty string.
     */
    val difficultyLabel: String get() {
        return when (difficulty) {
            1 -> "Easy"
            2 -> "Medium"
            3 -> "Hard"
            else -> ""
        }
    }

    /**
     * Uses the same banding as intensity, but an out-of-range value returns null rather than an
     * empty string, so callers must handle null.
     */
    fun getPaceLabel(): String? {
        return when (pace) {
            1, 2 -> "Slow"
            3 -> "Moderate"
            4, 5 -> "Fast"
            else -> null
        }
    }

    /**
     * Writes each field under the column name the Cursor constructor reads, with the collections
     * written as Gson JSON text. programId is not written.
     */
    fun copyAsContentValues(gson: Gson): ContentValues {
        val values = ContentValues()
        values.put("id", id)
        values.put("subtype", subtype)
        values.put("code", code)
        values.put("intensity", intensity)
        values.put("pace", pace)
        values.put("style", style)
        values.put("air_date", airDate)
        values.put("subtype_id", subtypeId)
        values.put("title", title)
        values.put("description", description)
        values.put("short_description", shortDescription)
        values.put("images", gson.toJson(images))
        values.put("previews", gson.toJson(previewVideos))
        values.put("duration", duration)
        values.put("entitlements_required", gson.toJson(entitlementsRequired))
        values.put("trainer_name", trainerName)
        values.put("trainer_id", trainerId)
        values.put("social_url", socialUrl)
        values.put("difficulty", difficulty)
        values.put("media_type", mediaType)
        values.put("featured", if (isFeatured) 1 else 0)
        // Equipment is written only when the list has entries. A null or empty list leaves the
        // column out of the values.
        if ((equipments?.size ?: 0) > 0) {
            values.put("equipments", gson.toJson(equipments))
        }
        return values
    }
}
