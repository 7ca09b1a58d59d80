/*
 * Declares Room access to the task_record table: inserts that replace on key conflict, a lookup by
 * url, the highest id, and deletion of rows below a given id.
 */
package com.calvalio.lib.downloader.internal.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface TaskRecordDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(recordEntity: TaskRecordEntity)

    @Query("SELECT * FROM task_record WHERE _url = :url")
    fun queryByUrl(url: String): TaskRecordEntity?

    @Query("SELECT MAX(_id) FROM task_record")
    fun queryMaxId():Long

    @Query("DELETE FROM task_record WHERE _id < :id")
    fun deleteLessThenId(id:Long)
}
