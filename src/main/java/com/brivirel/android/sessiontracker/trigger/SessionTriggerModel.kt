/*
 * Room entity for one trigger per tag. SessionTriggerDao.readNonConsumedTriggers tests its unit,
 * offset, interval, consumed and repeat columns against a current value, and inserts replace any
 * row with the same tag.
 */
package com.brivirel.android.sessiontracker.trigger

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * With the default repeatMode of 2, the query ignores repeatCount. While lastConsumedValue is 0,
 * the query uses startOffset. For example, with startOffset 3 and value 4, the check 4>3 passes.
 */
@Entity(tableName = "session_trigger_model")
internal data class SessionTriggerModel(
    @PrimaryKey @ColumnInfo(name = "tag") val tag: String,
    @ColumnInfo(name = "group") var group: String,
    @ColumnInfo(name = "start_offset") var startOffset: Long = 0L,
    @ColumnInfo(name = "interval") var interval: Long = 0L,
    @ColumnInfo(name = "repeat_count") var repeatCount: Long = 0L,
    @ColumnInfo(name = "repeat_mode") var repeatMode: Long = 2L,
    @ColumnInfo(name = "consumed_count") var consumedCount: Long = 0L,
    @ColumnInfo(name = "last_consumed_value") var lastConsumedValue: Long = 0L,
    @ColumnInfo(name = "interval_unit") var intervalUnit: Long = 1L
)
