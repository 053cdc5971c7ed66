/*
 * Immutable value that holds a message string and a MessageFragment background color. Both are
 * fixed in the constructor and exposed only through getters; there are no setters.
 */
package com.torlavel.challenge.common.model;

import com.torlavel.challenge.common.frag.MessageFragment;

public class DisplayMessageToUserEvent {

    private String mMessage;
    private MessageFragment.BackgroundColor mColor;

    public DisplayMessageToUserEvent(String message, MessageFragment.BackgroundColor color) {
        mMessage = message;
        mColor = color;
    }

    public String getMessage() {
        return mMessage;
    }

    public MessageFragment.BackgroundColor getColor() {
        return mColor;
    }
}
