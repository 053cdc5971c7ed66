/*
 * Builds the Room database behind SessionStatsDB at schema version 1. createOpenHelper sets up a
 * RoomOpenHelper delegate that creates or drops the session_stats and session_trigger_model
 * tables. On open, the delegate hands the database to the base class and starts its invalidation
 * tracker, which watches both tables. clearAllTables empties both tables in one transaction. Each
 * DAO is built lazily, once per database instance.
 */
package com.brivirel.android.sessiontracker.stats;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;

import com.brivirel.android.sessiontracker.trigger.SessionTriggerDao;
import com.brivirel.android.sessiontracker.trigger.SessionTriggerDao_Impl;

/**
 * The database behind SessionStatsDB, version 1: tables session_stats and session_trigger_model.
 */
public class SessionStatsDB_Impl extends SessionStatsDB {
  /**
   * Volatile together with the synchronized re-check in the getters, so each DAO is built once and
   * every thread sees it fully constructed.
   */
  private volatile SessionEventDao _sessionEventDao;

  private volatile SessionTriggerDao _sessionTriggerDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 plus the trailing string are what RoomOpenHelper compares against the stored
    // schema on open; validateMigration does nothing here.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `session_stats` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_date` INTEGER, `session_event` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `session_trigger_model` (`tag` TEXT NOT NULL, `group` TEXT NOT NULL, `start_offset` INTEGER NOT NULL, `interval` INTEGER NOT NULL, `repeat_count` INTEGER NOT NULL, `repeat_mode` INTEGER NOT NULL, `consumed_count` INTEGER NOT NULL, `last_consumed_value` INTEGER NOT NULL, `interval_unit` INTEGER NOT NULL, PRIMARY KEY(`tag`))");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `session_stats`");
        _db.execSQL("DROP TABLE IF EXISTS `session_trigger_model`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void onOpen(SupportSQLiteDatabase _db) {
        // Stores the opened database on the base class, then starts change tracking on that same
        // database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
      }
    }, "session_tracker_stat_v1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the tables created above for change notifications to fire.
    return new InvalidationTracker(this, "session_stats", "session_trigger_model");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so an exception leaves neither table emptied.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `session_stats`");
      _db.execSQL("DELETE FROM `session_trigger_model`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public SessionEventDao sessionEventDao() {
    // Double-checked locking: the unsynchronized test skips the lock once the DAO exists, and the
    // inner test stops two threads from both building one.
    if (_sessionEventDao == null) {
      synchronized(this) {
        if(_sessionEventDao == null) {
          _sessionEventDao = new SessionEventDao_Impl(this);
        }
      }
    }
    return _sessionEventDao;
  }

  @Override
  public SessionTriggerDao triggerDao() {
    if (_sessionTriggerDao == null) {
      synchronized(this) {
        if(_sessionTriggerDao == null) {
          _sessionTriggerDao = new SessionTriggerDao_Impl(this);
        }
      }
    }
    return _sessionTriggerDao;
  }
}
