package com.torlavel.challenge.common.otto;

/**
 * Event is fired when app is offline
 */
public class NoNetworkEvent {

}
