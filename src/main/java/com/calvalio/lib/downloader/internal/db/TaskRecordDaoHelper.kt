/*
 * Gives code in the app a typed view of task records by forwarding each operation to
 * DownloadDatabaseProvider through ContentResolver.call on the package's provider uri. Each method
 * packs its arguments into the bundle keys and method names defined in the provider's companion.
 * Each call is wrapped in runCatching, so any failure, including a missing provider, is dropped
 * rather than thrown. Only queryByUrl returns data, rebuilding the entity from the ContentValues
 * the provider sends back.
 */
package com.calvalio.lib.downloader.internal.db

import android.content.ContentValues
import android.content.Context
import android.os.Bundle

internal class TaskRecordDaoHelper(private val context: Context) {

    /**
     * Asks the provider to delete records whose id is more than count below the current highest
     * id.
     */
    fun clearRecord(count: Int) {
        val bundle = Bundle().apply {
            putInt(DownloadDatabaseProvider.KEY_COUNT, count)
        }
        runCatching {
            context.contentResolver?.call(
                DownloadDatabaseProvider.getUri(context.packageName),
                DownloadDatabaseProvider.METHOD_CALL_CLEAR_RECORD,
                null,
                bundle
            )
        }
    }

    fun insertRecord(taskRecord: TaskRecordEntity) {
        val bundle = Bundle().apply {
            val values = ContentValues().apply {
                put("_id", taskRecord.id)
                put("_url", taskRecord.url)
                put("_md5", taskRecord.md5)
                put("_file_path", taskRecord.filePath)
            }
            putParcelable(DownloadDatabaseProvider.KEY_TASK_RECORD, values)
        }
        runCatching {
            context.contentResolver?.call(
                DownloadDatabaseProvider.getUri(context.packageName),
                DownloadDatabaseProvider.METHOD_CALL_INSERT_RECORD,
                null,
                bundle
            )
        }
    }

    /**
     * Returns null when no record matches, when the provider returns nothing, or when anything
     * throws.
     */
    fun queryByUrl(url: String): TaskRecordEntity? {
        return runCatching {
            context.contentResolver?.call(
                DownloadDatabaseProvider.getUri(context.packageName),
                DownloadDatabaseProvider.METHOD_CALL_QUERY_RECORD,
                url,
                null
            )?.getParcelable<ContentValues>(DownloadDatabaseProvider.KEY_CONTENT_VALUES)
                ?.run {
                    TaskRecordEntity(
                        id = this.getAsLong("_id"),
                        url = this.getAsString("_url"),
                        md5 = this.getAsString("_md5"),
                        filePath = this.getAsString("_file_path")
                    )
                }
        }.getOrNull()
    }
}
