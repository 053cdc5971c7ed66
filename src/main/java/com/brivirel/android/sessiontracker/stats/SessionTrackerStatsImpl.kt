/*
 * Stores session events in a Room database and offers stored session-count and day-count triggers
 * to registered consumers. Construction reads a first-open time from analytics preference files
 * into the event table, but only until an initialized flag is set. A start event saved through
 * putSessionEvent launches a check on the IO dispatcher. The check asks consumers on the UI
 * dispatcher whether they take each trigger and writes back what was consumed. The session count
 * adds a legacy count kept in shared preferences, which migrate fills in.
 */
package com.brivirel.android.sessiontracker.stats

import android.arch.persistence.room.Room
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import com.brivirel.android.sessiontracker.trigger.SessionTrigger
import com.brivirel.android.sessiontracker.trigger.SessionTriggerDao
import com.brivirel.android.sessiontracker.trigger.SessionTriggerModel
import com.brivirel.android.sessiontracker.trigger.TriggerRequest
import com.brivirel.android.sessiontracker.util.TimeManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

// Session tracker values
private const val SESSION_START = 101

/**
 * Takes the database factory and both dispatchers as parameters so they can be replaced; the
 * secondary constructor supplies the Room factory with Main and IO. sessionState holds the last
 * event value recorded, and checks start only while it equals SESSION_START.
 */
