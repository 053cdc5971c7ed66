/*
 * Wraps one User reference supplied at construction; the setter replaces it, and null is stored as
 * given.
 */
package com.torlavel.challenge.common.otto;

import com.torlavel.challenge.common.model.User;

public class UserUpdatedEvent {
    User mUser;

    public UserUpdatedEvent(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }
}
