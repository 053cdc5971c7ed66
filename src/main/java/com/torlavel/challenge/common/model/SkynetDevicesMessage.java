package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

/**
 * Message on the devices channel: announces this device and its playback state.
 */
public class SkynetDevicesMessage {

    /**
     * Each constant is sent as its toString text, not its name.
     */
    public enum Action {
        Connect("connect"),
        UpdateState("update-state");

        private final String action;

        Action(String text) {
            this.action = text;
        }

        @Override
        public String toString() {
            return this.action;
        }
    }

    /**
     * Each constant is sent as its toString text, not its name.
     */
    public enum State {
        Passive("passive");

        private final String state;

        State(String text) {
            this.state = text;
        }

        @Override
        public String toString() {
            return this.state;
        }
    }

    /**
     * Stored as Strings so Gson writes the wire text rather than the enum constant names.
     */
    String action;

    String state;

    @SerializedName("device_type")
    String deviceType;

    @SerializedName("device_id")
    String deviceId;

    @SerializedName("channel_token")
    String channelToken;

    public SkynetDevicesMessage(Action action, State state, String deviceType, String deviceId) {
        this.action = action.toString();
        this.state = state.toString();
        this.deviceType = deviceType;
        this.deviceId = deviceId;
    }

    public String getState() {
        return state;
    }

    public void setChannelToken(String channelToken) {
        this.channelToken = channelToken;
    }
}
