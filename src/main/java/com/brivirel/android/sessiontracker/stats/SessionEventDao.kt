/*
 * Room queries over session_stats. Every query except getAll and insert reads only rows whose
 * session_event is 101.
 */
package com.brivirel.android.sessiontracker.stats

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

import java.util.Date

@Dao
internal interface SessionEventDao {

    @Query("SELECT * FROM session_stats")
    fun getAll(): List<SessionEvent>

    /**
     * Returns null when no row has code 101. Otherwise it returns the earliest event_date.
     */
    @Query("SELECT event_date FROM session_stats WHERE session_event=101 ORDER BY event_date ASC LIMIT 1")
    fun getFirstSessionDate(): Date?

    @Query("SELECT * FROM session_stats WHERE session_event=101 ORDER BY event_date DESC LIMIT 1")
    fun getLatestStartSessionEvent(): SessionEvent

    @Insert
    fun insert(sessionEvent: SessionEvent)

    /**
     * The date argument is compared directly with the stored event_date column, so it must use the
     * same Long form the date converter writes.
     */
    @Query("SELECT COUNT(*) FROM session_stats WHERE session_event=101 AND event_date>=:date")
    fun getSessionNumberFromDate(date: Long): Int

    /**
     * Counts every code-101 row, so each inserted code-101 event raises the result by one.
     */
    @Query("SELECT COUNT(*) FROM session_stats WHERE session_event=101")
    fun getCurrentSessionNumber(): Int

}
