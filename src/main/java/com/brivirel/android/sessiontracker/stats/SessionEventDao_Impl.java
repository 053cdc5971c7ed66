/*
 * Implements SessionEventDao over Room for the session_stats table. Inserts go through one
 * insertion adapter inside a transaction. Each query acquires a RoomSQLiteQuery, reads a cursor,
 * and closes the cursor and releases the statement in a finally block. Dates are stored in
 * event_date as epoch millis through a shared DateConverter. Row mapping is shared by __entityOf
 * and both count queries share __count. The session_event=101 filters restrict results to started
 * events.
 */
package com.brivirel.android.sessiontracker.stats;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.brivirel.android.sessiontracker.converter.DateConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This reads and writes the session_stats table. Dates go through DateConverter as epoch millis.
 */
public class SessionEventDao_Impl implements SessionEventDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSessionEvent;

  private final DateConverter __dateConverter = new DateConverter();

  public SessionEventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds one SessionEvent to the three placeholders in column order: id, date millis or NULL,
    // then event code.
    this.__insertionAdapterOfSessionEvent = new EntityInsertionAdapter<SessionEvent>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) lets an id of 0 take the next autoincrement key.
        return "INSERT OR ABORT INTO `session_stats`(`_id`,`event_date`,`session_event`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SessionEvent value) {
        // An id of 0 turns into NULL through nullif, so SQLite assigns the key. A nonzero id is
        // inserted as given, and a duplicate aborts the statement.
        stmt.bindLong(1, value.getId());
        final Long _tmp = __dateConverter.toLong(value.getDate());
        // A null date stores NULL, which event_date allows.
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        stmt.bindLong(3, value.getSessionEvent());
      }
    };
  }

  @Override
  public void insert(SessionEvent sessionEvent) {
    // The row commits only if setTransactionSuccessful is reached; an exception skips it and
    // endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSessionEvent.insert(sessionEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SessionEvent> getAll() {
    final String _sql = "SELECT * FROM session_stats";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // The list is presized from the cursor's row count.
      final List<SessionEvent> _result = new ArrayList<SessionEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityOf(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Date getFirstSessionDate() {
    // SQLite sorts NULL first in ascending order, so a start row with a NULL date would be picked
    // and give a null Date.
    final String _sql = "SELECT event_date FROM session_stats WHERE session_event=101 ORDER BY event_date ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final Date _result;
      if(_cursor.moveToFirst()) {
        // The result is null both when no start event exists and when the chosen row's date is
        // NULL.
        _result = __dateConverter.toDate(_cursor.isNull(0) ? null : _cursor.getLong(0));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SessionEvent getLatestStartSessionEvent() {
    // Descending order puts NULL dates last, so the newest dated start is returned when one
    // exists; an empty match gives null.
    final String _sql = "SELECT * FROM session_stats WHERE session_event=101 ORDER BY event_date DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      return _cursor.moveToFirst() ? __entityOf(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getSessionNumberFromDate(long date) {
    // The bound value is inclusive: date 1000 counts starts at 1000 ms and later, and NULL dates
    // never match.
    final String _sql = "SELECT COUNT(*) FROM session_stats WHERE session_event=101 AND event_date>=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, date);
    return __count(_statement);
  }

  @Override
  public int getCurrentSessionNumber() {
    final String _sql = "SELECT COUNT(*) FROM session_stats WHERE session_event=101";
    return __count(RoomSQLiteQuery.acquire(_sql, 0));
  }

  /**
   * Takes ownership of the statement and releases it, so callers must not reuse it. An empty
   * result gives 0.
   */
  private int __count(RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private SessionEvent __entityOf(Cursor _cursor) {
    // Columns are found by name, so column order does not matter, and a missing column throws.
    final long _tmpId = _cursor.getLong(_cursor.getColumnIndexOrThrow("_id"));
    final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("event_date");
    final Date _tmpDate = __dateConverter.toDate(_cursor.isNull(_cursorIndexOfDate) ? null : _cursor.getLong(_cursorIndexOfDate));
    final int _tmpSessionEvent = _cursor.getInt(_cursor.getColumnIndexOrThrow("session_event"));
    return new SessionEvent(_tmpId, _tmpDate, _tmpSessionEvent);
  }
}
