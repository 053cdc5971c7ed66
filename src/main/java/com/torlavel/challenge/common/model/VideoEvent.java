/*
 * Describes one timed event within a workout video as Gson parses it. It holds a type, title,
 * description, start time code and duration, the linked exercise, challenge and video ids, and a
 * Param object. It has no logic: getters and setters pass values straight through. All ids and
 * times are primitive ints, so keys missing from the JSON read as 0, which cannot be told apart
 * from a real zero.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VideoEvent implements Serializable {

    private int id;

    private int duration;

    /**
     * A free-form type string; this class defines no fixed set of values.
     */
    @SerializedName("event_type")
    private String eventType;

    @SerializedName("exercise_id")
    private int exerciseId;

    /**
     * Package-private, unlike the other fields, so classes in this package can read or set it
     * without the accessors.
     */
    @SerializedName("start_time_code")
    int startTimeCode;

    private String title;

    @SerializedName("video_event_description")
    private String videoEventDescription;

    @SerializedName("workout_challenge_id")
    private int workoutChallengeId;

    @SerializedName("workout_video_id")
    private int workoutVideoId;

    /**
     * Read from the JSON key param with no annotation; null when that key is absent.
     */
    private Param param;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public int getExerciseId() {
        return exerciseId;
    }

    public void setExerciseId(int exerciseId) {
        this.exerciseId = exerciseId;
    }

    public int getStartTimeCode() {
        return startTimeCode;
    }

    public void setStartTimeCode(int startTimeCode) {
        this.startTimeCode = startTimeCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideoEventDescription() {
        return videoEventDescription;
    }

    public void setVideoEventDescription(String videoEventDescription) {
        this.videoEventDescription = videoEventDescription;
    }

    public int getWorkoutChallengeId() {
        return workoutChallengeId;
    }

    public void setWorkoutChallengeId(int workoutChallengeId) {
        this.workoutChallengeId = workoutChallengeId;
    }

    public int getWorkoutVideoId() {
        return workoutVideoId;
    }

    public void setWorkoutVideoId(int workoutVideoId) {
        this.workoutVideoId = workoutVideoId;
    }

    public Param getParam() {
        return param;
    }

    public void setParam(Param param) {
        this.param = param;
    }
}
