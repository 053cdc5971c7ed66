/*
 * Immutable holder of a single flag, shouldResume, set at construction.
 */
package com.torlavel.challenge.common.otto

class GoAudioPlayer(val shouldResume: Boolean)
