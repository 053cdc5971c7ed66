// Stand-in for Play services cast framework's CastOptions: the options the app's OptionsProvider
// gives CastContext. No receiver exists, so nothing reads them back and the builder keeps nothing.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {

    public static class Builder {

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            return this;
        }

        public Builder setEnableReconnectionService(boolean enableReconnectionService) {
            return this;
        }

        public Builder setStopReceiverApplicationWhenEndingSession(boolean stopReceiverApplicationWhenEndingSession) {
            return this;
        }

        public Builder setResumeSavedSession(boolean resumeSavedSession) {
            return this;
        }

        public CastOptions build() {
            return new CastOptions();
        }
    }

    private CastOptions() {
    }
}
