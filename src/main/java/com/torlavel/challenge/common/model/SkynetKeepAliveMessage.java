/*
 * Wraps a devices message in an envelope whose action is always keep-alive. It writes the channel
 * token into that same message object, which the caller still holds.
 */
package com.torlavel.challenge.common.model;

/**
 * A base skynet keep alive message
 *
 */
public class SkynetKeepAliveMessage {

    final String action = "keep-alive";

    SkynetDevicesMessage data;

    public SkynetKeepAliveMessage(SkynetDevicesMessage data, String channelToken) {
        this.data = data;
        this.data.setChannelToken(channelToken);
    }
}
