// Stand-in for Play services cast framework's IntroductoryOverlay: the hint shown over the cast
// button. It renders nothing; no user can dismiss it, so the dismissed listener is never called.
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.view.MenuItem;

public class IntroductoryOverlay {

    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    public static class Builder {

        public Builder(Activity activity, MenuItem menuItem) {
        }

        public Builder setTitleText(String titleText) {
            return this;
        }

        public Builder setOverlayColor(int colorResId) {
            return this;
        }

        public Builder setSingleTime() {
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay();
        }
    }

    private IntroductoryOverlay() {
    }

    public void show() {
    }

    public void remove() {
    }
}
