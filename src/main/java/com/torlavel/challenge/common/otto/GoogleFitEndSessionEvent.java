/*
 * Marker type with no fields; only its class carries meaning.
 */
package com.torlavel.challenge.common.otto;

public class GoogleFitEndSessionEvent {
    public GoogleFitEndSessionEvent() {
    }
}
