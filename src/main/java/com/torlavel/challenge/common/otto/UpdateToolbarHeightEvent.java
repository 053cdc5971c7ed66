/*
 * Carries one int toolbar height given at construction; the code attaches no unit and checks no
 * range, so zero or negative values are kept.
 */
package com.torlavel.challenge.common.otto;

public class UpdateToolbarHeightEvent {
    int mToolbarHeight;

    public UpdateToolbarHeightEvent(int toolbarHeight) {
        mToolbarHeight = toolbarHeight;
    }

    public int getToolbarHeight() {
        return mToolbarHeight;
    }

    public void setToolbarHeight(int toolbarHeight) {
        mToolbarHeight = toolbarHeight;
    }
}
