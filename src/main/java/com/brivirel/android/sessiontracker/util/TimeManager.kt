/*
 * Puts clock, date, calendar and time zone lookups behind one interface, so callers read time from
 * a single replaceable source. The companion object holds one wrapper, which starts out delegating
 * to the system-backed implementation, and instance always returns that same wrapper. setDefault
 * only swaps the wrapper's delegate, so references taken from instance earlier also see the new
 * source on their next call. SystemTimeManager reads the JVM clock and the default time zone.
 */
package com.brivirel.android.sessiontracker.util

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

interface TimeManager {

    /**
     * Return calendar based on specified time zone.
     */
    fun calendar(): Calendar

    /**
     * Return time in millis
     */
    fun currentTimeMillis(): Long

    /**
     * Return date for [currentTimeMillis]
     */
    fun date(): Date

    /**
     * Return time zone
     */
    fun timeZone(): TimeZone


    companion object {

        /**
         * Assigned once in init and never replaced; only its delegate changes.
         */
        private val defaultManager: TimeManagerWrapper

        val instance: TimeManager
            get() = defaultManager

        init {
            defaultManager = TimeManagerWrapper(SystemTimeManager())
        }

        fun setDefault(timeManager: TimeManager) {
            defaultManager.instance = timeManager
        }
    }

    class SystemTimeManager : TimeManager {

        override fun currentTimeMillis(): Long {
            return System.currentTimeMillis()
        }

        override fun date(): Date {
            return Date(currentTimeMillis())
        }

        override fun calendar(): Calendar {
            // Built fresh on each call from the current default zone, so a later change to the
            // default zone shows up in the next calendar.
            return Calendar.getInstance(timeZone())
        }

        override fun timeZone(): TimeZone {
            return TimeZone.getDefault()
        }
    }

    private class TimeManagerWrapper(instance: TimeManager) : TimeManager {

        var instance: TimeManager

        init {
            this.instance = instance
        }

        override fun currentTimeMillis(): Long {
            return instance.currentTimeMillis()
        }

        override fun date(): Date {
            return instance.date()
        }

        override fun calendar(): Calendar {
            return instance.calendar()
        }

        override fun timeZone(): TimeZone {
            return instance.timeZone()
        }
    }
}
