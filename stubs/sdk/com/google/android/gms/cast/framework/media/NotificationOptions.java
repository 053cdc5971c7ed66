// Stand-in for Play services cast framework's NotificationOptions: the cast media notification's
// actions and target. No notification is shown, so the builder keeps nothing.
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions {

    public static class Builder {

        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions();
        }
    }

    private NotificationOptions() {
    }
}
