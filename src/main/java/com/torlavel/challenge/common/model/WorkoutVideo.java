/*
 * Describes a workout video as Gson reads it and derives display and fitness values from it.
 * Duration is handled as seconds, turned into whole minutes and into a 20, 40 or 60 length bucket.
 * Image, playback and preview URLs come from string maps looked up by key. Calorie estimates
 * combine the calorie_factors map with a user's weight and fitness level: getCaloriesBurned takes
 * the weight and an intensity from getIntensityLevel, which reads factors through
 * getCaloriesFactor. Equality and hashing use only id.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

public class WorkoutVideo implements Serializable {

    public static final String FEATURED_IMAGE = "featured";
    public static final String HD_COVER_IMAGE = "hd_cover";
    public static final String DVD_COVER_IMAGE = "dvd_cover";
    public static final String VIDEO_IMAGE = "video";
    public static final String THUMBNAIL_IMAGE = "thumbnail";
    public static final String PREVIEW_URL_HD = "hd";
    public static final String PREVIEW_URL_STANDARD = "standard";
    public static final String HLS_URL = "hls";

    /**
     * Keys into calorieFactors: low and high feed getIntensityLevel, and base scales the result in
     * getCaloriesBurned.
     */
    public static final String CALORIE_FACTOR_LOW = "low_intensity";
    public static final String CALORIE_FACTOR_HIGH = "high_intensity";
    public static final String CALORIE_FACTOR_BASE = "base";

    /**
     * Fitness-level strings matched exactly and case-sensitively by getIntensityLevel; any other
     * value falls back to the average.
     */
    private static final String BEGINNER_KEY = "beginner";
    private static final String ADVANCED_KEY = "advanced";

    /**
     * Weight used by getCaloriesBurned when there is no user or the user's weight is below 1.
     */
    private static final int BASE_WEIGHT = 165;


    /**
     * Unannotated fields such as id, code, duration and difficulty map to JSON keys equal to their
     * Java names.
     */
    private int id;

    private int code;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    private int duration;

    @SerializedName("short_description")
    private String shortDescription;

    @SerializedName("trainers")
    int [] trainerIds;

    @SerializedName("equipments")
    private int [] equipmentIds;

    private String filterLabelDesc;

    private String filterLabelTitle;

    private int difficulty;

    private HashMap<String, String> images;

    @SerializedName("playback_urls")
    private HashMap<String, String> playbackUrls;

    @SerializedName("preview_videos")
    private HashMap<String, String> previewUrls;

    @SerializedName("calorie_factors")
    private HashMap<String, Float> calorieFactors;

    @SerializedName("main_trainer")
    int mainTrainerId;

    /**
     * Gson builds instances through the implicit no-arg constructor, so these defaults (false and
     * true) survive when the JSON lacks the key.
     */
    private boolean filterLabel = false;

    private boolean primaryFilterResult = true;

    @SerializedName("core_track_id")
    private int coreTrackId;

    @SerializedName("slug")
    private String slug;

    @SerializedName("track_ids")
    private int [] trackIds;

    @SerializedName("social_url")
    private String socialUrl;

    public int getDurationInMinutes() {
        // Integer division truncates: 1799 seconds gives 29 minutes.
        return duration / 60;
    }

    public String getImage(String imageKey) {
        // Returns "" only when the map itself is null; an absent key in a present map gives null,
        // so callers must handle both.
        return (images != null)? images.get(imageKey) : "";
    }

    public HashMap<String, String> getImages() {
        return images;
    }

    public void setImages(HashMap<String, String> images) {
        this.images = images;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public int[] getEquipmentIds() {
        return equipmentIds;
    }

    public void setEquipmentIds(int[] equipmentIds) {
        this.equipmentIds = equipmentIds;
    }



    public int getCoreTrackId() {
        return coreTrackId;
    }

    public void setCoreTrackId(int coreTrackId) {
        this.coreTrackId = coreTrackId;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getFilterLabelTitle() {
        return filterLabelTitle;
    }

    public void setFilterLabelTitle(String filterLabelTitle) {
        this.filterLabelTitle = filterLabelTitle;
    }

    public boolean isFilterLabel() {
        return filterLabel;
    }

    public void setFilterLabel(boolean filterLabel) {
        this.filterLabel = filterLabel;
    }

    public String getPlaybackUrl(String playbackUrlKey) {
        // Same rule as getImage: "" for a missing map, null for a missing key.
        return (playbackUrls != null)? playbackUrls.get(playbackUrlKey) : "";
    }

    public String getPreviewUrl(String previewUrlKey) {
        return (previewUrls != null)? previewUrls.get(previewUrlKey) : "";
    }

    public HashMap<String, String> getPlaybackUrls() {
        return playbackUrls;
    }

    public void setPlaybackUrls(HashMap<String, String> playbackUrls) {
        this.playbackUrls = playbackUrls;
    }

    public boolean isPrimaryFilterResult() {
        return primaryFilterResult;
    }

    public void setPrimaryFilterResult(boolean primaryFilterResult) {
        this.primaryFilterResult = primaryFilterResult;
    }

    public String getFilterLabelDesc() {
        return filterLabelDesc;
    }

    public void setFilterLabelDesc(String filterLabelDesc) {
        this.filterLabelDesc = filterLabelDesc;
    }

    public int[] getTrackIds() {
        return trackIds;
    }

    public void setTrackIds(int[] trackIds) {
        this.trackIds = trackIds;
    }

    /**
     * Buckets by upper bound: under 1200 seconds gives 20, under 2400 gives 40, anything else,
     * including exactly 2400, gives 60; for example 1500 seconds gives 40.
     */
    public int getLengthIndicator() {
        if (this.duration <  20 * 60) {
            return 20;
        }  else if (this.duration < 40 * 60) {
            return  40;
        }
        return 60;
    }

    public int getMainTrainerId() {
        return mainTrainerId;
    }

    public void setMainTrainerId(int mainTrainerId) {
        this.mainTrainerId = mainTrainerId;
    }

    public float getIntensityLevel(String fitnessLevel) {
        // Default is the mean of the low and high factors, e.g. 4 and 8 give 6; both factors are
        // read even when a branch below returns a single factor.
        float intensityLevel =  (getCaloriesFactor(CALORIE_FACTOR_LOW) + getCaloriesFactor(CALORIE_FACTOR_HIGH)) / 2;
        // The null check must precede the switch, because switching on a null String throws
        // NullPointerException.
        if (fitnessLevel == null) {
            return intensityLevel;
        }
        switch (fitnessLevel) {
            case BEGINNER_KEY : return getCaloriesFactor(CALORIE_FACTOR_LOW);
            case ADVANCED_KEY : return getCaloriesFactor(CALORIE_FACTOR_HIGH);
            default:
                return intensityLevel;
        }
    }

    public float getCaloriesFactor(String caloriesFactor) {
        // The ternary unboxes the Float from the map, so with a present map the requested key must
        // be present; 0 is returned only when the whole map is null.
        return (calorieFactors != null)? calorieFactors.get(caloriesFactor) : 0;
    }

    public int getCaloriesBurned(User user) {
        float baseFactor = getCaloriesFactor(CALORIE_FACTOR_BASE);
        float intensityLevel;
        float weight;
        if (user != null) {
            // A weight below 1 counts as unknown and is replaced by 165.
            weight = (user.getWeight() >= 1)? user.getWeight() : BASE_WEIGHT;
            intensityLevel = getIntensityLevel(user.getFitnessLevel());
        } else {
            weight = BASE_WEIGHT;
            intensityLevel = getIntensityLevel(null);
        }
        // Rounded product of the three numbers: weight 165, intensity 6 and base factor 0.1 give
        // 99.
        return Math.round(weight * intensityLevel * baseFactor);
    }

    public String getIntensityDisplay() {
        // Maps difficulty codes: 0 and 3 both show Hard, 1 Easy, 2 Medium, and any other value an
        // empty string.
        switch (this.difficulty) {
            case 0 :
            case 3 :
                return "Hard";
            case 1 :
                return "Easy";
            case 2 :
                return "Medium";
        }
        return "";
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    @Override
    public int hashCode() {
        // Hashes only id, consistent with equals: id 7 gives 31 * 1 + 7 = 38.
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance never equals a WorkoutVideo with the same id.
        if (getClass() != obj.getClass())
            return false;
        WorkoutVideo other = (WorkoutVideo) obj;
        if (id != other.id)
            return false;
        return true;
    }
}
