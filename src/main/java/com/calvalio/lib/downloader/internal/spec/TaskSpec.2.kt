package com.calvalio.lib.downloader.internal.spec

import android.net.Uri
import com.calvalio.lib.downloader.internal.util.Md5Util
import java.io.File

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
 * Flags are single bits OR-ed into flag and tested by mask.
 */
internal const val FLAG_CROSS_PROCESS = 0x4

internal const val FLAG_ALLOW_BREAK_CONTINUING = 0x8

internal const val FLAG_DISALLOW_PERSISTENT = 0x10

internal const val FILE_SUFFIX_TEMP = ".temp"

/**
 * Id is the MD5 of url plus any Range header, so one URL with different ranges gets distinct ids;
 * a BlockSpec adds its index so blocks of one task differ.
 */
internal val TaskSpec.taskId: String
    get() = Md5Util.md5(url + (headers?.get("Range") ?: "")).let {
        if (this is BlockSpec) "${it}_${index}" else it
    }

internal val TaskSpec.host
    get() = Uri.parse(url).host
