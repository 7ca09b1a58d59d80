package com.calvalio.lib.downloader.internal.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import android.content.ContentValues
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import java.io.File

@Entity(tableName = "task_record")
internal data class TaskRecordEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = COLUMN_ID) val id: Long = 0L,
    @ColumnInfo(name = COLUMN_TASK_URL) var url: String,
    @ColumnInfo(name = COLUMN_TASK_MD5) var md5: String,
    @ColumnInfo(name = COLUMN_TASK_FILE_PATH) var filePath: String
) {

    /**
     * The provider skips inserting any record for which this is true.
     */
    fun isInvalid() = this.url.isEmpty() || this.filePath.isEmpty() || this.md5.isEmpty()
}

private const val COLUMN_ID = "_id"
private const val COLUMN_TASK_URL = "_url"
private const val COLUMN_TASK_MD5 = "_md5"
private const val COLUMN_TASK_FILE_PATH = "_file_path"

/**
 * A null md5 becomes an empty string, which makes the record invalid; the path joins dir and
 * fileName, e.g. /data/d and a.apk give /data/d/a.apk.
 */
internal fun TaskSpec.toTaskRecord() =
    TaskRecordEntity(url = url, md5 = md5 ?: "", filePath = dir + File.separator + fileName)

internal fun TaskRecordEntity.toContentValues() = ContentValues().apply {
    put(COLUMN_ID, id)
    put(COLUMN_TASK_URL, url)
    put(COLUMN_TASK_MD5, md5)
    put(COLUMN_TASK_FILE_PATH, filePath)
}

internal fun ContentValues.toTaskRecord() = TaskRecordEntity(
    getAsLong(COLUMN_ID),
    getAsString(COLUMN_TASK_URL),
    getAsString(COLUMN_TASK_MD5),
    getAsString(COLUMN_TASK_FILE_PATH)
)
