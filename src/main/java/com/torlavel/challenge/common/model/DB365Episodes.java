/*
 * Groups the upcoming, current and last episodes from one JSON object into three BestOf365Episode
 * fields. Any key missing from the JSON leaves its field null.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

public class DB365Episodes {

    /**
     * These keys are compile-time constants, which is what lets the SerializedName annotations
     * below use them. They are package-private, so other code in this package can reuse the same
     * keys.
     */
    static final String CURRENT_EPISODE = "current_episode";
    static final String LAST_EPISODE = "last_episode";
    static final String UPCOMING_EPISODE = "upcoming_episode";

    @SerializedName(UPCOMING_EPISODE)
    private BestOf365Episode mUpcomingEpisode;

    @SerializedName(CURRENT_EPISODE)
    private BestOf365Episode mCurrentEpisode;

    @SerializedName(LAST_EPISODE)
    private BestOf365Episode mLastEpisode;

    public BestOf365Episode getUpcomingEpisode() {
        return mUpcomingEpisode;
    }

    public void setUpcomingEpisode(BestOf365Episode mUpcomingEpisode) {
        this.mUpcomingEpisode = mUpcomingEpisode;
    }

    public BestOf365Episode getCurrentEpisode() {
        return mCurrentEpisode;
    }

    public void setCurrentEpisode(BestOf365Episode mCurrentEpisode) {
        this.mCurrentEpisode = mCurrentEpisode;
    }

    public BestOf365Episode getLastEpisode() {
        return mLastEpisode;
    }

    public void setLastEpisode(BestOf365Episode mLastEpisode) {
        this.mLastEpisode = mLastEpisode;
    }
}
