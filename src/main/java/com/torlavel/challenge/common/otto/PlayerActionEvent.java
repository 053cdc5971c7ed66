/*
 * Marker type holding no data; it has no fields or methods.
 */
package com.torlavel.challenge.common.otto;

public class PlayerActionEvent {
}
