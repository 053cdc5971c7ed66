/*
 * Two settings that Gson reads from JSON: an integer demo playback duration and a flag that
 * controls whether the intro screen is shown.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

public class Info {
    /**
     * Missing keys leave these primitives at their defaults, zero and false.
     */
    @SerializedName("demo_playback_duration")
    private int demoPlaybackDuration;

    @SerializedName("show_intro_screen")
    private boolean showIntroScreen;

    public int getDemoPlaybackDuration() {
        return demoPlaybackDuration;
    }

    public void setDemoPlaybackDuration(int demoPlaybackDuration) {
        this.demoPlaybackDuration = demoPlaybackDuration;
    }

    public boolean isShowIntroScreen() {
        return showIntroScreen;
    }

    public void setShowIntroScreen(boolean showIntroScreen) {
        this.showIntroScreen = showIntroScreen;
    }
}
