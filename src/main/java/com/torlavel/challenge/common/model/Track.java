/*
 * Models one workout track parsed by Gson and adds lookups keyed on it. Text fields, image and
 * video maps, workout code lists and entitlement sets come straight from JSON. getImage and
 * getVideoUrl read the maps using the key constants at the top. Three methods switch on the exact
 * title string to pick a color resource, a free workout title and an activity type string, and any
 * title not listed falls to a default. getWorkoutVideoCodes joins the core and recovery code lists
 * into a new list without changing either one.
 */
package com.torlavel.challenge.common.model;

import android.content.Context;

import com.torlavel.challenge.R;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Track implements Serializable {

    /**
     * Keys into the videos map, for use with getVideoUrl.
     */
    public final static String VIDEO_INTRO = "intro";
    public final static String VIDEO_SALES = "sales";
    /**
     * Keys into the images map, for use with getImage.
     */
    public final static String IMAGE_LANDSCAPE = "landscape";
    public final static String IMAGE_SQUARE = "square";
    public final static String IMAGE_LARGE = "large";
    public final static String IMAGE_SMALL = "small";
    public final static String IMAGE_LIBRARY_FILTER = "library_filter";
    public final static String IMAGE_BACKGROUND = "background";
    public final static String IMAGE_LOGO = "logo";
    /**
     * Holds the same string as IMAGE_LIBRARY_FILTER, so both constants read the same image entry.
     */
    public final static String IMAGE_FILTER = "library_filter";

    private int id;

    private String title;

    @SerializedName("short_title")
    private String shortTitle;

    @SerializedName("full_description")
    private String fullDescription;

    @SerializedName("best_for")
    private String bestFor;

    /**
     * Bound to trainer_description, though the Java name is leadTrainer.
     */
    @SerializedName("trainer_description")
    private String leadTrainer;

    @SerializedName("headline")
    private String headline;

    /**
     * Maps image kind keys such as IMAGE_SQUARE to values. It is null when the JSON omits images,
     * and getImage then returns an empty string.
     */
    private HashMap<String, String> images;

    private HashMap<String, String> videos;

    /**
     * Difficulty and duration arrive as strings here, unlike the int fields of the video models.
     */
    private String difficulty;

    private String duration;

    @SerializedName("workout_lengths")
    private String workoutLengths;

    private String goals;

    /**
     * Trainer ids and required equipment ids are Integer lists; each is null if its key is absent.
     */
    private ArrayList<Integer> trainers;

    @SerializedName("required_equipments")
    private ArrayList<Integer> requiredEquipments;

    /**
     * getWorkoutVideoCodes merges the core and recovery code lists.
     */
    @SerializedName("core_workouts")
    private ArrayList<String> coreWorkouts;

    @SerializedName("recovery_workouts")
    private ArrayList<String> recoveryWorkouts;

    @SerializedName("newly_added")
    private boolean newlyAdded;

    /**
     * Duplicate entitlement names in the JSON collapse to one in this set.
     */
    @SerializedName("entitlements_required")
    private HashSet<String> entitlementsRequired;

    @SerializedName("view_name")
    private String viewName;

    /**
     * Returns core codes followed by recovery codes in a fresh list. With core [a, b] and recovery
     * [c], the result is [a, b, c]. If coreWorkouts is null the result is null even when recovery
     * codes exist. If only recoveryWorkouts is null, the result holds just the core codes.
     */
    public ArrayList<String> getWorkoutVideoCodes() {
        ArrayList<String> codes = null;
        if (coreWorkouts != null) {
            // clone makes a shallow copy, so the addAll below leaves coreWorkouts unchanged. The
            // cast is unchecked because clone returns Object.
            codes = (ArrayList<String>) coreWorkouts.clone();
            if (recoveryWorkouts != null) {
                codes.addAll(recoveryWorkouts);
            }
        }
        return codes;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes alter this track.
     */
    public ArrayList<String> getCoreWorkoutCodes() {
        return coreWorkouts;
    }

    public boolean isNewlyAdded() {
        return newlyAdded;
    }

    public void setNewlyAdded(boolean newlyAdded) {
        this.newlyAdded = newlyAdded;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBestFor() {
        return bestFor;
    }

    public void setBestFor(String bestFor) {
        this.bestFor = bestFor;
    }

    public String getLeadTrainer() {
        return leadTrainer;
    }

    public void setLeadTrainer(String leadTrainer) {
        this.leadTrainer = leadTrainer;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    /**
     * Returns an empty string when the whole map is missing, but null when the map exists and
     * lacks the key, so callers must handle both.
     */
    public String getImage(String key) {
        return (images != null) ? images.get(key) : "";
    }

    /**
     * Follows the getImage rule: an empty string for a missing map, null for a missing key.
     */
    public String getVideoUrl(String key) {
        return (videos != null) ? videos.get(key) : "";
    }

    public String getWorkoutLengths() {
        return workoutLengths;
    }

    public void setWorkoutLengths(String workoutLengths) {
        this.workoutLengths = workoutLengths;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(String difficulty) {
        this.difficulty = difficulty;
    }

    public String getGoals() {
        return goals;
    }

    public void setGoals(String goals) {
        this.goals = goals;
    }

    public HashSet<String> getEntitlementsRequired() {
        return entitlementsRequired;
    }

    public void setEntitlementsRequired(HashSet<String> entitlementsRequired) {
        this.entitlementsRequired = entitlementsRequired;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    /**
     * Picks a color by exact, case-sensitive match on the title and resolves it through the given
     * Context's resources. For example, the title Yoga yields yoga_color, while yoga or any
     * unlisted title yields mid_orange. A null title throws NullPointerException, because a switch
     * on a String calls hashCode on it.
     */
    public int getColor(Context con) {
        int color;
        switch (title) {
            case "IntelliBurn":
                color = con.getResources().getColor(R.color.intelliburn_color);
                break;
            case "MOVE!":
                color = con.getResources().getColor(R.color.move_color);

                break;
            case "Inferno":
                color = con.getResources().getColor(R.color.inferno_color);
                break;
            case "Yoga":
                color = con.getResources().getColor(R.color.yoga_color);
                break;
            case "Cardio Sculpt":
                color = con.getResources().getColor(R.color.cardio_sculpt_color);
                break;
            case "Recover":
                color = con.getResources().getColor(R.color.recover_color);
                break;
            case "DBK":
                color = con.getResources().getColor(R.color.dbk_color);
                break;
            case "Tactical Bodyweight Training":
                color = con.getResources().getColor(R.color.tbt_color);
                break;
            case "Beautiful Belly":
                color = con.getResources().getColor(R.color.beautiful_belly_color);
                break;
            case "Total Cardio":
                color = con.getResources().getColor(R.color.total_cardio_color);
                break;
            case "Core":
                color = con.getResources().getColor(R.color.core_color);
                break;
            case "True Beginner":
                color = con.getResources().getColor(R.color.true_beginner_color);
                break;
            case "Inferno HR":
                color = con.getResources().getColor(R.color.inferno_hr_color);
                break;
            case "LTF":
                color = con.getResources().getColor(R.color.ltf_color);
                break;
            case "Black Fire":
                color = con.getResources().getColor(R.color.blackfire_color);
                break;
            case "365":
                color = con.getResources().getColor(R.color.db_steel);
                break;
            case "DB15":
                color = con.getResources().getColor(R.color.db_15_color);
                break;
            default:
                color = con.getResources().getColor(R.color.mid_orange);
                break;
        }
        return color;
    }

    /**
     * Returns the name of this track's free workout, again by exact title match. Only seven titles
     * map to a non-empty name; for example, Recover gives Strength Recovery Yoga and LTF gives
     * Armforge 1. Every other listed title, and any unlisted one, gives an empty string, and a
     * null title throws.
     */
    public String getFreeWorkoutTitle() {
        String code;
        switch (title) {
            case "IntelliBurn":
                code = "";
                break;
            case "MOVE!":
                code = "";

                break;
            case "Inferno":
                code = "";
                break;
            case "Yoga":
                code = "";
                break;
            case "Cardio Sculpt":
                code = "Lean Abs";
                break;
            case "Recover":
                code = "Strength Recovery Yoga";
                break;
            case "DBK":
                code = "";
                break;
            case "Tactical Bodyweight Training":
                code = "TBT 2: Endurance";
                break;
            case "Beautiful Belly":
                code = "";
                break;
            case "Total Cardio":
                code = "";
                break;
            case "Core":
                code = "";
                break;
            case "True Beginner":
                code = "Stability and Mobility 1";
                break;
            case "Inferno HR":
                code = "Tabata POC";
                break;
            case "LTF":
                code = "Armforge 1";
                break;
            case "Black Fire":
                code = "Bodyweight Tabata";
                break;
            case "DB15":
                code = "";
                break;
            default:
                code = "";
                break;
        }
        return code;
    }

    /**
     * Maps the title to an activity type string, defaulting to circuit_training. Unlike the other
     * two switches, it lists Pilates Phase One, which returns pilates. It has no 365 case, so 365
     * falls to the default. For example, DBK gives kettlebell_training and True Beginner gives
     * aerobics.
     */
    public String getGoolgeFitType() {
        String fitType;
        switch (title) {
            case "IntelliBurn":
                fitType = "circuit_training";
                break;
            case "MOVE!":
                fitType = "dancing";
                break;
            case "Inferno":
                fitType = "circuit_training";
                break;
            case "Yoga":
                fitType = "yoga";
                break;
            case "Cardio Sculpt":
                fitType = "circuit_training";
                break;
            case "Recover":
                fitType = "circuit_training";
                break;
            case "DBK":
                fitType = "kettlebell_training";
                break;
            case "Tactical Bodyweight Training":
                fitType = "circuit_training";
                break;
            case "Beautiful Belly":
                fitType = "yoga";
                break;
            case "Total Cardio":
                fitType = "circuit_training";
                break;
            case "Core":
                fitType = "circuit_training";
                break;
            case "True Beginner":
                fitType = "aerobics";
                break;
            case "Inferno HR":
                fitType = "circuit_training";
                break;
            case "LTF":
                fitType = "strength_training";
                break;
            case "Black Fire":
                fitType = "circuit_training";
                break;
            case "DB15":
                fitType = "circuit_training";
                break;
            case "Pilates Phase One":
                fitType = "pilates";
                break;
            default:
                fitType = "circuit_training";
                break;
        }
        return fitType;
    }

    /**
     * Pairs each track constant with a number from 1 to 16, held in a private field that has no
     * accessor.
     */
    public enum TrackID {

        DB15(1),
        INTELLIBURN(2),
        MOVE(3),
        INFERNO(4),
        YOGA(5),
        CARDIOSCULTP(6),
        RECOVER(7),
        DBK(8),
        TBT(9),
        BEAUTIFULBELLY(10),
        TOTALCARDIO(11),
        CORE(12),
        TRUEBEGINNER(13),
        INFERNOHR(14),
        LTF(15),
        BLACKFIRE(16);
        private int value;

        TrackID(int value) {
            this.value = value;
        }

    }
}
