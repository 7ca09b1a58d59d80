/*
 * Converts download task records between three forms: the TaskSpec request, the TaskSpecEntity
 * database record, and SQLite rows or ContentValues. On the write path, TaskSpec.mapTo builds an
 * entity and turns the header map into a JSON string, then toContentValues turns that entity into
 * column values. On the read path, toTaskSpecEntities or toTaskEntity rebuild entities from those
 * columns, and toSpec turns an entity into a SingleSpec, parsing the headers back into a map.
 * Every step uses the same private column-name constants, so a name changed in one place changes
 * it for all of them.
 */
package com.calvalio.lib.downloader.internal.db

import android.content.ContentValues
import android.database.Cursor
import androidx.collection.ArrayMap
import com.calvalio.lib.downloader.internal.Logger
import com.calvalio.lib.downloader.internal.spec.FILE_SUFFIX_TEMP
import com.calvalio.lib.downloader.internal.spec.SingleSpec
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import org.json.JSONException
import org.json.JSONObject

/**
 * Writes one key per column, using the same constants the two readers below look up. That shared
 * set of names is what lets an entity survive a round trip through the database.
 */
fun TaskSpecEntity.toContentValues(): ContentValues {
    return ContentValues().apply {
        put(COLUMN_TASK_ID, taskId)
        put(COLUMN_TASK_URL, url)
        put(COLUMN_TASK_SIZE, size)
        put(COLUMN_TASK_MD5, md5)
        put(COLUMN_TASK_FILE_PATH, filePath)
        put(COLUMN_TASK_FILE_NAME, fileName)
        put(COLUMN_TASK_RETRY_TIMES, retryTimes)
        put(COLUMN_TASK_NETWORK_ON, networkOn)
        put(COLUMN_TASK_NET_LIMIT, netLimit)
        put(COLUMN_TASK_INTERRUPT, interrupt)
        put(COLUMN_TASK_PRIORITY, priority)
        put(COLUMN_TASK_TYPE, taskType)
        put(COLUMN_TASK_SOURCE_TYPE, sourceType)
        put(COLUMN_TASK_TAG, tag)
        put(COLUMN_TASK_REJECTED_WHEN_FILE_EXISTS, rejectedWhenFileExists)
        put(COLUMN_TASK_CALLBACK_ON, callbackOn)
        put(COLUMN_TASK_FLAG, flag)
        put(COLUMN_TASK_HEADERS, headers)
        put(COLUMN_SOURCE_FILE_SUFFIX, sourceFileSuffix)
        put(COLUMN_RID, rid)
    }
}

/**
 * Reads each column back with the typed getAs getters. A getter returns null when its key is
 * absent or its value can't be converted, and that null is passed straight to the entity.
 */
fun ContentValues.toTaskEntity(): TaskSpecEntity {
    return TaskSpecEntity(
        taskId = getAsString(COLUMN_TASK_ID),
        url = getAsString(COLUMN_TASK_URL),
        size = getAsLong(COLUMN_TASK_SIZE),
        md5 = getAsString(COLUMN_TASK_MD5),
        filePath = getAsString(COLUMN_TASK_FILE_PATH),
        fileName = getAsString(COLUMN_TASK_FILE_NAME),
        retryTimes = getAsInteger(COLUMN_TASK_RETRY_TIMES),
        networkOn = getAsInteger(COLUMN_TASK_NETWORK_ON),
        netLimit = getAsInteger(COLUMN_TASK_NET_LIMIT),
        interrupt = getAsBoolean(COLUMN_TASK_INTERRUPT),
        priority = getAsInteger(COLUMN_TASK_PRIORITY),
        taskType = getAsInteger(COLUMN_TASK_TYPE),
        sourceType = getAsInteger(COLUMN_TASK_SOURCE_TYPE),
        tag = getAsString(COLUMN_TASK_TAG),
        rejectedWhenFileExists = getAsBoolean(COLUMN_TASK_REJECTED_WHEN_FILE_EXISTS),
        callbackOn = getAsInteger(COLUMN_TASK_CALLBACK_ON),
        flag = getAsInteger(COLUMN_TASK_FLAG),
        headers = getAsString(COLUMN_TASK_HEADERS),
        sourceFileSuffix = getAsString(COLUMN_SOURCE_FILE_SUFFIX),
        rid = getAsString(COLUMN_RID),
    )
}

