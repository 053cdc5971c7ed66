/*
 * Carries only the email and password, both set once in the constructor, with no getters.
 */
package com.torlavel.challenge.common.model;

/**
 * Body of POST /api/v1/users.
 */
public class UserCreation {

    private String email;
    private String password;

    public UserCreation(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
