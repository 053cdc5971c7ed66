/*
 * Marker type with no fields; it has only an empty constructor.
 */
package com.torlavel.challenge.common.otto;

public class TodaysVideoClickedEvent {
    public TodaysVideoClickedEvent() {
    }
}
