/*
 * Reads and writes task specs through a content provider addressed by
 * DownloadDatabaseProvider.getUri(packageName), not through Room directly. Insert packs each
 * entity field into ContentValues keyed by column name, wraps it in a Bundle and issues a provider
 * call. Delete passes the task id as the call's argument string. queryAll runs the provider's
 * query and maps each cursor row back into a TaskSpecEntity. Every method runs inside runCatching,
 * so a failure comes back as 0 or null rather than being thrown.
 */
package com.calvalio.lib.downloader.internal.db

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import com.calvalio.lib.downloader.internal.Logger

internal class DownloadDaoProxy(private val context: Context) {

    /**
     * Returns the provider's result code. It is 0 if the resolver or the returned Bundle is null,
     * if the key is absent, or if anything throws.
     */
    fun insert(taskSpecEntity: TaskSpecEntity): Int {
        return runCatching {
            val contentValues = ContentValues()
            contentValues.put("_task_id", taskSpecEntity.taskId)
            contentValues.put("_url", taskSpecEntity.url)
            contentValues.put("_size", taskSpecEntity.size)
            contentValues.put("_md5", taskSpecEntity.md5)
            contentValues.put("_file_path", taskSpecEntity.filePath)
            contentValues.put("_file_name", taskSpecEntity.fileName)
            contentValues.put("_retry_times", taskSpecEntity.retryTimes)
            contentValues.put("_network_on", taskSpecEntity.networkOn)
            contentValues.put("_net_limit", taskSpecEntity.netLimit)
            // The Boolean goes in as-is; queryAll reads this column back as an int and treats any
            // non-zero value as true.
            contentValues.put("_interrupt", taskSpecEntity.interrupt)
            contentValues.put("_priority", taskSpecEntity.priority)
            contentValues.put("_task_type", taskSpecEntity.taskType)
            contentValues.put("_source_type", taskSpecEntity.sourceType)
            contentValues.put("_tag", taskSpecEntity.tag)
            contentValues.put(
                "_rejected_when_file_exists",
                taskSpecEntity.rejectedWhenFileExists
            )
            contentValues.put("_callback_on", taskSpecEntity.callbackOn)
            contentValues.put("_flag", taskSpecEntity.flag)
            contentValues.put("_headers", taskSpecEntity.headers)
            contentValues.put("_source_file_suffix", taskSpecEntity.sourceFileSuffix)
            contentValues.put("_rid", taskSpecEntity.rid)

            val bundle = Bundle()
            // ContentValues is Parcelable, so it can travel inside the Bundle under KEY_TASK_SPEC
            // for the provider to read.
            bundle.putParcelable(DownloadDatabaseProvider.KEY_TASK_SPEC, contentValues)
            val call = context.contentResolver?.call(
                DownloadDatabaseProvider.getUri(context.packageName),
                DownloadDatabaseProvider.METHOD_CALL_INSERT,
                null,
                bundle
            )
            // A missing key defaults to 0, and the outer ?: 0 also maps exceptions and nulls to 0,
            // so a caller cannot tell a failure from a provider that answered 0.
            call?.getInt(DownloadDatabaseProvider.KEY_RESULT_CODE, 0)
        }.getOrNull() ?: 0
    }

