/*
 * Carries one float opacity value, set at construction and changeable through the setter; no range
 * is checked.
 */
package com.torlavel.challenge.common.otto;

public class ToolbarOpacityUpdateEvent {

    private float mOpacity;

    public ToolbarOpacityUpdateEvent(float opacity) {
        mOpacity = opacity;
    }

    public float getOpacity() {
        return mOpacity;
    }

    public void setOpacity(float opacity) {
        mOpacity = opacity;
    }
}
