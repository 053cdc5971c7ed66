package com.torlavel.challenge.common.otto;

/**
 * Raised after discover data is loaded.
 */
public class DiscoverDataLoadedEvent {
}
