package com.torlavel.challenge.common.otto;

/**
 * Fired to request that the sign out dialog be displayed.
 */

public class DisplaySignOutDialog {
}
