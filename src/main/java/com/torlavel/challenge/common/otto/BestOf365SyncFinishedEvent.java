/*
 * Stateless marker type: no fields, so it signals only through its class.
 */
package com.torlavel.challenge.common.otto;

public class BestOf365SyncFinishedEvent {
    public BestOf365SyncFinishedEvent() {
    }
}
