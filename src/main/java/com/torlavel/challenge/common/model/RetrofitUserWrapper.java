package com.torlavel.challenge.common.model;

/**
 * Helper model for API calls and response parsing
 *
 */
public class RetrofitUserWrapper {

    /**
     * There is no SerializedName, so Gson reads and writes this under the JSON key "user".
     */
    public User user;
}
