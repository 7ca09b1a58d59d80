/*
 * Stores and removes download task rows in the gsc_downloader_task table through a RoomDatabase
 * passed to the constructor. The constructor builds one reusable insert adapter and one shared
 * delete statement. Each write method runs its single statement in its own transaction, so a
 * failure rolls back only that call. Both insert overloads use INSERT OR REPLACE, so a row whose
 * _task_id or _id already exists is replaced rather than rejected. The read returns a raw Cursor
 * over every column and leaves mapping and closing to the caller.
 */
package com.calvalio.lib.downloader.internal.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadDao_Impl implements DownloadDao {
  // Every write joins a transaction on this database, and it also supplies the Cursor that
  // queryAll returns.
  private final RoomDatabase db;

  private final EntityInsertionAdapter<TaskSpecEntity> __insertionAdapterOfTaskSpecEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByTaskId;

  public DownloadDao_Impl(RoomDatabase __db) {
    this.db = __db;
    // Binds one TaskSpecEntity for each execution. The parameter positions follow the column list
    // in createQuery, so a column added there needs a matching bind at the same index.
    this.__insertionAdapterOfTaskSpecEntity = new EntityInsertionAdapter<TaskSpecEntity>(__db) {
      @Override
      protected String createQuery() {
        // The trailing nullif(?, 0) turns an id of 0 into NULL, which lets SQLite assign a fresh
        // AUTOINCREMENT _id. For example, an entity with id 0 gets the next free id, while one
        // with id 7 overwrites row 7. OR REPLACE also deletes any older row that shares the unique
        // _task_id before the new row goes in.
        return "INSERT OR REPLACE INTO `gsc_downloader_task` (`_task_id`,`_url`,`_size`,`_md5`,`_file_path`,`_file_name`,`_retry_times`,`_rid`,`_network_on`,`_net_limit`,`_interrupt`,`_priority`,`_task_type`,`_source_type`,`_callback_on`,`_tag`,`_rejected_when_file_exists`,`_flag`,`_headers`,`_source_file_suffix`,`_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, TaskSpecEntity value) {
        // Nullable string getters bind SQL NULL instead of a string, while primitive getters are
        // bound directly.
        if (value.getTaskId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTaskId());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        stmt.bindLong(3, value.getSize());
        if (value.getMd5() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMd5());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFilePath());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFileName());
        }
        stmt.bindLong(7, value.getRetryTimes());
        if (value.getRid() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getRid());
        }
        stmt.bindLong(9, value.getNetworkOn());
        stmt.bindLong(10, value.getNetLimit());
        // Booleans are stored as INTEGER 1 for true and 0 for false.
        final int _tmp = value.getInterrupt() ? 1 : 0;
        stmt.bindLong(11, _tmp);
        stmt.bindLong(12, value.getPriority());
        stmt.bindLong(13, value.getTaskType());
        stmt.bindLong(14, value.getSourceType());
        stmt.bindLong(15, value.getCallbackOn());
        if (value.getTag() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getTag());
        }
        final int _tmp_1 = value.getRejectedWhenFileExists() ? 1 : 0;
        stmt.bindLong(17, _tmp_1);
        stmt.bindLong(18, value.getFlag());
        if (value.getHeaders() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getHeaders());
        }
        if (value.getSourceFileSuffix() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getSourceFileSuffix());
        }
        // _id is bound last so that it lines up with nullif(?, 0) at parameter 21.
        stmt.bindLong(21, value.getId());
      }
    };
    this.__preparedStmtOfDeleteByTaskId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from gsc_downloader_task where _task_id =?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final List<TaskSpecEntity> taskSpecEntity) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // The whole list is written under one transaction, so either every entity is stored or, on
      // an exception, none is. An empty list commits nothing.
      __insertionAdapterOfTaskSpecEntity.insert(taskSpecEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insert(final TaskSpecEntity taskSpecEntity) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      __insertionAdapterOfTaskSpecEntity.insert(taskSpecEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteByTaskId(final String taskId) {
    db.assertNotSuspendingTransaction();
    // The shared statement is acquired before binding and is released in the outer finally even if
    // the delete throws, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTaskId.acquire();
    if (taskId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, taskId);
    }
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByTaskId.release(_stmt);
    }
  }

  @Override
  public Cursor queryAll() {
    final String _sql = "select * from gsc_downloader_task";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The caller owns the returned Cursor and must close it. The query has no ORDER BY, so row
    // order is not guaranteed.
    return db.query(_statement);
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
