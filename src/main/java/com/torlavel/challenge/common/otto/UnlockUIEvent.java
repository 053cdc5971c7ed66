package com.torlavel.challenge.common.otto;

/**
 * Has no fields; the type alone carries the meaning.
 */
public class UnlockUIEvent {
    // event notifies when UI can be unlocked.
}
