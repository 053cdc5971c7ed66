// Stand-in for Play services cast framework's CastMediaOptions: the media part of CastOptions.
// Nothing is rendered (no notification, no expanded controller is opened), so nothing reads them
// back and the builder keeps nothing.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {

    public static class Builder {

        public Builder setImagePicker(ImagePicker imagePicker) {
            return this;
        }

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions();
        }
    }

    private CastMediaOptions() {
    }
}
