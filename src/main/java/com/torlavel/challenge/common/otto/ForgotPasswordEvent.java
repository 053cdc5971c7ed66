package com.torlavel.challenge.common.otto;

/**
 * Event is fired when user clicks forgot password.
 */
public class ForgotPasswordEvent {

}
