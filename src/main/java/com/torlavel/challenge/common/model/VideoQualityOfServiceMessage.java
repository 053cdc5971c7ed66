/*
 * Carries one video quality-of-service message made of an event name, timestamp, device type,
 * workout id and a property map. The three static builders produce that map for bitrate switch,
 * first frame and buffer events. Each builder always puts workout_session_id and adds its optional
 * key only when the value is positive. The Action enum gives wire names a caller can pass as
 * eventName through toString, although the constructor takes a plain String.
 */
package com.torlavel.challenge.common.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Model object for representing a skynet message for the Video Quality of Service.
 * Made to send the following metrics:
 * Bitrate switching
 * Buffering
 * First Frame
 */

public class VideoQualityOfServiceMessage {

    @SerializedName("event_name")
    private String eventName;

    private long timestamp;

    @SerializedName("device_type")
    private String deviceType;

    @SerializedName("workout_id")
    private String workoutId;

    private HashMap<String, Object> properties;

    /**
     * Stores the given map by reference, so later changes by the caller show up in this message.
     */
    public VideoQualityOfServiceMessage(String eventName, long timestamp, String deviceType,
                                        String workoutId, HashMap<String, Object> properties) {
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.deviceType = deviceType;
        this.workoutId = workoutId;
        this.properties = properties;
    }

    /**
     * toString returns the wire name; for example, BitrateSwitch gives bitrate_switch and
     * FirstFrame gives first_frame.
     */
    public enum Action {
        BufferEvent("buffer_event"),
        BitrateSwitch("bitrate_switch"),
        FirstFrame("first_frame");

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
     * Builds hashmap of properties for a bitrate switch message
     */
    public static HashMap<String, Object> buildBitrateSwitchProperties(String workoutSessionId,
                                                                       int time,
                                                                       int fromBitrate,
                                                                       int toBitrate) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("workout_session_id", workoutSessionId);
        // A time of 0 or less leaves timecode out, so time 0 and no time look alike; time 12 adds
        // timecode 12. from_bitrate and to_bitrate are always set, even when 0.
        if (time > 0) {
            properties.put("timecode", time);
        }
        properties.put("from_bitrate", fromBitrate);
        properties.put("to_bitrate", toBitrate);

        return properties;
    }

    /**
     * Builds hashmap of properties for a first frame message
     */
    public static HashMap<String, Object> buildFirstFrameProperties(String workoutSessionId,
                                                                    int duration,
                                                                    int initialBitrate) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("workout_session_id", workoutSessionId);
        properties.put("duration", duration);
        // duration is always put, even when 0 or negative, while initial_bitrate is added only
        // when it is positive.
        if (initialBitrate > 0) {
            properties.put("initial_bitrate", initialBitrate);
        }
        return properties;
    }

    /**
     * Builds hashmap of properties for a buffer event message
     */
    public static HashMap<String, Object> buildBufferProperties(String workoutSessionId,
                                                                int duration,
                                                                long time) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("workout_session_id", workoutSessionId);
        properties.put("duration", duration);
        // Same rule as the bitrate builder, but time is a long here, so the boxed timecode is a
        // Long rather than an Integer.
        if (time > 0) {
            properties.put("timecode", time);
        }
        return properties;
    }
}
