/*
 * Pairs a title string with a visibility flag; the only constructor requires both, and each can be
 * changed later through its setter.
 */
package com.torlavel.challenge.common.otto;

public class UpdateToolbarTitleEvent {
    String mTitle;

    boolean mVisible;

    /**
     * A null title is stored unchanged, so readers of getTitle must handle null themselves.
     */
    public UpdateToolbarTitleEvent(String title, boolean visible) {
        mTitle = title;
        mVisible = visible;
    }
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
