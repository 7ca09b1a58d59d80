/*
 * Shared helpers for the downloader: collection and JSON conversions, bit-flag arithmetic, walking
 * a Context wrapper chain to an Activity, and storage checks. When a move fails, renameToTarget
 * calls checkEnoughCapacity, which reads free bytes through getAvailableFileSize. Low space
 * surfaces as IllegalStorageException; otherwise the failure becomes a rename DownloadException.
 * isDiskSpaceFully and realityCode match the same message texts, so disk-full failures from
 * SQLite, IO and errno sources are recognised alike.
 */
package com.calvalio.lib.downloader.internal.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.database.sqlite.SQLiteDiskIOException
import android.os.Build
import android.os.StatFs
import android.system.ErrnoException
import android.util.SparseArray

import androidx.collection.ArrayMap

import com.calvalio.lib.downloader.internal.Logger
import com.calvalio.lib.downloader.internal.TaskErrorCode
import com.calvalio.lib.downloader.internal.exception.DownloadException
import com.calvalio.lib.downloader.internal.exception.IllegalStorageException
import com.calvalio.lib.downloader.internal.spec.TaskSpec

import java.io.File
import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/**
 * Returns o for a null list or an out-of-range index, so listOf(a, b).orElse(5, x) gives x; a null
 * element stored at a valid index also yields o.
 */
internal fun <T> List<T>?.orElse(index: Int, o: T): T =
    this?.takeIf { index in it.indices }?.get(index) ?: o

internal fun <K, V> Map<K, V>.onEach(block: (K, V) -> Unit): Map<K, V> = apply {
    for ((k, v) in this) {
        block.invoke(k, v)
    }
}

@Throws(JSONException::class)
internal fun Map<String, String?>.toJson(): String {
    val jsonObject = JSONObject()
    // JSONObject.put with a null value removes the key, so entries with null values are absent
    // from the resulting JSON text.
    onEach { k, v -> jsonObject.put(k, v) }
    return jsonObject.toString()
}

internal fun String.toJsonObject(): JSONObject? {
    // Any parse failure yields null instead of throwing.
    return runCatching { JSONObject(this) }.getOrNull()
}

internal fun String.toMap(): Map<String, String>? {
    return try {
        val map = ArrayMap<String, String>()
        val jsonObject = JSONObject(this)
        jsonObject.keys().forEach {
            // optString stores non-string values, such as numbers or nested objects, as their text
            // form.
            map[it] = jsonObject.optString(it)
        }
        map
    } catch (e: JSONException) {
        Logger.get().error("GscDownloader", "String to Map<String,String> ex", e)
        null
    }
}

/**
 * Null arguments are dropped, so stringArrayOf(1, null, "a") gives ["1", "a"].
 */
internal fun stringArrayOf(vararg elements: Any?): Array<String> = elements.filterNotNull().map {
    it.toString()
}.toTypedArray()

internal fun <K, V> arrayMapOf(): ArrayMap<K, V> = ArrayMap()

internal fun <K, V> arrayMapOf(vararg pairs: Pair<K, V>): ArrayMap<K, V> =
    if (pairs.isNotEmpty()) {
        // The map is presized to the pair count; for duplicate keys the later pair's value wins.
        pairs.toMap(ArrayMap<K, V>(pairs.size))
    } else ArrayMap()

internal inline fun <E> SparseArray<E>.forEach(action: (value: E) -> Unit) {
    // The size is read once before the loop, and only values are visited while keys are ignored.
    val size = size()
    var index = 0
    while (index < size) {
        action(valueAt(index))
        index++
    }
}

internal inline fun <T> Array<out T>.sumOf(selector: (T) -> Long): Long {
    // Starts from 0, so an empty array sums to 0; the Long total wraps silently on overflow.
    var sum = 0L
    for (element in this) {
        sum += selector(element)
    }
    return sum
}

internal inline fun <T> List<T>.sumOf(selector: (T) -> Long): Long {
    var sum = 0L
    for (element in this) {
        sum += selector(element)
    }
    return sum
}

/**
 * 20 * 1024 * 1024 bytes, the default free-space threshold used by checkEnoughCapacity.
 */
private const val DOWNLOAD_MIN_SPACE: Long = 20971520L

/**
 * Returns true for every spec.
 */
fun TaskSpec.isSupportContentMd5(): Boolean {
    return true
}

