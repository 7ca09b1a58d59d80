package com.calvalio.lib.downloader.internal.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "downloadTasksRecord")
internal data class TaskRecordEntity(
    @PrimaryKey val id: Long = 0L,
    var url: String,
    var md5: String,
    var filePath: String
) {

    /**
     * An empty url, md5 or filePath makes the record invalid, and the provider then skips the
     * insert.
     */
    fun isInvalid() = this.url.isEmpty() || this.filePath.isEmpty() || this.md5.isEmpty()
}
