/*
 * Stateless marker type; it declares only an empty constructor.
 */
package com.torlavel.challenge.common.otto;

public class RequestDB365DataEvent {
    public RequestDB365DataEvent() {
    }
}