internal fun Throwable.isDiskSpaceFully(): Boolean =
    if (this is SQLiteDiskIOException) {
        // Matching is a case-insensitive substring test on the message, and a null message counts
        // as no match.
        message?.contains("disk I/O error (code 4874)", true) == true
    } else if (this is IOException) {
        message?.contains("No space left on device", true) == true
    } else if (this is ErrnoException) {
        message?.contains("No space left on device", true) == true
    } else {
        false
    }

// Maps "disk full" failures to error code 606, otherwise keeps the given code.
internal fun Throwable.realityCode(code: Int): Int {
    return if (this is SQLiteDiskIOException) {
        if (message?.contains("disk I/O error (code 4874)", true) == true) {
            TaskErrorCode.DISK_IS_FULLY
        } else {
            code
        }
    } else if (this is IOException) {
        if (message?.contains("No space left on device", true) == true) {
            TaskErrorCode.DISK_IS_FULLY
        } else {
            code
        }
    } else if (this is ErrnoException) {
        if (message?.contains("No space left on device", true) == true) {
            TaskErrorCode.DISK_IS_FULLY
        } else {
            code
        }
    } else {
        code
    }
}

@Suppress("UNCHECKED_CAST")
internal fun <T : Activity> Context?.findTypedActivityOrNull(clazz: Class<T>): T? {
    var context = this
    while (true) {
        // A null receiver or any context that is not a ContextWrapper ends the walk with null. An
        // Activity is itself a ContextWrapper, so each level is tested before unwrapping through
        // baseContext.
        if (context !is ContextWrapper) {
            return null
        }
        if (clazz.isInstance(context)) {
            return (clazz as Class<Activity>).cast(context) as T?
        }
        context = context.baseContext
    }
}

internal fun Context?.findActivityOrNull(): Activity? =
    this?.let { it.findTypedActivityOrNull(Activity::class.java) }

internal fun Int.addFlag(flag: Int): Int = this or flag

internal fun Int.clearFlag(flag: Int): Int = this and flag.inv()

/**
 * Every bit of flag must be set: 0b0110.hasFlag(0b0011) is false because 0b0110 and 0b0011 is
 * 0b0010. A zero flag always gives true.
 */
internal fun Int.hasFlag(flag: Int): Boolean = (this and flag) == flag

internal inline fun <reified T : Activity> Context?.findTypedActivityOrNull(): T? =
    this?.let { it.findTypedActivityOrNull(T::class.java) }

// Tries a plain rename first, then falls back to copying and removing the source.
@Throws(DownloadException::class)
internal fun renameToTarget(sourceFile: File, destFile: File) {
    if (sourceFile.renameTo(destFile)) return
    runCatching {
        // Deleting an existing destination lets the second rename succeed where renameTo will not
        // replace a file.
        if (destFile.exists()) destFile.delete()
    }
    if (sourceFile.renameTo(destFile)) return
    // Copy and delete failures are swallowed. The source is deleted only after a whole copy, and a
    // failed copy or a missing destination fails below.
    val copied = runCatching {
        sourceFile.copyTo(destFile, overwrite = true)
    }.isSuccess
    runCatching {
        if (copied && sourceFile.exists()) sourceFile.delete()
    }
    if (!copied || !destFile.exists()) {
        // Throws IllegalStorageException below 20 MiB free, so the rename code is only reached
        // when space looks sufficient; a null parent gives DISK_SPACE_GET_FAILED instead.
        checkEnoughCapacity(destFile.parentFile?.path)
        throw DownloadException(TaskErrorCode.FILE_RENAME_FAIL)
    }
}

@JvmOverloads
@Throws(IllegalStorageException::class, DownloadException::class)
internal fun checkEnoughCapacity(path: String?, requireBytes: Long = DOWNLOAD_MIN_SPACE) {
    getAvailableFileSize(path).let {
        if (it < requireBytes) {
            throw IllegalStorageException("Path $path free space is: $it")
        }
    }
}

@Throws(DownloadException::class)
private fun getAvailableFileSize(path: String?): Long {
    if (path.isNullOrEmpty()) throw DownloadException(
        TaskErrorCode.DISK_SPACE_GET_FAILED, "Path is null or empty!"
    )

    return try {
        val fs = StatFs(path)
        // Before API 18 only the int-based block getters exist, so the block count is widened to
        // Long before multiplying to avoid int overflow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            fs.availableBlocks.toLong() * fs.blockSize
        } else {
            fs.availableBytes
        }
    } catch (e: Exception) {
        // Any StatFs failure, such as a nonexistent path, becomes DISK_SPACE_GET_FAILED with the
        // original exception as cause.
        throw DownloadException(TaskErrorCode.DISK_SPACE_GET_FAILED, cause = e)
    }
}
