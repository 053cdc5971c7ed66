// Stand-in for Play services cast's MediaLoadOptions: how RemoteMediaClient.load starts the media.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaLoadOptions {

    public static class Builder {

        private boolean mAutoplay = true;
        private long mPlayPosition;
        private JSONObject mCustomData;

        public Builder setAutoplay(boolean autoplay) {
            mAutoplay = autoplay;
            return this;
        }

        /**
         * In ms.
         */
        public Builder setPlayPosition(long playPosition) {
            mPlayPosition = playPosition;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mCustomData = customData;
            return this;
        }

        public MediaLoadOptions build() {
            return new MediaLoadOptions(mAutoplay, mPlayPosition, mCustomData);
        }
    }

    private final boolean mAutoplay;
    private final long mPlayPosition;
    private final JSONObject mCustomData;

    private MediaLoadOptions(boolean autoplay, long playPosition, JSONObject customData) {
        mAutoplay = autoplay;
        mPlayPosition = playPosition;
        mCustomData = customData;
    }

    public boolean getAutoplay() {
        return mAutoplay;
    }

    public long getPlayPosition() {
        return mPlayPosition;
    }

    public JSONObject getCustomData() {
        return mCustomData;
    }
}