    /**
     * Yields an empty list when the cursor is null or has no rows. It yields null only when an
     * exception escapes the per-row try, for example from query or moveToNext.
     */
    fun queryAll(): List<TaskSpecEntity>? {
        return runCatching {
            val result = mutableListOf<TaskSpecEntity>()
            Logger.get().debug("DownloadDaoProxy", "queryAll")
            // All-null projection, selection and sort ask for every column of every row. use
            // closes the cursor even if mapping throws.
            context.contentResolver.query(
                DownloadDatabaseProvider.getUri(context.packageName),
                null,
                null,
                null,
                null
            )?.use {
                // On an empty cursor moveToFirst is false, so the loop is skipped and the list
                // stays empty.
                if (it.moveToFirst()) {
                    val tempList = mutableListOf<TaskSpecEntity>()
                    // Indexes are looked up once, before the loop. getColumnIndex gives -1 for any
                    // column the provider's cursor does not supply.
                    val taskIdIndex = it.getColumnIndex("_task_id")
                    val urlIndex = it.getColumnIndex("_url")
                    val sizeIndex = it.getColumnIndex("_size")
                    val md5Index = it.getColumnIndex("_md5")
                    val filePathIndex = it.getColumnIndex("_file_path")
                    val fileNameIndex = it.getColumnIndex("_file_name")
                    val retryTimesIndex = it.getColumnIndex("_retry_times")
                    val networkOnIndex = it.getColumnIndex("_network_on")
                    val netLimitIndex = it.getColumnIndex("_net_limit")
                    val interruptIndex = it.getColumnIndex("_interrupt")
                    val priorityIndex = it.getColumnIndex("_priority")
                    val taskTypeIndex = it.getColumnIndex("_task_type")
                    val sourceTypeIndex = it.getColumnIndex("_source_type")
                    val tagIndex = it.getColumnIndex("_tag")
                    val rejectedWhenFileExistsIndex =
                        it.getColumnIndex("_rejected_when_file_exists")
                    val callbackOnIndex = it.getColumnIndex("_callback_on")
                    val flagIndex = it.getColumnIndex("_flag")
                    val headersIndex = it.getColumnIndex("_headers")
                    val sourceFileSuffixIndex = it.getColumnIndex("_source_file_suffix")
                    val ridIndex = it.getColumnIndex("_rid")
                    do {
                        // A row that cannot be mapped is skipped
                        try {
                            // Flag-like columns decode as int != 0, so a stored 1 gives true and 0
                            // gives false; all other fields are copied by type.
                            val taskSpecEntity = TaskSpecEntity(
                                taskId = it.getString(taskIdIndex),
                                url = it.getString(urlIndex),
                                size = it.getLong(sizeIndex),
                                md5 = it.getString(md5Index),
                                filePath = it.getString(filePathIndex),
                                fileName = it.getString(fileNameIndex),
                                retryTimes = it.getInt(retryTimesIndex),
                                rid = it.getString(ridIndex),
                                networkOn = it.getInt(networkOnIndex),
                                netLimit = it.getInt(netLimitIndex),
                                interrupt = it.getInt(interruptIndex) != 0,
                                priority = it.getInt(priorityIndex),
                                taskType = it.getInt(taskTypeIndex),
                                sourceType = it.getInt(sourceTypeIndex),
                                callbackOn = it.getInt(callbackOnIndex),
                                tag = it.getString(tagIndex),
                                rejectedWhenFileExists = it.getInt(rejectedWhenFileExistsIndex) != 0,
                                flag = it.getInt(flagIndex),
                                headers = it.getString(headersIndex),
                                sourceFileSuffix = it.getString(sourceFileSuffixIndex)
                            )
                            tempList.add(taskSpecEntity)
                        } catch (e: Throwable) {
                            // The failing row is dropped after its stack trace is printed, and the
                            // loop moves on to the next row.
                            e.printStackTrace()
                        }
                    } while (it.moveToNext())
                    // Rows go into result only after the whole cursor is walked. If moveToNext
                    // throws, runCatching returns null and the rows read so far are discarded.
                    result.addAll(tempList)
                }
            }
            result
        }.getOrNull()
    }

    /**
     * Sends the task id as the call's argument string with no extras. The result code follows the
     * same 0-on-failure rule as insert.
     */
    fun deleteByTaskId(taskId: String): Int {
        return runCatching {
            val call = context.contentResolver?.call(
                DownloadDatabaseProvider.getUri(context.packageName),
                DownloadDatabaseProvider.METHOD_CALL_DELETE,
                taskId,
                null
            )
            call?.getInt(DownloadDatabaseProvider.KEY_RESULT_CODE, 0)
        }.getOrNull() ?: 0
    }
}
