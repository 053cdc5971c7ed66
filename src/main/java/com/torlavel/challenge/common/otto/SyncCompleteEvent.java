/*
 * Empty marker type; its class alone carries the signal.
 */
package com.torlavel.challenge.common.otto;

public class SyncCompleteEvent {
}
