/*
 * Receives the skynet endpoints, channel token and channel map from a JSON response through Gson.
 * It has getters only, so its values come solely from parsing.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Model for parsing skynet urls response
 *
 */
public class SkynetUrls {

    private String endpoint;

    @SerializedName("bridge_endpoint")
    private String bridgeEndpoint;

    @SerializedName("secure_endpoint")
    private String secureEndpoint;

    @SerializedName("channel_token")
    private String channelToken;

    /**
     * Null when the response omits channels; the getter hands back this same map reference.
     */
    private Map<String, String> channels;

    public String getEndpoint() {
        return endpoint;
    }

    public String getBridgeEndpoint() {
        return bridgeEndpoint;
    }

    public String getSecureEndpoint() {
        return secureEndpoint;
    }

    public String getChannelToken() {
        return channelToken;
    }

    public Map<String, String> getChannels() {
        return channels;
    }
}
