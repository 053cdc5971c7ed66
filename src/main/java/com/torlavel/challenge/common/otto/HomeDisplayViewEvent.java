package com.torlavel.challenge.common.otto;

/**
 * Fired to notify the home screen to display a specific view.
 */

public class HomeDisplayViewEvent {

    /**
     * The view is named by a plain string, so the sender and the receiver must use the same value.
     */
    private String desiredView;

    public HomeDisplayViewEvent(String desiredView) {
        this.desiredView = desiredView;
    }

    public String getDesiredView() {
        return desiredView;
    }

    public void setDesiredView(String desiredView) {
        this.desiredView = desiredView;
    }
}
