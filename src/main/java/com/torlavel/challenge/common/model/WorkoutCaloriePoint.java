/*
 * One sample of calorie data as Gson reads it: a time stamp stored as a long plus two ints, one
 * keyed value_cumulative and one value_diff, with plain accessors and no check that the diff
 * matches the change in the cumulative value.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

public class WorkoutCaloriePoint {
    @SerializedName("time")
    private long time;

    @SerializedName("value_cumulative")
    private int cumulativeValue;

    @SerializedName("value_diff")
    private int diffValue;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getCumulativeValue() {
        return cumulativeValue;
    }

    public void setCumulativeValue(int cumulativeValue) {
        this.cumulativeValue = cumulativeValue;
    }

    public int getDiffValue() {
        return diffValue;
    }

    public void setDiffValue(int diffValue) {
        this.diffValue = diffValue;
    }
}
