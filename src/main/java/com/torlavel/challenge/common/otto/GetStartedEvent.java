package com.torlavel.challenge.common.otto;

/**
 * Event is fired when 'Get Started' is clicked.
 */
public class GetStartedEvent {

}
