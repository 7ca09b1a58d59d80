/*
 * Exposes the downloader's Room database through a ContentProvider, so other components reach it
 * only through this class's handlers. On creation it sends a boot-up broadcast once per instance.
 * query returns every task row as a cursor. call picks a private handler by method-name string,
 * and each handler rebuilds an entity from ContentValues parcelled in the extras bundle. Task
 * specs and task records both get their DAOs from DownloadDatabase.getInstance, and most failures
 * are logged and turned into null results or result codes instead of being thrown. The standard
 * insert, update, delete and getType entry points are not supported.
 */
package com.calvalio.lib.downloader.internal.db

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDiskIOException
import android.net.Uri
import android.os.Bundle
import android.system.ErrnoException
import androidx.core.net.toUri
import com.calvalio.lib.downloader.internal.DEFAULT_SUCCESS_TASK_RECORD_COUNT
import com.calvalio.lib.downloader.internal.Logger
import com.calvalio.lib.downloader.internal.TaskErrorCode
import com.calvalio.lib.downloader.internal.exception.DownloadException
import com.calvalio.lib.downloader.internal.process.ACTION_DOWNLOAD_PROCESS_BOOT_UP
import com.calvalio.lib.downloader.internal.util.checkEnoughCapacity
import java.io.IOException

internal class DownloadDatabaseProvider : ContentProvider() {

    /**
     * Guards the boot-up broadcast so it is sent at most once for this provider instance; it is
     * set even when there was no context and nothing was sent.
     */
    private var hasSendBroadcast = false

    override fun onCreate(): Boolean {
        if (!hasSendBroadcast) {
            context?.also {
                // The action is the app's package name followed by the boot-up suffix, so only
                // receivers registered for this package's action match.
                val intent = Intent("${it.packageName}$ACTION_DOWNLOAD_PROCESS_BOOT_UP")
                it.sendBroadcast(intent)
            }
            hasSendBroadcast = true
        }
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        try {
            // The uri, projection, selection and sort arguments are ignored; the result is always
            // the full task table, or null when there is no context or the DAO throws.
            return context?.let {
                DownloadDatabase.getInstance(it).downloadDao().queryAll()
            }
        } catch (e: Exception) {
            Logger.get().error(TAG, "query ex = $e")
        }
        return null
    }

    override fun getType(uri: Uri): String? {
        throw UnsupportedOperationException()
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        throw UnsupportedOperationException()
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Only the insert and query-record methods return a bundle; delete, insert-record,
        // clear-record and unknown names all return null, so callers cannot learn whether those
        // succeeded.
        return when (method) {
            METHOD_CALL_INSERT -> {
                insertEntity(extras)
            }

            METHOD_CALL_DELETE -> {
                deleteEntity(arg)
                null
            }

            METHOD_CALL_INSERT_RECORD -> {
                insertRecord(extras)
                null
            }

            METHOD_CALL_QUERY_RECORD -> {
                queryRecord(arg)
            }

            METHOD_CALL_CLEAR_RECORD -> {
                clearRecord(extras)
                null
            }

            else -> {
                null
            }
        }
    }

    private fun queryRecord(url: String?): Bundle? {
        // Returns null for a null url or a url with no record; otherwise wraps the row in
        // ContentValues under KEY_CONTENT_VALUES, using the same column keys
        // TaskRecordDaoHelper.queryByUrl reads back.
        url ?: return null
        return context?.run {
            val dao = DownloadDatabase.getInstance(this).taskRecordDao()
            val record = dao.queryByUrl(url)
            return@run if (record != null) {
                Bundle().apply {
                    putParcelable(KEY_CONTENT_VALUES, ContentValues().apply {
                        put("_id", record.id)
                        put("_url", record.url)
                        put("_md5", record.md5)
                        put("_file_path", record.filePath)
                    })
                }
            } else {
                null
            }
        }
    }

    /**
     * Result contract: a missing or invalid spec yields code -1, and success yields an empty
     * bundle. On a disk I/O error the code may be 606 or the capacity-check code. Any other
     * exception is logged and yields -1.
     */
    private fun insertEntity(extras: Bundle?): Bundle? {
        // The spec arrives as ContentValues under KEY_TASK_SPEC; each key here must match what the
        // sender wrote, or that field is read as null.
        @Suppress("DEPRECATION")
        val spec: ContentValues? = extras?.getParcelable(KEY_TASK_SPEC)
        val entity = spec?.run {
            TaskSpecEntity(
                taskId = getAsString("_task_id"),
                url = getAsString("_url"),
                size = getAsLong("_size"),
                md5 = getAsString("_md5"),
                filePath = getAsString("_file_path"),
                fileName = getAsString("_file_name"),
                retryTimes = getAsInteger("_retry_times"),
                rid = getAsString("_rid"),
                networkOn = getAsInteger("_network_on"),
                netLimit = getAsInteger("_net_limit"),
                interrupt = getAsBoolean("_interrupt"),
                priority = getAsInteger("_priority"),
                taskType = getAsInteger("_task_type"),
                sourceType = getAsInteger("_source_type"),
                callbackOn = getAsInteger("_callback_on"),
                tag = getAsString("_tag"),
                rejectedWhenFileExists = getAsBoolean("_rejected_when_file_exists"),
                flag = getAsInteger("_flag"),
                headers = getAsString("_headers"),
                sourceFileSuffix = getAsString("_source_file_suffix")
            )
        }
        return Bundle().also {
            if (entity == null || entity.isInvalid()) {
                it.putInt(KEY_RESULT_CODE, -1)
            } else {
                try {
                    // With no context nothing is inserted and the returned bundle stays empty,
                    // which the result contract treats as success.
                    context?.run {
                        val dao = DownloadDatabase.getInstance(this).downloadDao()
                        dao.insert(entity)
                    }
                } catch (e: SQLiteDiskIOException) {
                    Logger.get().error(TAG, "insertEntity ex = $e")
                    // Disk I/O failure or no space left on the device
                    val error: Throwable = e
                    // Only a message matching the disk I/O text in the first test marks the device
                    // as full; other disk I/O errors leave the result code unset unless the
                    // capacity check below sets one.
                    val outOfSpace =
                        (error is SQLiteDiskIOException && error.message?.contains("disk I/O error (code 4874)", true) == true) ||
                            (error is IOException && error.message?.contains("No space left on device", true) == true) ||
                            (error is ErrnoException && error.message?.contains("No space left on device", true) == true)
                    if (outOfSpace) {
                        it.putInt(
                            KEY_RESULT_CODE,
                            TaskErrorCode.DISK_IS_FULLY
                        )
                    }
                    // Runs after the out-of-space check, so a failed capacity check overwrites
                    // DISK_IS_FULLY with its own code.
                    checkDiskEnoughSpace(it)
                } catch (e: Throwable) {
                    Logger.get().error(TAG, "insertEntity ex = $e")
                    // Any other failure, including SQLite errors that are not disk I/O errors, is
                    // reported as -1.
                    it.putInt(KEY_RESULT_CODE, -1)
                }
            }
        }
    }

