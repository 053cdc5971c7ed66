/*
 * Holds one boolean flag, read through show() rather than an is- or get- accessor, and settable
 * again after construction.
 */
package com.torlavel.challenge.common.otto;

public class UpdateControlersVisibilityEvent {

    private boolean show;

    public UpdateControlersVisibilityEvent(boolean show) {
        this.show = show;
    }

    public boolean show() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
