/*
 * Empty marker type; it carries no height or any other value.
 */
package com.torlavel.challenge.common.otto;

public class GridViewHeaderHeightChangeEvent {
}
