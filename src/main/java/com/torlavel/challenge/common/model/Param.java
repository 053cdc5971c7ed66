package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "param" of a VideoEvent: its section and timer bounds in seconds. Serializable because
 * VideoEvent is.
 */
public class Param implements Serializable {

    private String section;

    @SerializedName("timer_start")
    private int timerStart;

    @SerializedName("timer_end")
    private int timerEnd;

    public String getSection() {
        return section;
    }

    public int getTimerStart() {
        return timerStart;
    }

    public int getTimerEnd() {
        return timerEnd;
    }
}
