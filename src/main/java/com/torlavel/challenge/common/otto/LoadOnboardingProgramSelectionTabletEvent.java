/*
 * Marker type with no state; only its class identifies it.
 */
package com.torlavel.challenge.common.otto;

public class LoadOnboardingProgramSelectionTabletEvent {
}