    /**
     * Missing or invalid records are skipped silently, and every exception is only logged, since
     * the caller receives null from call regardless.
     */
    private fun insertRecord(extras: Bundle?) {
        @Suppress("DEPRECATION")
        val record: ContentValues? = extras?.getParcelable(KEY_TASK_RECORD)
        val entity = record?.run {
            TaskRecordEntity(
                id = getAsLong("_id"),
                url = getAsString("_url"),
                md5 = getAsString("_md5"),
                filePath = getAsString("_file_path")
            )
        }
        if (entity != null && !entity.isInvalid()) {
            try {
                context?.run {
                    val dao = DownloadDatabase.getInstance(this).taskRecordDao()
                    dao.insert(entity)
                }
            } catch (e: SQLiteDiskIOException) {
                Logger.get().error(TAG, "insertRecord ex = $e")
            } catch (e: Throwable) {
                Logger.get().error(TAG, "insertRecord ex = $e")
            }
        }
    }

    private fun clearRecord(record: Bundle?) {
        if (record != null) {
            // The number of newest records to keep defaults to DEFAULT_SUCCESS_TASK_RECORD_COUNT
            // when the bundle lacks KEY_COUNT.
            val keyCount = record.getInt(KEY_COUNT, DEFAULT_SUCCESS_TASK_RECORD_COUNT)
            val context = this.context ?: return
            val db = DownloadDatabase.getInstance(context)
            val dao = db.taskRecordDao()
            // This lookup sits outside the try, so an exception from it reaches the caller of
            // call.
            val maxId = dao.queryMaxId()
            // When the highest id is below the count to keep, nothing is removed.
            if (keyCount > maxId) {
                return
            }
            try {
                // Keeps ids from maxId - keyCount upward: with maxId 120 and keyCount 50, ids
                // below 70 are deleted and 70 to 120 remain.
                dao.deleteLessThenId(maxId - keyCount)
            } catch (e: SQLiteDiskIOException) {
                Logger.get().error(TAG, "clearRecord ex = $e")
            } catch (e: Throwable) {
                Logger.get().error(TAG, "clearRecord ex = $e")
            }
        }
    }

    private fun checkDiskEnoughSpace(bundle: Bundle) {
        try {
            // Checks free space in the directory that holds the database file, which is where the
            // failed write went.
            val path = this.context?.getDatabasePath(DownloadDatabase.DB_NAME)?.parentFile?.path
            checkEnoughCapacity(path)
        } catch (e: DownloadException) {
            // A DownloadException carries the code to report, and it replaces any code
            // insertEntity already set.
            bundle.putInt(KEY_RESULT_CODE, e.code)
        } catch (e: Throwable) {
            Logger.get().error(TAG, "checkDiskEnoughSpace ex = $e")
        }
    }

    private fun deleteEntity(taskId: String?) {
        // The task id arrives in the string arg rather than the extras; a null id deletes nothing.
        taskId ?: return
        try {
            val context = this.context ?: return
            val db = DownloadDatabase.getInstance(context)
            val dao = db.downloadDao()
            dao.deleteByTaskId(taskId)
        } catch (e: Throwable) {
            Logger.get().error(TAG, "deleteEntity ex = $e")
        }
    }

    companion object {
        private const val TAG = "DownloadDatabaseProvider"
        private const val AUTHORITY_SUFFIX = ".okdownloader.provider"
        internal fun getUri(packageName: String) = "content://$packageName$AUTHORITY_SUFFIX".toUri()

        /**
         * These bundle keys and method names form the contract between this provider and callers
         * such as TaskRecordDaoHelper; changing one side alone breaks the exchange.
         */
        const val KEY_RESULT_CODE = "key_result_code"
        const val KEY_TASK_SPEC = "key_task_spec"
        const val KEY_TASK_RECORD = "key_task_record"
        const val KEY_CONTENT_VALUES = "key_content_values"
        const val KEY_COUNT = "key_count"

        const val METHOD_CALL_INSERT = "method_call_insert"
        const val METHOD_CALL_DELETE = "method_call_delete"
        const val METHOD_CALL_INSERT_RECORD = "method_call_insert_record"
        const val METHOD_CALL_CLEAR_RECORD = "method_call_clear_record"
        const val METHOD_CALL_QUERY_RECORD = "method_call_query_record"
    }
}
