package com.calvalio.lib.downloader.internal.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface TaskRecordDao {

    /**
     * A record whose id already exists replaces the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(recordEntity: TaskRecordEntity)

    @Query("SELECT * FROM downloadTasksRecord WHERE url = :url")
    fun queryByUrl(url: String): TaskRecordEntity?

    @Query("SELECT MAX(id) FROM downloadTasksRecord")
    fun queryMaxId():Long

    /**
     * The comparison is strict less-than, so the row with exactly this id is kept.
     */
    @Query("DELETE FROM downloadTasksRecord WHERE id < :id")
    fun deleteLessThenId(id:Long)
}
