// Stand-in for Play services cast's MediaInfo: what a receiver is asked to play.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    public static class Builder {

        private final String mContentId;
        private int mStreamType;
        private String mContentType;
        private MediaMetadata mMetadata;
        private JSONObject mCustomData;
        private long mStreamDuration;

        public Builder(String contentId) {
            // Any content ID is stored, null or empty included; the Play services Builder throws
            // IllegalArgumentException for a null or empty content ID.
            mContentId = contentId;
        }

        public Builder setStreamType(int streamType) {
            mStreamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mCustomData = customData;
            return this;
        }

        public Builder setStreamDuration(long streamDuration) {
            mStreamDuration = streamDuration;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(mContentId, mStreamType, mContentType, mMetadata, mCustomData, mStreamDuration);
        }
    }

    private final String mContentId;
    private final int mStreamType;
    private final String mContentType;
    private final MediaMetadata mMetadata;
    private final JSONObject mCustomData;
    private final long mStreamDuration;

    private MediaInfo(String contentId, int streamType, String contentType, MediaMetadata metadata,
                      JSONObject customData, long streamDuration) {
        mContentId = contentId;
        mStreamType = streamType;
        mContentType = contentType;
        mMetadata = metadata;
        mCustomData = customData;
        mStreamDuration = streamDuration;
    }

    public String getContentId() {
        return mContentId;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public String getContentType() {
        return mContentType;
    }

    public MediaMetadata getMetadata() {
        return mMetadata;
    }

    public JSONObject getCustomData() {
        return mCustomData;
    }

    /**
     * In ms.
     */
    public long getStreamDuration() {
        return mStreamDuration;
    }
}
