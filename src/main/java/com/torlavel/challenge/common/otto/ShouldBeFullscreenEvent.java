package com.torlavel.challenge.common.otto;

/**
 * Event is fired to tell whether the player should be fullscreen.
 */
public class ShouldBeFullscreenEvent {

    private boolean shouldBeFullScreen;

    public ShouldBeFullscreenEvent(boolean shouldBeFullScreen) {
        this.shouldBeFullScreen = shouldBeFullScreen;
    }

    /**
     * Returns the value given at construction. True asks for fullscreen and false asks to leave
     * it.
     */
    public boolean shouldBeFullScreen() {
        return shouldBeFullScreen;
    }

    public void setShouldBeFullScreen(boolean shouldBeFullScreen) {
        this.shouldBeFullScreen = shouldBeFullScreen;
    }
}
