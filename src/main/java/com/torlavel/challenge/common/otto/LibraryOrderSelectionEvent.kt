package com.torlavel.challenge.common.otto

/**
 * Carries the sort order picked in the library header, as an SQL ORDER BY clause such as
 * "air_date DESC".
 */
class LibraryOrderSelectionEvent(val order: String?)
