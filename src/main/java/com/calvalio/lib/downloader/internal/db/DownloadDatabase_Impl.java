/*
 * Builds and opens the SQLite database behind DownloadDatabase and hands out its two DAOs.
 * createOpenHelper wraps a RoomOpenHelper delegate with three jobs: it creates both tables and
 * their unique indexes, checks on each open that the on-disk schema matches what the DAOs expect,
 * and forwards create, open and destructive-migration events to registered callbacks.
 * createInvalidationTracker names the same two tables, so observers are told about writes to
 * either one. Each DAO is created lazily once per database object and then shared by every caller.
 * clearAllTables empties both tables and then checkpoints and compacts the file.
 */
package com.calvalio.lib.downloader.internal.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadDatabase_Impl extends DownloadDatabase {
  // Created lazily and then reused. The field is volatile so that a thread taking the unlocked
  // path in downloadDao still sees a fully built instance.
  private volatile DownloadDao _downloadDao;

  private volatile TaskRecordDao _taskRecordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) fixes the schema version at 1. The two strings passed after the delegate are the
    // identity hashes the helper compares with room_master_table on open; the first one equals the
    // value written by createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // _id is the only primary key and autoincrements, while the index on _task_id separately
        // keeps each task unique. The NOT NULL flags here must agree with onValidateSchema, or
        // opening fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `gsc_downloader_task` (`_task_id` TEXT NOT NULL, `_url` TEXT NOT NULL, `_size` INTEGER NOT NULL, `_md5` TEXT, `_file_path` TEXT NOT NULL, `_file_name` TEXT NOT NULL, `_retry_times` INTEGER NOT NULL, `_rid` TEXT NOT NULL, `_network_on` INTEGER NOT NULL, `_net_limit` INTEGER NOT NULL, `_interrupt` INTEGER NOT NULL, `_priority` INTEGER NOT NULL, `_task_type` INTEGER NOT NULL, `_source_type` INTEGER NOT NULL, `_callback_on` INTEGER NOT NULL, `_tag` TEXT, `_rejected_when_file_exists` INTEGER NOT NULL, `_flag` INTEGER NOT NULL, `_headers` TEXT, `_source_file_suffix` TEXT, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_gsc_downloader_task__task_id` ON `gsc_downloader_task` (`_task_id`)");
        // task_record holds at most one row per _url because of its unique index, and queryByUrl
        // in TaskRecordDao_Impl relies on that to read a single row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `task_record` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `_url` TEXT NOT NULL, `_md5` TEXT NOT NULL, `_file_path` TEXT NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_task_record__url` ON `task_record` (`_url`)");
        // Room's master table keeps the identity hash so that a later open can tell whether the
        // file was built with this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c3fe71ec7103175943db39250a911c59')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when Room rebuilds the schema destructively. The data in both tables is gone before
        // the callbacks are notified.
        _db.execSQL("DROP TABLE IF EXISTS `gsc_downloader_task`");
        _db.execSQL("DROP TABLE IF EXISTS `task_record`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker is initialised and before user
        // callbacks run, so those callbacks already see an open database.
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
        // Runs before migrations and removes FTS sync triggers, although this schema declares no
        // FTS tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // This map is the expected layout for gsc_downloader_task. Each Column gives the name,
        // affinity, not-null flag, primary-key position (0 for none, 1 for _id), default value and
        // origin, and the capacity of 21 matches the column count.
        final HashMap<String, TableInfo.Column> _columnsGscDownloaderTask = new HashMap<String, TableInfo.Column>(21);
        _columnsGscDownloaderTask.put("_task_id", new TableInfo.Column("_task_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_url", new TableInfo.Column("_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_size", new TableInfo.Column("_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_md5", new TableInfo.Column("_md5", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_file_path", new TableInfo.Column("_file_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_file_name", new TableInfo.Column("_file_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_retry_times", new TableInfo.Column("_retry_times", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_rid", new TableInfo.Column("_rid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_network_on", new TableInfo.Column("_network_on", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_net_limit", new TableInfo.Column("_net_limit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_interrupt", new TableInfo.Column("_interrupt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_priority", new TableInfo.Column("_priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_task_type", new TableInfo.Column("_task_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_source_type", new TableInfo.Column("_source_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_callback_on", new TableInfo.Column("_callback_on", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_tag", new TableInfo.Column("_tag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_rejected_when_file_exists", new TableInfo.Column("_rejected_when_file_exists", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_flag", new TableInfo.Column("_flag", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_headers", new TableInfo.Column("_headers", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_source_file_suffix", new TableInfo.Column("_source_file_suffix", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGscDownloaderTask.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGscDownloaderTask = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGscDownloaderTask = new HashSet<TableInfo.Index>(1);
        // The index must be unique, cover only _task_id in ascending order and carry exactly this
        // name, or the comparison below fails.
        _indicesGscDownloaderTask.add(new TableInfo.Index("index_gsc_downloader_task__task_id", true, Arrays.asList("_task_id"), Arrays.asList("ASC")));
        final TableInfo _infoGscDownloaderTask = new TableInfo("gsc_downloader_task", _columnsGscDownloaderTask, _foreignKeysGscDownloaderTask, _indicesGscDownloaderTask);
        // Reads the actual columns, foreign keys and indexes from the open file, and equals then
        // compares them field by field with the expected TableInfo.
        final TableInfo _existingGscDownloaderTask = TableInfo.read(_db, "gsc_downloader_task");
        if (!_infoGscDownloaderTask.equals(_existingGscDownloaderTask)) {
          // Validation stops at the first table that differs. The message prints both the expected
          // and the found layout so the difference can be located.
          return new RoomOpenHelper.ValidationResult(false, "gsc_downloader_task(com.calvalio.lib.downloader.internal.db.TaskSpecEntity).\n"
                  + " Expected:\n" + _infoGscDownloaderTask + "\n"
                  + " Found:\n" + _existingGscDownloaderTask);
        }
        // Runs the same check for task_record. Here all four columns are NOT NULL, including _md5,
        // which is nullable in the task table.
        final HashMap<String, TableInfo.Column> _columnsTaskRecord = new HashMap<String, TableInfo.Column>(4);
        _columnsTaskRecord.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskRecord.put("_url", new TableInfo.Column("_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskRecord.put("_md5", new TableInfo.Column("_md5", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskRecord.put("_file_path", new TableInfo.Column("_file_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTaskRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTaskRecord = new HashSet<TableInfo.Index>(1);
        _indicesTaskRecord.add(new TableInfo.Index("index_task_record__url", true, Arrays.asList("_url"), Arrays.asList("ASC")));
        final TableInfo _infoTaskRecord = new TableInfo("task_record", _columnsTaskRecord, _foreignKeysTaskRecord, _indicesTaskRecord);
        final TableInfo _existingTaskRecord = TableInfo.read(_db, "task_record");
        if (!_infoTaskRecord.equals(_existingTaskRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "task_record(com.calvalio.lib.downloader.internal.db.TaskRecordEntity).\n"
                  + " Expected:\n" + _infoTaskRecord + "\n"
                  + " Found:\n" + _existingTaskRecord);
        }
        // Reached only when both tables match exactly.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c3fe71ec7103175943db39250a911c59", "4acdc9adf671c8d3a087573b6c15870d");
    // Opens the file named in the configuration through the SupportSQLiteOpenHelper factory that
    // the configuration supplies. The callback above performs creation, validation and migration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty and only the two named
    // tables are watched.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "gsc_downloader_task","task_record");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the deletes, checkpoint and VACUUM below block
    // on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs share one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `gsc_downloader_task`");
      _db.execSQL("DELETE FROM `task_record`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even if a delete failed. The FULL checkpoint copies WAL contents into the main file,
      // and the returned cursor is closed at once so it holds nothing open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so when the caller already holds an open
      // transaction the file is left uncompacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Both DAOs report an empty list, so neither needs type converters.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DownloadDao.class, DownloadDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TaskRecordDao.class, TaskRecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto migrations are defined, so this method and getAutoMigrations
    // both return empty collections.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public DownloadDao downloadDao() {
    // Once the DAO exists, this returns without locking. The second null check inside synchronized
    // stops two threads that both saw null from each creating an instance.
    if (_downloadDao != null) {
      return _downloadDao;
    } else {
      synchronized(this) {
        if(_downloadDao == null) {
          _downloadDao = new DownloadDao_Impl(this);
        }
        return _downloadDao;
      }
    }
  }

  @Override
  public TaskRecordDao taskRecordDao() {
    // Uses the same double-checked creation as downloadDao and locks on the same database object.
    if (_taskRecordDao != null) {
      return _taskRecordDao;
    } else {
      synchronized(this) {
        if(_taskRecordDao == null) {
          _taskRecordDao = new TaskRecordDao_Impl(this);
        }
        return _taskRecordDao;
      }
    }
  }
}
