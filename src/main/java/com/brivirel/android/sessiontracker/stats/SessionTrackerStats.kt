package com.brivirel.android.sessiontracker.stats

import com.brivirel.android.sessiontracker.trigger.SessionTrigger
import com.brivirel.android.sessiontracker.trigger.TriggerRequest

import io.reactivex.Single

/**
 * Reads return Single, so callers decide when and where the database query runs.
 */
interface SessionTrackerStats {

    /**
     * Supplies the session count kept in legacy preferences, used by migrate when the database
     * holds no sessions.
     */
    interface MigrationCallback {
        fun getLegacySessionCount(): Int
    }

    /**
     * Returning true reports the trigger as consumed; false leaves it unconsumed.
     */
    interface SessionTriggerConsumer {

        /**
         * Invoked when new trigger event occurred
         * @param trigger - [SessionTrigger] that represent trigger that occurred
         * @return `true` if trigger was consumed
         */
        fun onTriggerEvent(trigger: SessionTrigger): Boolean
    }

    /**
     * Migrate from legacy preferences storage to DB.
     * If there is number of session(s) recorded to DB - no action will be performed.
     * If there is no records in DB - event related to each session reported to DB
     */
    fun migrate(callback: MigrationCallback, forceRefresh: Boolean = false)

    /**
     * Read the current session number
     * @return The session number. Mainly it is a number of occurrence of [SessionEventType.START_SESSION]
     */
    fun currentSession(): Single<Int>

    /**
     * Checks days from the first [SessionEventType.START_SESSION]
     * @return - Days from the first session
     */
    fun daysFromBeginning(): Single<Int>

    /**
     * Register [SessionTrigger] consumer
     * @param consumer - [SessionTriggerConsumer] that will be used to register all triggers
     */
    fun registerTriggerConsumer(consumer: SessionTriggerConsumer)

    /**
     * Unregister [SessionTriggerConsumer] from trigger events
     * @param consumer - [SessionTriggerConsumer] that should be removed
     */
    fun unregisterTriggerConsumer(consumer: SessionTriggerConsumer)

    /**
     * Registry triggers for the events that should be requested
     * @param triggers - array of the triggers [TriggerRequest] that should be registered
     */
    fun registerTriggers(vararg triggers: TriggerRequest)

    /**
     * Unregister trigger by tag
     * @param triggerTags - tags of the trigger that should be unregistered
     */
    fun unregisterTrigger(vararg triggerTags: String)

    /**
     * Checks events for all triggers and will send valid [SessionTrigger]s to consumer
     */
    fun requestCheckEvents()

}
