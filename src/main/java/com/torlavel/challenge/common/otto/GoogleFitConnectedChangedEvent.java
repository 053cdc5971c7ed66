/*
 * Immutable holder of a single connected flag, set once by the constructor and with no setter.
 */
package com.torlavel.challenge.common.otto;

public class GoogleFitConnectedChangedEvent {
    boolean mConnected;

    public GoogleFitConnectedChangedEvent(boolean connected) {
        mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
