/*
 * Defines the contract shared by download task specs, including their configuration, on-disk
 * files, progress counters and `Parcelable` support. `availableSize` prefers a caller-given
 * `totalSize` and otherwise uses the server's `contentLength`. `checkDestFileCompleted` decides
 * whether an existing destination file counts as finished. Top-level extensions decode bits of
 * `flag`, build a joined file path, derive a task id from the URL and Range header, and extract
 * the URL's host.
 */
package com.calvalio.lib.downloader.internal.spec

import android.os.Parcelable
import android.text.TextUtils
import com.calvalio.lib.downloader.internal.util.HttpKey
import com.calvalio.lib.downloader.internal.util.Md5Util
import java.io.File
import android.net.Uri

interface TaskSpec : Parcelable {

    val url: String
    val dir: String
    val fileName: String
    val md5: String?
    val sourceType: Int
    val rid: String
    val networkPolicy: Int
    val maxRetry: Int
    val speedLimit: Int
    /**
     * Caller-supplied expected size. When positive, it wins over `contentLength` in
     * `availableSize` and must exactly match the destination file's length in the size check.
     */
    val totalSize: Long
    val interval: Long
    var priority: Int
    val taskType: Int
    val intercept: Boolean
    val tag: String?
    val rejectedWhenFileExists: Boolean
    val callbackOn: Int
    val flag: Int
    val headers: Map<String, String>?

    val sourceFileSuffix: String
        get() = FILE_SUFFIX_TEMP
    val isBatch: Boolean

    val destFile: File
    val sourceFile: File

    var contentLength: Long
    var currentLength: Long
    var useContentMD5: Boolean?
    var contentMd5: String?
    var serverAddress: String?

    val availableSize: Long
        get() = if (totalSize > 0) totalSize else contentLength

    /**
     * Returns `(completed, reason)`, where `reason` is null on success. An existing file with
     * `rejectedWhenFileExists` counts as complete whatever its content. Otherwise a missing or
     * empty file fails first. A non-empty file is then checked by case-sensitive MD5 comparison if
     * `md5` is set, else by exact size if `totalSize` is positive. Failing both conditions gives
     * "Unconditional".
     */
    fun checkDestFileCompleted(): Pair<Boolean, String?> {
        if (destFile.exists() && rejectedWhenFileExists) {
            return Pair(true, null)
        }
        if (destFile.exists() && destFile.length() != 0L) {
            // 校验md5值
            if (!TextUtils.isEmpty(md5)) {
                val fileMd5 = Md5Util.md5(destFile)
                return if (md5.equals(fileMd5, false)) {
                    Pair(true, null)
                } else {
                    Pair(false, COMPLETED_CHECK_MD5_NOT_MATCHED)
                }
            } else if (totalSize > 0) {
                return if (destFile.length() == totalSize) {
                    Pair(true, null)
                } else {
                    Pair(false, COMPLETED_CHECK_INVALID_FILE_SIZE)
                }
            } else {
                return Pair(false, COMPLETED_CHECK_UNCONDITIONAL)
            }
        } else {
            return Pair(false, COMPLETED_CHECK_FILE_EMPTY)
        }
    }


    companion object {
        private const val COMPLETED_CHECK_MD5_NOT_MATCHED = "Md5 not matched"
        private const val COMPLETED_CHECK_FILE_EMPTY = "File not existing or length is zero"
        private const val COMPLETED_CHECK_UNCONDITIONAL = "Unconditional"
        private const val COMPLETED_CHECK_INVALID_FILE_SIZE = "Invalid file size"
    }

}

internal val TaskSpec.filePath: String
    get() = dir + File.separator + fileName

// true 表示支持多进程并发抢占下载任务
// false 表示仅同进程下载任务可复用
internal fun TaskSpec.isCrossProcess() = (flag and FLAG_CROSS_PROCESS) == FLAG_CROSS_PROCESS

// 允许断点续传
internal fun TaskSpec.isAllowBreakContinuing() = (flag and FLAG_ALLOW_BREAK_CONTINUING) == FLAG_ALLOW_BREAK_CONTINUING

// 非持久化的下载任务
internal fun TaskSpec.isDisallowPersistent() = (flag and FLAG_DISALLOW_PERSISTENT) == FLAG_DISALLOW_PERSISTENT

// 任务是中断的
internal const val FLAG_INTERRUPT = 0x1

// 文件已存在时拒绝下载
internal const val FLAG_REJECTED_WHEN_FILE_EXISTS = 0x2

/**
 * The flag bits combine by OR. For example, `flag` 0xC sets both the cross-process bit and the
 * break-continuing bit, so both predicates above return true.
 */
internal const val FLAG_CROSS_PROCESS = 0x4

internal const val FLAG_ALLOW_BREAK_CONTINUING = 0x8

internal const val FLAG_DISALLOW_PERSISTENT = 0x10

internal const val FILE_SUFFIX_TEMP = ".temp"

/**
 * The Range header value is appended to the URL before hashing, so the same URL with different
 * ranges yields different ids. A `BlockSpec` additionally gets `_` plus its index.
 */
internal val TaskSpec.taskId: String
    get() = Md5Util.md5(url + (headers?.get(HttpKey.RANGE) ?: "")).let {
        if (this is BlockSpec) "${it}_${index}" else it
    }

/**
 * Null when the URL has no authority part.
 */
internal val TaskSpec.host
    get() = Uri.parse(url).host
