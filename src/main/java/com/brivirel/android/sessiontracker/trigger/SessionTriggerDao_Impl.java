/*
 * Stores and reads trigger rows in the session_trigger_model table through a Room RoomDatabase.
 * Inserts go through one EntityInsertionAdapter that binds nine model fields to an INSERT OR
 * REPLACE statement inside a transaction. Reads bind their arguments to a pooled RoomSQLiteQuery,
 * run it, look up column indexes by name and rebuild a SessionTriggerModel from each cursor row.
 * Deletes build an IN or NOT IN list with one placeholder per tag and run it in a transaction. The
 * database handle and the insertion adapter, both set in the constructor, are the only state the
 * methods share.
 */
package com.brivirel.android.sessiontracker.trigger;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class SessionTriggerDao_Impl implements SessionTriggerDao {
  /**
   * Every query, compiled statement and transaction in this class runs against this handle.
   */
  private final RoomDatabase __db;

  /**
   * Created once in the constructor and reused by both insert overloads; it holds the insert SQL
   * and the mapping from model fields to parameter positions.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSessionTriggerModel;

  public SessionTriggerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSessionTriggerModel = new EntityInsertionAdapter<SessionTriggerModel>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes SQLite delete a row that clashes with the new one on a primary or
        // unique key before inserting, so inserting the same key again overwrites instead of
        // failing. The column order here fixes parameter positions 1 to 9 used in bind below.
        return "INSERT OR REPLACE INTO `session_trigger_model`(`tag`,`group`,`start_offset`,`interval`,`repeat_count`,`repeat_mode`,`consumed_count`,`last_consumed_value`,`interval_unit`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SessionTriggerModel value) {
        // Strings are bound by type, so a null tag or group must be written as SQL NULL explicitly
        // rather than passed to bindString.
        if (value.getTag() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTag());
        }
        if (value.getGroup() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getGroup());
        }
        // Positions 3 to 9 must follow the column list above; swapping two of these lines would
        // store each value silently in the other column.
        stmt.bindLong(3, value.getStartOffset());
        stmt.bindLong(4, value.getInterval());
        stmt.bindLong(5, value.getRepeatCount());
        stmt.bindLong(6, value.getRepeatMode());
        stmt.bindLong(7, value.getConsumedCount());
        stmt.bindLong(8, value.getLastConsumedValue());
        stmt.bindLong(9, value.getIntervalUnit());
      }
    };
  }

  @Override
  public void insert(SessionTriggerModel trigger) {
    // The insert is committed only if setTransactionSuccessful is reached; an exception skips it,
    // and endTransaction in finally then rolls the work back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSessionTriggerModel.insert(trigger);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(List<SessionTriggerModel> triggers) {
    // All rows of the list share this one transaction, so a failure on any element rolls back the
    // whole batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSessionTriggerModel.insert(triggers);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SessionTriggerModel readTriggerByTag(String tag) {
    // SQL equality never matches NULL, so a null tag is bound as NULL and the method returns null.
    final String _sql = "SELECT * FROM session_trigger_model WHERE tag=?";
    // The statement comes from Room's pool with one argument slot and has to be released in the
    // finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (tag == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, tag);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are resolved by name once, before any row is read; getColumnIndexOrThrow throws if
      // the result lacks a column, for example after a schema change.
      final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
      final int _cursorIndexOfGroup = _cursor.getColumnIndexOrThrow("group");
      final int _cursorIndexOfStartOffset = _cursor.getColumnIndexOrThrow("start_offset");
      final int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("interval");
      final int _cursorIndexOfRepeatCount = _cursor.getColumnIndexOrThrow("repeat_count");
      final int _cursorIndexOfRepeatMode = _cursor.getColumnIndexOrThrow("repeat_mode");
      final int _cursorIndexOfConsumedCount = _cursor.getColumnIndexOrThrow("consumed_count");
      final int _cursorIndexOfLastConsumedValue = _cursor.getColumnIndexOrThrow("last_consumed_value");
      final int _cursorIndexOfIntervalUnit = _cursor.getColumnIndexOrThrow("interval_unit");
      final SessionTriggerModel _result;
      // Only the first row is read: any further rows with the same tag are ignored, and no row at
      // all gives null.
      if(_cursor.moveToFirst()) {
        final String _tmpTag;
        _tmpTag = _cursor.getString(_cursorIndexOfTag);
        final String _tmpGroup;
        _tmpGroup = _cursor.getString(_cursorIndexOfGroup);
        final long _tmpStartOffset;
        _tmpStartOffset = _cursor.getLong(_cursorIndexOfStartOffset);
        final long _tmpInterval;
        _tmpInterval = _cursor.getLong(_cursorIndexOfInterval);
        final long _tmpRepeatCount;
        _tmpRepeatCount = _cursor.getLong(_cursorIndexOfRepeatCount);
        final long _tmpRepeatMode;
        _tmpRepeatMode = _cursor.getLong(_cursorIndexOfRepeatMode);
        final long _tmpConsumedCount;
        _tmpConsumedCount = _cursor.getLong(_cursorIndexOfConsumedCount);
        final long _tmpLastConsumedValue;
        _tmpLastConsumedValue = _cursor.getLong(_cursorIndexOfLastConsumedValue);
        final long _tmpIntervalUnit;
        _tmpIntervalUnit = _cursor.getLong(_cursorIndexOfIntervalUnit);
        // Constructor arguments follow the same nine-column order as the insert statement.
        _result = new SessionTriggerModel(_tmpTag,_tmpGroup,_tmpStartOffset,_tmpInterval,_tmpRepeatCount,_tmpRepeatMode,_tmpConsumedCount,_tmpLastConsumedValue,_tmpIntervalUnit);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs after the result is built and also on an exception: the cursor is closed first, then
      // the statement goes back to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SessionTriggerModel> readTriggersByTag(List<String> tags) {
    // The SQL is rebuilt on each call because the placeholder count follows the list size; three
    // tags give "WHERE tag IN(?,?,?)".
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM session_trigger_model WHERE tag IN(");
    // An empty list appends no placeholders, leaving "IN()".
    final int _inputSize = tags.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The tags are the only parameters, so the argument count equals the list size.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Positions start at 1 and follow list order; a null entry is bound as NULL, which under IN
    // matches no row.
    for (String _item : tags) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
      final int _cursorIndexOfGroup = _cursor.getColumnIndexOrThrow("group");
      final int _cursorIndexOfStartOffset = _cursor.getColumnIndexOrThrow("start_offset");
      final int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("interval");
      final int _cursorIndexOfRepeatCount = _cursor.getColumnIndexOrThrow("repeat_count");
      final int _cursorIndexOfRepeatMode = _cursor.getColumnIndexOrThrow("repeat_mode");
      final int _cursorIndexOfConsumedCount = _cursor.getColumnIndexOrThrow("consumed_count");
      final int _cursorIndexOfLastConsumedValue = _cursor.getColumnIndexOrThrow("last_consumed_value");
      final int _cursorIndexOfIntervalUnit = _cursor.getColumnIndexOrThrow("interval_unit");
      // Capacity is preset to the row count. With no ORDER BY the row order is up to SQLite, and
      // repeated tags in the input do not repeat rows.
      final List<SessionTriggerModel> _result = new ArrayList<SessionTriggerModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SessionTriggerModel _item_1;
        final String _tmpTag;
        _tmpTag = _cursor.getString(_cursorIndexOfTag);
        final String _tmpGroup;
        _tmpGroup = _cursor.getString(_cursorIndexOfGroup);
        final long _tmpStartOffset;
        _tmpStartOffset = _cursor.getLong(_cursorIndexOfStartOffset);
        final long _tmpInterval;
        _tmpInterval = _cursor.getLong(_cursorIndexOfInterval);
        final long _tmpRepeatCount;
        _tmpRepeatCount = _cursor.getLong(_cursorIndexOfRepeatCount);
        final long _tmpRepeatMode;
        _tmpRepeatMode = _cursor.getLong(_cursorIndexOfRepeatMode);
        final long _tmpConsumedCount;
        _tmpConsumedCount = _cursor.getLong(_cursorIndexOfConsumedCount);
        final long _tmpLastConsumedValue;
        _tmpLastConsumedValue = _cursor.getLong(_cursorIndexOfLastConsumedValue);
        final long _tmpIntervalUnit;
        _tmpIntervalUnit = _cursor.getLong(_cursorIndexOfIntervalUnit);
        _item_1 = new SessionTriggerModel(_tmpTag,_tmpGroup,_tmpStartOffset,_tmpInterval,_tmpRepeatCount,_tmpRepeatMode,_tmpConsumedCount,_tmpLastConsumedValue,_tmpIntervalUnit);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SessionTriggerModel> readAll() {
    // There is no filter and no parameter, so every row in the table is returned.
    final String _sql = "SELECT * FROM session_trigger_model";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
      final int _cursorIndexOfGroup = _cursor.getColumnIndexOrThrow("group");
      final int _cursorIndexOfStartOffset = _cursor.getColumnIndexOrThrow("start_offset");
      final int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("interval");
      final int _cursorIndexOfRepeatCount = _cursor.getColumnIndexOrThrow("repeat_count");
      final int _cursorIndexOfRepeatMode = _cursor.getColumnIndexOrThrow("repeat_mode");
      final int _cursorIndexOfConsumedCount = _cursor.getColumnIndexOrThrow("consumed_count");
      final int _cursorIndexOfLastConsumedValue = _cursor.getColumnIndexOrThrow("last_consumed_value");
      final int _cursorIndexOfIntervalUnit = _cursor.getColumnIndexOrThrow("interval_unit");
      // An empty table gives an empty list, never null.
      final List<SessionTriggerModel> _result = new ArrayList<SessionTriggerModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SessionTriggerModel _item;
        final String _tmpTag;
        _tmpTag = _cursor.getString(_cursorIndexOfTag);
        final String _tmpGroup;
        _tmpGroup = _cursor.getString(_cursorIndexOfGroup);
        final long _tmpStartOffset;
        _tmpStartOffset = _cursor.getLong(_cursorIndexOfStartOffset);
        final long _tmpInterval;
        _tmpInterval = _cursor.getLong(_cursorIndexOfInterval);
        final long _tmpRepeatCount;
        _tmpRepeatCount = _cursor.getLong(_cursorIndexOfRepeatCount);
        final long _tmpRepeatMode;
        _tmpRepeatMode = _cursor.getLong(_cursorIndexOfRepeatMode);
        final long _tmpConsumedCount;
        _tmpConsumedCount = _cursor.getLong(_cursorIndexOfConsumedCount);
        final long _tmpLastConsumedValue;
        _tmpLastConsumedValue = _cursor.getLong(_cursorIndexOfLastConsumedValue);
        final long _tmpIntervalUnit;
        _tmpIntervalUnit = _cursor.getLong(_cursorIndexOfIntervalUnit);
        _item = new SessionTriggerModel(_tmpTag,_tmpGroup,_tmpStartOffset,_tmpInterval,_tmpRepeatCount,_tmpRepeatMode,_tmpConsumedCount,_tmpLastConsumedValue,_tmpIntervalUnit);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SessionTriggerModel> readNonConsumedTriggers(long currentTime, long intervalUnit) {
    // A row is due when the current time is past both its last_consumed_value and its
    // start_offset, and either it was consumed before (nonzero last value) and more than interval
    // has passed since, or it was never consumed (zero) and the time is past start_offset. It must
    // also match the unit and have repeat_mode 2 or consumed_count below repeat_count. Example:
    // start_offset 10, interval 5, last 0: due at time 12; once last is 12, time 16 fails (4 is
    // not over 5) and 18 passes (6).
    final String _sql = "SELECT * FROM session_trigger_model WHERE ?>last_consumed_value AND start_offset<? AND ((?-last_consumed_value>interval AND last_consumed_value!=0) OR (?>start_offset AND last_consumed_value=0)) AND interval_unit=? AND (repeat_mode=2 OR consumed_count<repeat_count) ORDER BY last_consumed_value";
    // Five parameters: positions 1 to 4 all take currentTime and position 5 takes intervalUnit,
    // matching the order of the question marks in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentTime);
    _argIndex = 2;
    _statement.bindLong(_argIndex, currentTime);
    _argIndex = 3;
    _statement.bindLong(_argIndex, currentTime);
    _argIndex = 4;
    _statement.bindLong(_argIndex, currentTime);
    _argIndex = 5;
    _statement.bindLong(_argIndex, intervalUnit);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
      final int _cursorIndexOfGroup = _cursor.getColumnIndexOrThrow("group");
      final int _cursorIndexOfStartOffset = _cursor.getColumnIndexOrThrow("start_offset");
      final int _cursorIndexOfInterval = _cursor.getColumnIndexOrThrow("interval");
      final int _cursorIndexOfRepeatCount = _cursor.getColumnIndexOrThrow("repeat_count");
      final int _cursorIndexOfRepeatMode = _cursor.getColumnIndexOrThrow("repeat_mode");
      final int _cursorIndexOfConsumedCount = _cursor.getColumnIndexOrThrow("consumed_count");
      final int _cursorIndexOfLastConsumedValue = _cursor.getColumnIndexOrThrow("last_consumed_value");
      final int _cursorIndexOfIntervalUnit = _cursor.getColumnIndexOrThrow("interval_unit");
      // Rows keep the SQL order, ascending last_consumed_value, so rows never consumed (value 0)
      // come first.
      final List<SessionTriggerModel> _result = new ArrayList<SessionTriggerModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SessionTriggerModel _item;
        final String _tmpTag;
        _tmpTag = _cursor.getString(_cursorIndexOfTag);
        final String _tmpGroup;
        _tmpGroup = _cursor.getString(_cursorIndexOfGroup);
        final long _tmpStartOffset;
        _tmpStartOffset = _cursor.getLong(_cursorIndexOfStartOffset);
        final long _tmpInterval;
        _tmpInterval = _cursor.getLong(_cursorIndexOfInterval);
        final long _tmpRepeatCount;
        _tmpRepeatCount = _cursor.getLong(_cursorIndexOfRepeatCount);
        final long _tmpRepeatMode;
        _tmpRepeatMode = _cursor.getLong(_cursorIndexOfRepeatMode);
        final long _tmpConsumedCount;
        _tmpConsumedCount = _cursor.getLong(_cursorIndexOfConsumedCount);
        final long _tmpLastConsumedValue;
        _tmpLastConsumedValue = _cursor.getLong(_cursorIndexOfLastConsumedValue);
        final long _tmpIntervalUnit;
        _tmpIntervalUnit = _cursor.getLong(_cursorIndexOfIntervalUnit);
        _item = new SessionTriggerModel(_tmpTag,_tmpGroup,_tmpStartOffset,_tmpInterval,_tmpRepeatCount,_tmpRepeatMode,_tmpConsumedCount,_tmpLastConsumedValue,_tmpIntervalUnit);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(List<String> tags) {
    // As in the read by tags, the placeholder count follows the list size; two tags give "IN
    // (?,?)".
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM session_trigger_model WHERE tag IN (");
    StringUtil.appendPlaceholders(_stringBuilder, tags.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled straight from the database instead of the query pool because it returns no rows;
    // all binding finishes before the transaction opens.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // A null entry is bound as NULL and, under IN, deletes nothing.
    for (String _item : tags) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Only the execution runs inside the transaction, so an exception rolls back any partial
    // delete.
    __db.beginTransaction();
    try {
      // The affected-row count this returns is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteNotIn(List<String> tags) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Removes every row whose tag is not in the list, leaving only the listed tags. Under SQL's
    // three-valued logic a row with a NULL tag is kept, and if the list itself holds a null, NOT
    // IN is never true, so no row is deleted.
    _stringBuilder.append("DELETE FROM session_trigger_model WHERE tag NOT IN (");
    StringUtil.appendPlaceholders(_stringBuilder, tags.size());
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Binding follows the same 1-based list order as delete, with nulls written as NULL.
    for (String _item : tags) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The statement runs in its own transaction, committed only if executeUpdateDelete returns
    // without an exception.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
