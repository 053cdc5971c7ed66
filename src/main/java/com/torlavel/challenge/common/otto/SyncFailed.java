/*
 * Empty marker type with no fields for error details.
 */
package com.torlavel.challenge.common.otto;

public class SyncFailed {
}
