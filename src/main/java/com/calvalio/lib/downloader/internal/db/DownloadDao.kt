/*
 * Room data-access interface for the gsc_downloader_task table, offering single and batch inserts,
 * deletion by task id, and a raw Cursor over every row.
 */
package com.calvalio.lib.downloader.internal.db

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
internal interface DownloadDao {

    @Insert
    fun insert(taskSpecEntity: TaskSpecEntity)

    @Insert
    fun insert(taskSpecEntity: List<TaskSpecEntity>)

    @Query("delete from gsc_downloader_task where _task_id=:taskId")
    fun deleteByTaskId(taskId: String)

    @Query("select * from gsc_downloader_task")
    fun queryAll(): Cursor?
}
