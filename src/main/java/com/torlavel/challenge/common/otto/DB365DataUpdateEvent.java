/*
 * Mutable holder of three BestOf365Episode references labelled current, last and upcoming. The
 * only constructor sets all three together, and setters replace them one at a time. Any of them
 * may be null, because the class does no checking.
 */
package com.torlavel.challenge.common.otto;

import com.torlavel.challenge.common.model.BestOf365Episode;

public class DB365DataUpdateEvent {

    /**
     * The only constructor overwrites these null initializers, so they have no effect on any
     * instance.
     */
    private BestOf365Episode mCurEpisode = null;
    private BestOf365Episode mLastEpisode = null;
    private BestOf365Episode mUpcomingEpisode = null;

    public DB365DataUpdateEvent(BestOf365Episode curEpisode, BestOf365Episode lastEpisode, BestOf365Episode upcomingEpisode) {
        mCurEpisode = curEpisode;
        mLastEpisode = lastEpisode;
        mUpcomingEpisode = upcomingEpisode;
    }

    public BestOf365Episode getCurEpisode() {
        return mCurEpisode;
    }

    public void setCurEpisode(BestOf365Episode mCurEpisode) {
        this.mCurEpisode = mCurEpisode;
    }

    public BestOf365Episode getUpcomingEpisode() {
        return mUpcomingEpisode;
    }

    public void setUpcomingEpisode(BestOf365Episode mUpcomingEpisode) {
        this.mUpcomingEpisode = mUpcomingEpisode;
    }

    public BestOf365Episode getLastEpisode() {
        return mLastEpisode;
    }

    public void setLastEpisode(BestOf365Episode lastEpisode) {
        this.mLastEpisode = lastEpisode;
    }
}
