/*
 * Persists records that link a URL with an MD5 and a file path in the task_record table, through a
 * RoomDatabase passed to the constructor. insert writes or replaces one record in its own
 * transaction. queryByUrl maps the single row for a URL back into a TaskRecordEntity, queryMaxId
 * reports the highest _id, and deleteLessThenId removes every row below a given id. Because _id
 * autoincrements, a smaller _id means an earlier insert, so queryMaxId and deleteLessThenId
 * together can trim older rows.
 */
package com.calvalio.lib.downloader.internal.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskRecordDao_Impl implements TaskRecordDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<TaskRecordEntity> __insertionAdapterOfTaskRecordEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLessThenId;

  public TaskRecordDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfTaskRecordEntity = new EntityInsertionAdapter<TaskRecordEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) makes an id of 0 mean "assign a new _id". With OR REPLACE, inserting a URL
        // that is already present removes the old row and its _id and adds a new row.
        return "INSERT OR REPLACE INTO `task_record` (`_id`,`_url`,`_md5`,`_file_path`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, TaskRecordEntity value) {
        // Positions follow the createQuery column list, which puts _id first here, unlike the task
        // table.
        stmt.bindLong(1, value.getId());
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getMd5() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMd5());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFilePath());
        }
      }
    };
    // Deletes only strictly smaller ids. For example, id 100 removes rows 1 to 99 and keeps row
    // 100 and every later row.
    this.__preparedStmtOfDeleteLessThenId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from task_record where _id < ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final TaskRecordEntity recordEntity) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      __insertionAdapterOfTaskRecordEntity.insert(recordEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteLessThenId(final long id) {
    db.assertNotSuspendingTransaction();
    // The statement is released in the outer finally even when the delete throws, so the shared
    // statement stays reusable.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLessThenId.acquire();
    _stmt.bindLong(1, id);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteLessThenId.release(_stmt);
    }
  }

  @Override
  public TaskRecordEntity queryByUrl(final String url) {
    final String _sql = "select * from task_record where _url = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (url == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    db.assertNotSuspendingTransaction();
    // The query runs without cancellation support and without copying the cursor. The finally
    // below closes the cursor and returns the statement to its pool on every path.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Column indexes are looked up by name, so select * still maps correctly if the column order
      // changes. A missing column throws instead.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "_url");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "_md5");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "_file_path");
      final TaskRecordEntity _result;
      // The unique index on _url allows at most one matching row, and when no row matches the
      // result is null.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final String _tmpMd5;
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _tmpMd5 = null;
        } else {
          _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        _result = new TaskRecordEntity(_tmpId,_tmpUrl,_tmpMd5,_tmpFilePath);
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
  public long queryMaxId() {
    // An aggregate without GROUP BY yields one row, so the value is read with getLong from column
    // 0. The 0L branch applies only when the cursor has no rows.
    final String _sql = "select max(_id) from task_record";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
