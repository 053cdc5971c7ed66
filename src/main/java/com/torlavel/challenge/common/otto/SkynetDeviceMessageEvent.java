package com.torlavel.challenge.common.otto;

import com.torlavel.challenge.common.model.SkynetDevicesMessage;

/**
 * This event is fired when Skynet sends device message.
 */
public class SkynetDeviceMessageEvent {
    /**
     * Keeps only the state, not the whole SkynetDevicesMessage. It has no setter.
     */
    SkynetDevicesMessage.State state;

    public SkynetDeviceMessageEvent(SkynetDevicesMessage.State state) {
        this.state = state;
    }

    public SkynetDevicesMessage.State getState() {
        return state;
    }
}
