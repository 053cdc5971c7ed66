package com.torlavel.challenge.common.model;

/**
 * Helper model for responses that wrap the user as {"user": {...}}.
 */
public class Users {

    /**
     * There is no SerializedName, so Gson reads this under the JSON key "user".
     */
    public User user;
}
