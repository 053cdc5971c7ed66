// Stand-in for Play services fitness' Session: a named activity with a start time; ongoing until it
// has an end time. The app builds one; SessionsApi keeps a copy and ends that copy when stopped.
// The app reads getIdentifier and isOngoing; the other getters let a test read a kept session.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public class Session {

    public static class Builder {

        private String mName;
        private String mDescription;
        private String mIdentifier;
        private String mActivity;
        private long mStartTimeMillis;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            mIdentifier = identifier;
            return this;
        }

        public Builder setActivity(String activity) {
            mActivity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit timeUnit) {
            mStartTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        public Session build() {
            return new Session(mName, mDescription, mIdentifier, mActivity, mStartTimeMillis);
        }
    }

    private final String mName;
    private final String mDescription;
    private final String mIdentifier;
    private final String mActivity;
    private final long mStartTimeMillis;
    /**
     * 0 while ongoing.
     */
    private long mEndTimeMillis;

    private Session(String name, String description, String identifier, String activity, long startTimeMillis) {
        mName = name;
        mDescription = description;
        mIdentifier = identifier;
        mActivity = activity;
        mStartTimeMillis = startTimeMillis;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getActivity() {
        return mActivity;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(mStartTimeMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isOngoing() {
        return mEndTimeMillis == 0;
    }

    /**
     * For SessionsApi: the copy it keeps.
     */
    public Session copy() {
        return new Session(mName, mDescription, mIdentifier, mActivity, mStartTimeMillis);
    }

    /**
     * For SessionsApi: ends a kept session.
     */
    public void end(long endTimeMillis) {
        mEndTimeMillis = endTimeMillis;
    }
}
