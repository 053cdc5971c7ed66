package com.torlavel.challenge.common.model;

/**
 * Simple event carrying a newly created user
 *
 */
public class UserCreatedEvent {

    /**
     * Holds the given User reference itself; setUser replaces it.
     */
    private User mUser;

    public UserCreatedEvent(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }
}
