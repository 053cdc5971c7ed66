/*
 * Room entity for one row of session_stats, holding a generated key, the event's Date (written
 * through the database's DateConverter) and an integer event code.
 */
package com.brivirel.android.sessiontracker.stats

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import java.util.Date

/**
 * The id defaults to 0, so Room assigns a new key on insert.
 */
@Entity(tableName = "session_stats")
data class SessionEvent(
    @ColumnInfo(name = "_id") @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    @ColumnInfo(name = "event_date")
    val date: Date,
    @ColumnInfo(name = "session_event")
    val sessionEvent: Int
)
