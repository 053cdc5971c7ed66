package com.torlavel.challenge.common.otto;

/**
 * Fired when you need to block the user interaction in any way.
 */
public class LockUIEvent {
}
