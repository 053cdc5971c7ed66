package com.torlavel.challenge.phone.otto

/**
 * Select new tab.
 */
class SelectTabEvent(val position: Int)
