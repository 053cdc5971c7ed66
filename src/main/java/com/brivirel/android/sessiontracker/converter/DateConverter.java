/*
 * Converts Room column values between Date and epoch-millisecond Long, passing null through
 * unchanged both ways.
 */
package com.brivirel.android.sessiontracker.converter;

import android.arch.persistence.room.TypeConverter;

import java.util.Date;

/**
 * Stores dates as epoch milliseconds.
 */
public class DateConverter {

    @TypeConverter
    public Date toDate(Long value) {
        // A stored value of 1500 becomes a Date 1.5 seconds after the epoch.
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public Long toLong(Date date) {
        return date == null ? null : date.getTime();
    }
}
