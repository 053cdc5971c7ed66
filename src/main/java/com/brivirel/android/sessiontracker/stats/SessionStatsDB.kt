/*
 * Room database that keeps the session_stats and session_trigger_model tables in one file named by
 * DB_NAME. Callers reach each table through its abstract DAO getter, which Room implements.
 */
package com.brivirel.android.sessiontracker.stats

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters

import com.brivirel.android.sessiontracker.converter.DateConverter
import com.brivirel.android.sessiontracker.trigger.SessionTriggerDao
import com.brivirel.android.sessiontracker.trigger.SessionTriggerModel

/**
 * At version 1 with no exported schema, changing either entity's columns needs a version bump and
 * a migration, or Room fails to open existing files.
 */
@Database(
    entities = [SessionEvent::class, SessionTriggerModel::class],
    version = 1,
    exportSchema = false
)
/**
 * Applies to every entity and DAO here, so SessionEvent.date and getFirstSessionDate's result go
 * through DateConverter.
 */
@TypeConverters(DateConverter::class)
internal abstract class SessionStatsDB : RoomDatabase() {

    companion object {
        const val DB_NAME = "session_tracker_stat.db"
    }

    abstract fun sessionEventDao(): SessionEventDao

    abstract fun triggerDao(): SessionTriggerDao

}