/**
 * 数据库反推的任务
 */
fun Cursor.toTaskSpecEntities(): List<TaskSpecEntity>? {
    // A cursor with no rows gives null, not an empty list, so callers must handle null. The cursor
    // is not closed here, so it stays with the caller.
    if (!moveToFirst()) {
        return null
    }
    val list = mutableListOf<TaskSpecEntity>()
    // Column positions are looked up once, before the loop, and reused for every row.
    val taskIdIndex = getColumnIndex(COLUMN_TASK_ID)
    val urlIndex = getColumnIndex(COLUMN_TASK_URL)
    val sizeIndex = getColumnIndex(COLUMN_TASK_SIZE)
    val md5Index = getColumnIndex(COLUMN_TASK_MD5)
    val filePathIndex = getColumnIndex(COLUMN_TASK_FILE_PATH)
    val fileNameIndex = getColumnIndex(COLUMN_TASK_FILE_NAME)
    val retryTimesIndex = getColumnIndex(COLUMN_TASK_RETRY_TIMES)
    val networkOnIndex = getColumnIndex(COLUMN_TASK_NETWORK_ON)
    val netLimitIndex = getColumnIndex(COLUMN_TASK_NET_LIMIT)
    val interruptIndex = getColumnIndex(COLUMN_TASK_INTERRUPT)
    val priorityIndex = getColumnIndex(COLUMN_TASK_PRIORITY)
    val taskTypeIndex = getColumnIndex(COLUMN_TASK_TYPE)
    val sourceTypeIndex = getColumnIndex(COLUMN_TASK_SOURCE_TYPE)
    val tagIndex = getColumnIndex(COLUMN_TASK_TAG)
    val rejectedWhenFileExistsIndex = getColumnIndex(COLUMN_TASK_REJECTED_WHEN_FILE_EXISTS)
    val callbackOnIndex = getColumnIndex(COLUMN_TASK_CALLBACK_ON)
    val flagIndex = getColumnIndex(COLUMN_TASK_FLAG)
    val headersIndex = getColumnIndex(COLUMN_TASK_HEADERS)
    val sourceFileSuffixIndex = getColumnIndex(COLUMN_SOURCE_FILE_SUFFIX)
    val ridIndex = getColumnIndex(COLUMN_RID)

    do {
        try {

            // The arguments are positional, so their order must match the TaskSpecEntity
            // constructor exactly. This order differs from the named mapping elsewhere: rid comes
            // right after retryTimes, and callbackOn comes before tag. Boolean columns are stored
            // as integers, and any non-zero value reads as true.
            val entry =
                TaskSpecEntity(
                    getString(taskIdIndex),
                    getString(urlIndex),
                    getLong(sizeIndex),
                    getString(md5Index),
                    getString(filePathIndex),
                    getString(fileNameIndex),
                    getInt(retryTimesIndex),
                    getString(ridIndex),
                    getInt(networkOnIndex),
                    getInt(netLimitIndex),
                    getInt(interruptIndex) != 0,
                    getInt(priorityIndex),
                    getInt(taskTypeIndex),
                    getInt(sourceTypeIndex),
                    getInt(callbackOnIndex),
                    getString(tagIndex),
                    getInt(rejectedWhenFileExistsIndex) != 0,
                    getInt(flagIndex),
                    getString(headersIndex),
                    getString(sourceFileSuffixIndex),
                )
            list.add(entry)
        } catch (ex: Throwable) {
            // A row that throws while being converted is printed and skipped. The result can
            // therefore hold fewer entries than the cursor has rows, or even be an empty list.
            ex.printStackTrace()
        }
    } while (moveToNext())
    return list
}

/**
 * Renames entity fields to spec fields, for example filePath to dir, networkOn to networkPolicy,
 * retryTimes to maxRetry and interrupt to intercept.
 */
