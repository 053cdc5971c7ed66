/*
 * Holds one fullscreen flag; the getter is isFullscreen but the setter is named setVisibility, and
 * both act on the same field.
 */
package com.torlavel.challenge.common.otto;

public class VisibilityChangedEvent {
    boolean mFullScreen;

    public VisibilityChangedEvent(boolean fullScreen) {
        mFullScreen = fullScreen;
    }

    public boolean isFullscreen() {
        return mFullScreen;
    }

    public void setVisibility(boolean fullScreen) {
        mFullScreen = fullScreen;
    }
}
