package com.torlavel.challenge.common.otto;

/**
 * Event is fired when the drawer is closed
 */
public class DrawerClosedEvent {
}