internal fun TaskSpecEntity.toSpec(): SingleSpec {
    return SingleSpec(
        url = url,
        dir = filePath,
        fileName = fileName,
        md5 = md5,
        sourceType = sourceType,
        rid = rid,
        networkPolicy = networkOn,
        maxRetry = retryTimes,
        speedLimit = netLimit,
        totalSize = size,
        priority = priority,
        taskType = taskType,
        intercept = interrupt,
        tag = tag,
        rejectedWhenFileExists = rejectedWhenFileExists,
        callbackOn = callbackOn,
        flag = flag,
        headers = headers?.let {
            // The header JSON is parsed into an ArrayMap. optString turns non-string JSON values
            // into their string form, so the map always holds strings. If headers is null, the
            // parse is skipped and the spec gets null.
            try {
                val stringHash = ArrayMap<String, String>()
                val jsonObject = JSONObject(it)
                val iterator = jsonObject.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()

                    stringHash[key] = jsonObject.optString(key)
                }
                stringHash
            } catch (ex: JSONException) {
                // If the header JSON is malformed, the error is logged and headers become null,
                // but the rest of the spec is still built.
                Logger.get().error("GscDownloader", "String to Map<String,String> ex", ex)
                null
            }
        },
        sourceFileSuffix = sourceFileSuffix ?: FILE_SUFFIX_TEMP
    )
}

/**
 * 将Request请求映射为一条数据库记录
 */
fun TaskSpec.mapTo(taskId: String): TaskSpecEntity {
    // The record's taskId comes from the parameter. Every other field is copied from the request
    // under its column-side name.
    return TaskSpecEntity(
        url = url,
        md5 = md5,
        sourceType = sourceType,
        rid = rid,
        taskId = taskId,
        size = totalSize,
        fileName = fileName,
        filePath = dir,
        retryTimes = maxRetry,
        netLimit = speedLimit,
        networkOn = networkPolicy,
        interrupt = intercept,
        priority = priority,
        taskType = taskType,
        tag = tag,
        rejectedWhenFileExists = rejectedWhenFileExists,
        callbackOn = callbackOn,
        flag = flag,
        headers = headers?.let {
            // The map is written as one flat JSON object. For example, mapOf("Range" to
            // "bytes=0-") becomes {"Range":"bytes=0-"}, which toSpec parses back into the same
            // single entry. An empty map becomes {} and reads back as an empty map, not as null.
            val jsonObject = JSONObject()

            for ((key, value) in it) {
                jsonObject.put(key, value)
            }
            jsonObject.toString()
        },
        sourceFileSuffix = sourceFileSuffix,
    )
}

/**
 * These strings are the actual SQLite column names. Renaming one stops the readers from finding
 * data stored under the old name.
 */
private const val COLUMN_TASK_ID = "_task_id"
private const val COLUMN_TASK_URL = "_url"
private const val COLUMN_TASK_FILE_PATH = "_file_path"
private const val COLUMN_TASK_FILE_NAME = "_file_name"
private const val COLUMN_TASK_MD5 = "_md5"
private const val COLUMN_RID = "_rid"
private const val COLUMN_TASK_NETWORK_ON = "_network_on"
private const val COLUMN_TASK_NET_LIMIT = "_net_limit"
private const val COLUMN_TASK_INTERRUPT = "_interrupt"
private const val COLUMN_TASK_SOURCE_TYPE = "_source_type"
private const val COLUMN_TASK_RETRY_TIMES = "_retry_times"
private const val COLUMN_TASK_SIZE = "_size"
private const val COLUMN_TASK_PRIORITY = "_priority"
private const val COLUMN_TASK_TYPE = "_task_type"
private const val COLUMN_TASK_TAG = "_tag"
private const val COLUMN_TASK_REJECTED_WHEN_FILE_EXISTS = "_rejected_when_file_exists"
private const val COLUMN_TASK_CALLBACK_ON = "_callback_on"
private const val COLUMN_TASK_FLAG = "_flag"
private const val COLUMN_TASK_HEADERS = "_headers"
private const val COLUMN_SOURCE_FILE_SUFFIX = "_source_file_suffix"
