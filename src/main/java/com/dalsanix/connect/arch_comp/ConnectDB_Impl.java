/*
 * Provides the Room database behind ConnectDB, with a single table, recent_calls, at schema
 * version 1. createOpenHelper wires a RoomOpenHelper delegate that creates, drops and validates
 * that table and forwards lifecycle events to the registered callbacks. The invalidation tracker
 * watches recent_calls so that observers learn of writes. clearAllTables empties the table, and
 * recentCallsDao lazily creates one DAO that is shared by all callers.
 */
package com.dalsanix.connect.arch_comp;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.dalsanix.connect.arch_comp.dao.RecentCallDao;
import com.dalsanix.connect.arch_comp.dao.RecentCallDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ConnectDB_Impl extends ConnectDB {
  // volatile lets the unsynchronized first check in recentCallsDao safely see a DAO that was fully
  // built by another thread.
  private volatile RecentCallDao _recentCallsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) sets schema version 1. RoomOpenHelper compares the two hash strings with what is
    // stored in the database file to decide whether the schema matches or needs migrating.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // dateAdded is the primary key, so a timestamp identifies each row, and deletions
        // elsewhere go by date alone. room_name may be null, while the other two columns may not.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recent_calls` (`room_name` TEXT, `dateAdded` INTEGER NOT NULL, `call_duration` INTEGER NOT NULL, PRIMARY KEY(`dateAdded`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b21619350cc84ebb87d6a7fc6971af9c')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `recent_calls`");
        // After the table is dropped, each registered callback is told through
        // onDestructiveMigration.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set up before the user callbacks run, so any
        // onOpen callback already sees an opened, tracked database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected shape of the table. The Column arguments are name, type, not-null,
        // primary-key position (1 for dateAdded, 0 for a column outside the key) and no default.
        final HashMap<String, TableInfo.Column> _columnsRecentCalls = new HashMap<String, TableInfo.Column>(3);
        _columnsRecentCalls.put("room_name", new TableInfo.Column("room_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecentCalls.put("dateAdded", new TableInfo.Column("dateAdded", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecentCalls.put("call_duration", new TableInfo.Column("call_duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecentCalls = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecentCalls = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecentCalls = new TableInfo("recent_calls", _columnsRecentCalls, _foreignKeysRecentCalls, _indicesRecentCalls);
        final TableInfo _existingRecentCalls = TableInfo.read(_db, "recent_calls");
        // Any difference in columns, keys or indices makes validation fail. RoomOpenHelper then
        // raises an error that carries the expected and found descriptions, instead of opening the
        // database.
        if (! _infoRecentCalls.equals(_existingRecentCalls)) {
          return new RoomOpenHelper.ValidationResult(false, "recent_calls(com.dalsanix.connect.arch_comp.entities.RecentCall).\n"
                  + " Expected:\n" + _infoRecentCalls + "\n"
                  + " Found:\n" + _existingRecentCalls);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b21619350cc84ebb87d6a7fc6971af9c", "f4fb284ea52d9a20bdaa3b4737f45528");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The open helper comes from whatever factory the configuration holds, and the RoomOpenHelper
    // above handles its create, open and upgrade events.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only recent_calls is tracked, with no shadow tables or views, so writes to that table are
    // what notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "recent_calls");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the delete and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `recent_calls`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The WAL checkpoint runs in the finally block even when the delete fails. It writes pending
      // pages back to the main file before VACUUM rebuilds it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so VACUUM is skipped whenever an outer
      // transaction is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public RecentCallDao recentCallsDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check inside the lock stops two racing threads from each creating one.
    if (_recentCallsDao != null) {
      return _recentCallsDao;
    } else {
      synchronized(this) {
        if(_recentCallsDao == null) {
          _recentCallsDao = new RecentCallDaoImpl(this);
        }
        return _recentCallsDao;
      }
    }
  }
}
