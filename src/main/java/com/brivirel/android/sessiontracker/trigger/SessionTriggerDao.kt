package com.brivirel.android.sessiontracker.trigger

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

/**
 * Interface that helps to get information form DB related to triggers
 */
@Dao
internal interface SessionTriggerDao {

    /**
     * Returns all triggers
     * @return - List of the all [SessionTriggerModel]
     */
    @Query("SELECT * FROM session_trigger_model")
    fun readAll(): List<SessionTriggerModel>

    /**
     * Gives all non-consumed triggers that are valid for the particular moment of the time
     * Trigger will be valid if:
     * - last consumed value (for the first time start_offset value) value more interval between current and last consumed value
     * - selected unit is the same to the passed type
     *
     * - repeat_mode is 2 (repeat all) or consumed count less than repeat count
     */
    @Query(
        "SELECT * FROM session_trigger_model WHERE :intervalValue>last_consumed_value AND start_offset<:intervalValue AND ((:intervalValue-last_consumed_value>interval AND last_consumed_value!=0) OR (:intervalValue>start_offset AND last_consumed_value=0)) AND interval_unit=:intervalUnit AND (repeat_mode=2 OR consumed_count<repeat_count) ORDER BY last_consumed_value"
    )
    /**
     * last_consumed_value 0 means never consumed. Example: start_offset 3 and interval 5 first
     * match at value 4. After a consume at 4, the next match needs a value above 9. Rows whose
     * interval_unit differs from intervalUnit never match, and the oldest consumed rows come
     * first.
     */
    fun readNonConsumedTriggers(intervalValue: Long, intervalUnit: Long): List<SessionTriggerModel>

    @Query("SELECT * FROM session_trigger_model WHERE tag=:tag")
    fun readTriggerByTag(tag: String): SessionTriggerModel?

    @Query("SELECT * FROM session_trigger_model WHERE tag IN(:tags)")
    fun readTriggersByTag(tags: List<String>): List<SessionTriggerModel>

    /**
     * REPLACE overwrites a re-registered tag, resetting consumed_count and last_consumed_value to
     * the new row's values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(trigger: SessionTriggerModel)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(triggers: List<SessionTriggerModel>)

    @Query("DELETE FROM session_trigger_model WHERE tag IN (:triggerIds)")
    fun delete(triggerIds: List<String>)

    /**
     * With an empty list, NOT IN () holds for every row, so all triggers are deleted.
     */
    @Query("DELETE FROM session_trigger_model WHERE tag NOT IN (:savedTriggerIds)")
    fun deleteNotIn(savedTriggerIds: List<String>)
}
