/*
 * Implements RecentCallDao on a RoomDatabase. The constructor prepares one insertion adapter and
 * two reusable delete statements, and each write method runs inside a database transaction.
 * getAllRecentCalls returns LiveData that reruns the SELECT whenever the invalidation tracker
 * reports a change to recent_calls. Rows map to RecentCall by column name, and since dateAdded is
 * the primary key, INSERT OR REPLACE overwrites a call recorded at the same timestamp.
 */
package com.dalsanix.connect.arch_comp.dao;

import android.database.Cursor;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dalsanix.connect.arch_comp.entity.RecentCall;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class RecentCallDaoImpl implements RecentCallDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RecentCall> __insertionAdapterOfRecentCall;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRecentsBefore;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRecentCall;

  public RecentCallDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecentCall = new EntityInsertionAdapter<RecentCall>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `recent_calls` (`room_name`,`dateAdded`,`call_duration`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecentCall value) {
        // A null room name is bound as SQL NULL; the two long fields are primitives and always
        // bound, with placeholders numbered from 1 in column order.
        if (value.getRoomName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRoomName());
        }
        stmt.bindLong(2, value.getDateAdded());
        stmt.bindLong(3, value.getCallDuration());
      }
    };
    this.__preparedStmtOfDeleteRecentsBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM recent_calls WHERE dateAdded <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRecentCall = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM recent_calls WHERE dateAdded = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final RecentCall recentCall) {
    // Throws if called inside a suspending transaction; the write commits only if insert returns
    // normally, and an exception skips setTransactionSuccessful, so endTransaction rolls it back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecentCall.insert(recentCall);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<RecentCall> recentCallList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so a failure partway through leaves none of it
      // written.
      __insertionAdapterOfRecentCall.insert(recentCallList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRecentsBefore(final long timeStampToDelete) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement, and the release in finally returns it even
    // when the delete throws, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRecentsBefore.acquire();
    int _argIndex = 1;
    // Example: binding 1000 removes every row whose dateAdded is 1000 or less.
    _stmt.bindLong(_argIndex, timeStampToDelete);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRecentsBefore.release(_stmt);
    }
  }

  @Override
  public void deleteRecentCall(final long timeStampToDelete) {
    __db.assertNotSuspendingTransaction();
    // Same acquire, bind, transaction and release steps as above, but only the row whose dateAdded
    // equals the value is matched.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRecentCall.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, timeStampToDelete);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRecentCall.release(_stmt);
    }
  }

  @Override
  public LiveData<List<RecentCall>> getAllRecentCalls() {
    final String _sql = "SELECT * FROM recent_calls ORDER BY dateAdded DESC";
    // The query has zero bind arguments; it is released only in the Callable's finalize, when that
    // Callable is garbage-collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list ties the LiveData to recent_calls, and false means call() is not wrapped in a
    // transaction; each invalidation runs call() again and emits a new list.
    return __db.getInvalidationTracker().createLiveData(new String[]{"recent_calls"}, false, new Callable<List<RecentCall>>() {
      @Override
      @Nullable
      public List<RecentCall> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRoomName = CursorUtil.getColumnIndexOrThrow(_cursor, "room_name");
          final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAdded");
          final int _cursorIndexOfCallDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "call_duration");
          // Column indexes are looked up by name once per run, and an empty table yields an empty
          // list rather than null.
          final List<RecentCall> _result = new ArrayList<RecentCall>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RecentCall _item;
            _item = new RecentCall();
            _item.RoomName = _cursor.getString(_cursorIndexOfRoomName);
            _item.DateAdded = _cursor.getLong(_cursorIndexOfDateAdded);
            _item.CallDuration = _cursor.getLong(_cursorIndexOfCallDuration);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor in finally frees it even when a column lookup throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