internal class SessionTrackerStatsImpl(
    private val context: Context,
    private var sessionState: Int,
    private val dbFactory: DbFactory,
    private val uiDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher
) : SessionTrackerStats {
    /**
     * Every use of db in this class sits inside an IO coroutine or a Single body, so the database
     * is opened and queried off the caller's thread.
     */
    private val db: SessionStatsDB by lazy { dbFactory.createInstance(context) }
    private val prefs by lazy { context.getSharedPreferences(Constants.SESSION_TRACKER_STATS_PREFS, MODE_PRIVATE) }

    private val initialized by lazy { prefs.getBoolean(Constants.IS_INITIALIZED, false) }

    /**
     * A copy-on-write list lets consumers be added or removed from any thread while checkTrigger
     * iterates it on an IO thread.
     */
    private val triggerConsumers: MutableList<SessionTrackerStats.SessionTriggerConsumer> = CopyOnWriteArrayList()
    /**
     * Kept so requestCheckEvents can tell whether a check is still running and avoid starting a
     * second one.
     */
    private var checkEventsJob: Job? = null

    /**
     * Added to the database session number in currentSession; loaded from prefs in init and
     * replaced by migrateAsync.
     */
    private var legacySessionCount = 0

    constructor(context: Context, sessionState: Int) : this(
        context,
        sessionState,
        DefaultDbFactory(),
        Dispatchers.Main,
        Dispatchers.IO
    )

    /**
     * The flag is written whether or not a first-open time was found, so the analytics files are
     * read only on the first construction. The insert launched by the migration may finish after
     * the constructor returns.
     */
    init {
        if (!initialized) {
            migrateFirstOpenFromAnalytics()

            prefs.edit().putBoolean(Constants.IS_INITIALIZED, true).apply()
        }

        legacySessionCount = prefs.getInt(Constants.LEGACY_SESSION_COUNT, 0)
    }

    /**
     * Registers a session event
     */
    fun putSessionEvent(
        date: Date = TimeManager.instance.date(),
        sessionEvent: Int
    ) = GlobalScope.launch(ioDispatcher) {
        // The insert finishes before sessionState changes, so a check started for a start event
        // already counts this new session.
        db.sessionEventDao().insert(
            SessionEvent(date = date, sessionEvent = sessionEvent)
        )

        sessionState = sessionEvent
        // Only a start event requests a check; any other value still replaces sessionState, which
        // makes later requestCheckEvents calls do nothing until the next start.
        if (sessionEvent == SESSION_START) {
            requestCheckEvents()
        }
    }

    /**
     * Allows to get notified when trigger event comes.
     *
     * @param  consumer  new trigger consumer
     */
    override fun registerTriggerConsumer(consumer: SessionTrackerStats.SessionTriggerConsumer) {
        triggerConsumers.add(consumer)
    }

    /**
     * Unregisters consumer got from [registerTriggerConsumer]
     */
    override fun unregisterTriggerConsumer(consumer: SessionTrackerStats.SessionTriggerConsumer) {
        triggerConsumers.remove(consumer)
    }

    override fun requestCheckEvents() {
        // Locking makes the test and the launch one step, so two callers cannot both see no active
        // job. A call made while a check runs returns at once; a call after it finishes starts a
        // new one.
        synchronized(this) {
            if (sessionState == SESSION_START && checkEventsJob?.isActive != true) {
                checkEventsJob = checkEvents()
            }
        }
    }

    /**
     * Both passes share one set of consumed groups, so a group consumed by a session trigger is
     * skipped by the day triggers in the same check.
     */
    private fun checkEvents() = GlobalScope.launch(ioDispatcher) {
        val consumedGroups = mutableSetOf<String>()

        // Check session interval triggers
        checkSessionIntervalTriggers(consumedGroups)

        // Check astronomical day triggers
        checkAstronomicalDayTriggers(consumedGroups)
    }

    private fun checkSessionIntervalTriggers(consumedGroups: MutableSet<String>) {
        val triggerDao: SessionTriggerDao = db.triggerDao()
        // Blocks this IO coroutine until the count, including the legacy count, arrives from the
        // Single.
        val curSession: Int = currentSession().blockingGet()

        //check session based triggers
        val nonConsumedSessionTriggers =
            triggerDao.readNonConsumedTriggers(curSession.toLong(), 1L)
        nonConsumedSessionTriggers.forEach {
            checkTrigger(consumedGroups, triggerDao, curSession.toLong(), it)
        }
    }

    private fun checkAstronomicalDayTriggers(consumedGroups: MutableSet<String>) {
        val triggerDao: SessionTriggerDao = db.triggerDao()
        // Day numbers start at 1 on the day of the first recorded session.
        val curDay: Int = daysFromBeginning().blockingGet()

        //check astronomical day based trigger
        val nonConsumedDayTriggers =
            triggerDao.readNonConsumedTriggers(curDay.toLong(), 2L)
        nonConsumedDayTriggers.forEach { checkTrigger(consumedGroups, triggerDao, curDay.toLong(), it) }
    }

    /**
     * Offers the trigger to consumers in registration order; the first that returns true consumes
     * it. The model then records the value and one more use, is saved, and its group is closed for
     * the rest of this check. If no consumer accepts, nothing is written and the trigger stays
     * non-consumed for the next check.
     */
    private fun checkTrigger(
        consumedGroups: MutableSet<String>,
        triggerDao: SessionTriggerDao,
        value: Long,
        triggerModel: SessionTriggerModel
    ) {
        if (consumedGroups.contains(triggerModel.group)) {
            return
        }

        val trigger = SessionTrigger(triggerModel.tag, triggerModel.group, value)
        triggerConsumers.forEach { consumer ->
            if (isConsumed(trigger, consumer)) {
                // The model read from the DAO is changed in place and written back through the
                // same insert used for new rows.
                triggerModel.lastConsumedValue = value
                triggerModel.consumedCount++

                triggerDao.insert(triggerModel)

                consumedGroups.add(triggerModel.group)

                return@checkTrigger
            }
        }
    }

    /**
     * runBlocking holds the IO thread until the consumer's callback returns on the UI dispatcher,
     * so consumers run there and answer synchronously.
     */
    private fun isConsumed(trigger: SessionTrigger, consumer: SessionTrackerStats.SessionTriggerConsumer): Boolean = runBlocking(uiDispatcher) {
        consumer.onTriggerEvent(trigger)
    }

    /**
     * Registers triggers (removes old ones).
     */
    override fun registerTriggers(vararg triggers: TriggerRequest) {
        registerTriggersAsync(*triggers)
    }

    /**
     * Tags are keys, so for a duplicated tag the last request wins. Stored triggers whose tags are
     * not requested are deleted, and the rest are reloaded so their consumption progress survives
     * re-registration.
     */
    private fun registerTriggersAsync(vararg triggers: TriggerRequest) = GlobalScope.launch(ioDispatcher) {
        val triggerDao = db.triggerDao()

        val requestedTriggers = mutableMapOf<String, TriggerRequest>()
        val triggersToRegister = mutableMapOf<String, SessionTriggerModel>()

        triggers.forEach { trigger ->
            requestedTriggers[trigger.tag] = trigger
        }

        // Remove outdated triggers
        triggerDao.deleteNotIn(requestedTriggers.keys.toList())

        // Read existing triggers
        val existingTriggers = triggerDao.readTriggersByTag(requestedTriggers.keys.toList())
        existingTriggers.forEach { trigger ->
            triggersToRegister[trigger.tag] = trigger
        }

        // Update existing triggers or add new records.
        triggers.forEach { trigger ->
            val foundTrigger = triggersToRegister[trigger.tag]
            // A new model gets only the definition fields; the remaining fields come from the
            // model's constructor defaults.
            if (foundTrigger == null) {
                // Add to database
                triggersToRegister[trigger.tag] = SessionTriggerModel(
                    trigger.tag,
                    trigger.group,
                    trigger.startOffset,
                    trigger.interval,
                    trigger.repeatCount,
                    trigger.repeatMode,
                    intervalUnit = trigger.intervalUnit
                )
            } else {
                // Update trigger
                foundTrigger.apply {
                    // Only definition fields are overwritten; lastConsumedValue and consumedCount
                    // keep their stored values.
                    group = trigger.group
                    startOffset = trigger.startOffset
                    interval = trigger.interval
                    repeatCount = trigger.repeatCount
                    repeatMode = trigger.repeatMode
                    intervalUnit = trigger.intervalUnit
                }
            }
        }

        // Insert or update triggers
        db.triggerDao().insert(triggersToRegister.values.toList())
    }

    /**
     * Unregisters requested trigger
     */
    override fun unregisterTrigger(vararg triggerTags: String) {
        unregisterTriggerAsync(*triggerTags)
    }

    private fun unregisterTriggerAsync(vararg triggerTags: String) = GlobalScope.launch(ioDispatcher) {
        db.triggerDao().delete(triggerTags.toList())
    }

    /**
     * Returns total session count since application has been installed.
     */
    override fun currentSession(): Single<Int> {
        // The query runs on the single Rx scheduler and the result is delivered on the main
        // thread; for example, 3 stored sessions plus a legacy count of 10 gives 13.
        return Single.create<Int> {
            it.onSuccess(db.sessionEventDao().getCurrentSessionNumber() + legacySessionCount)
        }
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Returns delta between installation and current date
     */
    override fun daysFromBeginning(): Single<Int> {
        return getDaysFromDate(TimeManager.instance.date())
    }

    /**
     * Return delta between argument date and installation time
     */
    private fun getDaysFromDate(date: Date): Single<Int> {
        // With no stored session the start date is now, giving day 1. A first session at 23:50 on
        // a Monday and a date of 00:10 on Wednesday give 2 days between, so day 3.
        return Single.create<Date> {
            val firstSessionDate = db.sessionEventDao().getFirstSessionDate()
            it.onSuccess(firstSessionDate ?: TimeManager.instance.date())
        }
            .map { startDate -> daysBetween(startDate, date).toInt() + 1 }
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun migrate(callback: SessionTrackerStats.MigrationCallback, forceRefresh: Boolean) {
        migrateAsync(callback, forceRefresh)
    }

    private fun migrateAsync(callback: SessionTrackerStats.MigrationCallback, forceRefresh: Boolean)
        = GlobalScope.launch(ioDispatcher) {
            // forceRefresh only bypasses this prefs check; the database check below still applies.
            if (prefs.contains(Constants.LEGACY_SESSION_COUNT) && !forceRefresh) {
                return@launch
            }
            // Sessions already stored in the database mean there is nothing to migrate.
            if (db.sessionEventDao().getCurrentSessionNumber() > 0) {
                return@launch
            }

            // The callback is called on the IO thread; the value is saved to prefs and cached so
            // later currentSession results include it.
            val legacySessionCount = callback.getLegacySessionCount()
            prefs.edit().putInt(Constants.LEGACY_SESSION_COUNT, legacySessionCount).apply()

            // Update cached value
            this@SessionTrackerStatsImpl.legacySessionCount = legacySessionCount

            return@launch
        }

    /**
     * Returns days delta between two dates without caring about time
     */
    private fun daysBetween(startDate: Date, endDate: Date): Long {
        // Both dates are cut to midnight, and the loop steps the start forward one day at a time.
        // A March 1 start and a March 4 end give 3, and a start at or after the end gives 0.
        val startCal = startDate.getDatePart()
        val endCal = endDate.getDatePart()
        var numberDays: Long = 0

        while (startCal.before(endCal)) {
            startCal.add(Calendar.DATE, 1)
            numberDays++
        }

        return numberDays
    }

    /**
     * Clears everything except Date
     */
    private fun Date.getDatePart(): Calendar {
        // Zeroing the time fields makes the comparisons in daysBetween ignore the time of day.
        val calendar = TimeManager.instance.calendar()
        calendar.time = this

        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        return calendar
    }

    /**
     * Migrates first_open analytics prop to database
     *
     * Tries both old and GA's new SDK preference file name
     *
     * @return true if something has been migrated, false otherwise
     */
    private fun migrateFirstOpenFromAnalytics(): Boolean {
        // Try Google Analytics firebase library persist data
        var sharedPreferences: SharedPreferences?
            = context.getSharedPreferences(Constants.NEW_GA_PREF_FILE_NAME, MODE_PRIVATE)
        if (sharedPreferences != null) {
            // -1 marks a missing key; a stored long is turned into a Date as epoch milliseconds.
            val firstOpenedTime = sharedPreferences.getLong("first_open_time", -1)
            if (firstOpenedTime != -1L) {
                // Saved as a past start event, it becomes the first session date for day counting.
                // It also goes through putSessionEvent, so it runs asynchronously and can start a
                // trigger check.
                putSessionEvent(Date(firstOpenedTime), SESSION_START)

                return true
            } else {
                return migrateFirstOpenFromOldAnalytics()
            }
        } else {
            return migrateFirstOpenFromOldAnalytics()
        }
    }

    /**
     * Migrates first_open analytics prop from old shared prefs
     */
    private fun migrateFirstOpenFromOldAnalytics(): Boolean {
        val sharedPreferences: SharedPreferences?
            = context.getSharedPreferences(Constants.OLD_GA_PREF_FILE_NAME, MODE_PRIVATE)

        if (sharedPreferences != null) {
            // The older preference file keeps the value under a different key, with the same -1
            // default meaning absent.
            val firstOpenedTime = sharedPreferences.getLong("first_run", -1)
            if (firstOpenedTime != -1L) {
                putSessionEvent(Date(firstOpenedTime), SESSION_START)

                return true
            }
        }
        
        return false
    }

    /**
     * Lets the database be created some other way; the default builds a Room database file.
     */
    interface DbFactory {
        fun createInstance(context: Context): SessionStatsDB
    }

    class DefaultDbFactory : DbFactory {
        override fun createInstance(context: Context): SessionStatsDB {
            return Room.databaseBuilder(context, SessionStatsDB::class.java, "session_tracker_stat.db").build()
        }
    }

    /**
     * Keys and file names for this tracker's preferences and for the analytics preference files
     * read during the first-open migration.
     */
    object Constants {
        const val SESSION_TRACKER_STATS_PREFS = "session_tracker_stats"

        const val IS_INITIALIZED = "isInitialized"
        const val LEGACY_SESSION_COUNT = "legacySessionCount"

        const val NEW_GA_PREF_FILE_NAME = "com.google.android.gms.measurement.prefs"
        const val OLD_GA_PREF_FILE_NAME = "com.google.android.gms.analytics.prefs"
    }
}
