/*
 * Stores the given Set reference as is, so any later change the caller makes to that Set shows
 * through getChannels; the setter is named setChannel.
 */
package com.torlavel.challenge.common.otto;

import java.util.Set;

/**
 * Carries the channels to subscribe to.
 */
public class SubscribeToChannelsEvent {

    Set<String> mChannels;

    public SubscribeToChannelsEvent(Set<String> channels) {
        mChannels = channels;
    }

    public Set<String> getChannels() {
        return mChannels;
    }

    public void setChannel(Set<String> channels) {
        this.mChannels = channels;
    }
}
