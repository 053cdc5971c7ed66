/*
 * Mutable wrapper holding one SkynetPlaybackMessage reference, set by the constructor and
 * replaceable by the setter. The field is package-private, so code in the same package can also
 * assign it directly.
 */
package com.torlavel.challenge.common.otto;

import com.torlavel.challenge.common.model.SkynetPlaybackMessage;

/**
 * This event is fired when Skynet sends playback message.
 */
public class SkynetPlaybackMessageEvent {

    SkynetPlaybackMessage message;

    public SkynetPlaybackMessageEvent(SkynetPlaybackMessage message) {
        this.message = message;
    }

    public SkynetPlaybackMessage getMessage() {
        return message;
    }

    public void setMessage(SkynetPlaybackMessage message) {
        this.message = message;
    }
}
