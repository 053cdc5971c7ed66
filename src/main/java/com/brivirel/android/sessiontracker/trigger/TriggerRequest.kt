/*
 * Data class that pairs a tag and group with numeric timing and repeat settings.
 */
package com.brivirel.android.sessiontracker.trigger

data class TriggerRequest(
        val tag: String,
        val group: String,
        val startOffset: Long = 0,
        val interval: Long = 0,
        val repeatCount: Long = 0,
        val repeatMode: Long = 2,
        val intervalUnit: Long = 1
) {
    /**
     * Passes the same defaults the primary constructor declares.
     */
    constructor(tag: String, group: String) : this(tag, group, 0, 0, 0, 2, 1)
}
