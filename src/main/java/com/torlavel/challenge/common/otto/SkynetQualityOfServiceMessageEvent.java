/*
 * Wraps one VideoQualityOfServiceMessage, which is either passed in ready-made or built from its
 * parts by the five-argument constructor.
 */
package com.torlavel.challenge.common.otto;

import com.torlavel.challenge.common.model.VideoQualityOfServiceMessage;

import java.util.HashMap;

/**
 * This event is fired when Skynet sends Quality of Service message.
 */
public class SkynetQualityOfServiceMessageEvent {

    VideoQualityOfServiceMessage message;

    public SkynetQualityOfServiceMessageEvent(VideoQualityOfServiceMessage message) {
        this.message = message;
    }

    /**
     * Forwards all five arguments in the same order to the VideoQualityOfServiceMessage
     * constructor, so a timestampSec of 1500 reaches it unchanged as 1500.
     */
    public SkynetQualityOfServiceMessageEvent(String sessionId, long timestampSec, String eventType, String detailsClass, HashMap<String, Object> details) {
        this.message = new VideoQualityOfServiceMessage(sessionId, timestampSec, eventType, detailsClass, details);
    }

    public VideoQualityOfServiceMessage getMessage() {
        return message;
    }

    public void setMessage(VideoQualityOfServiceMessage message) {
        this.message = message;
    }
}
