package com.brivirel.android.sessiontracker.trigger

/**
 * Payload passed to SessionTriggerConsumer.onTriggerEvent when a registered trigger fires.
 */
data class SessionTrigger(
    val tag: String,
    val group: String,
    //Value that occurred to consume particular trigger
    val value: Long
)
