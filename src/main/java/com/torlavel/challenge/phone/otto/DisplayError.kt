package com.torlavel.challenge.phone.otto

/**
 * Display error on the phone.
 */
class DisplayError(val error: String)
