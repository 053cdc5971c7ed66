/*
 * Stateless marker type with only an empty public constructor.
 */
package com.torlavel.challenge.common.otto;

public class GoogleFitStartSessionEvent {
    public GoogleFitStartSessionEvent() {
    }
}
