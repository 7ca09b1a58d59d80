package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.AsyncableTask
import com.calvalio.lib.downloader.Dispatchers
import com.calvalio.lib.downloader.DownloadRequest
import com.calvalio.lib.downloader.TaskFactory
import com.calvalio.lib.downloader.annotation.TaskType
import com.calvalio.lib.downloader.internal.spec.FLAG_ALLOW_BREAK_CONTINUING
import com.calvalio.lib.downloader.internal.spec.FLAG_CROSS_PROCESS
import com.calvalio.lib.downloader.internal.spec.FLAG_DISALLOW_PERSISTENT
import com.calvalio.lib.downloader.internal.spec.TaskSpec

/**
 * Rebuilds a task from a stored spec. Flag bit 4 marks it as cross-process.
 */
fun TaskFactory.make(spec: TaskSpec): AsyncableTask {
    val request = makeRequest(spec)
    // flag 位 4：跨进程
    if ((spec.flag and FLAG_CROSS_PROCESS) == FLAG_CROSS_PROCESS) {
        return request.asCrossProcess().build()
    }
    return request.build()
}

/**
 * 反向生成 request
 */
internal fun TaskFactory.makeRequest(spec: TaskSpec): DownloadRequest {
    // Any taskType other than 1 or 2 falls back to the default task.
    val request = when (spec.taskType) {
        TaskType.MULTI -> createMulti(spec.url)
        TaskType.OKIO -> {
            createOkio(spec.url)
        }
        else -> {
            create(spec.url)
        }
    }.into(spec.dir).fileName(spec.fileName)
        .networkOn(spec.networkPolicy)
        .priority(spec.priority)
        .md5(spec.md5)
        .retryTime(spec.maxRetry)
        .speedLimit(spec.speedLimit)
        .totalSize(spec.totalSize)
        .sourceType(spec.sourceType)
        .intercept(spec.intercept)
        .callbackOn(Dispatchers.values()[spec.callbackOn])
        .downloadFileSuffix(spec.sourceFileSuffix)
        .apply {
            // flag 位 8：允许断点续传
            allowBreakContinuing((spec.flag and FLAG_ALLOW_BREAK_CONTINUING) == FLAG_ALLOW_BREAK_CONTINUING)
            if (spec.rejectedWhenFileExists) {
                rejectedWhenFileExists()
            }
            // Null headers means no headers are added.
            spec.headers?.forEach {
                addHeader(it.key, it.value)
            }
            // flag 位 0x10：不持久化
            if ((spec.flag and FLAG_DISALLOW_PERSISTENT) == FLAG_DISALLOW_PERSISTENT) {
                disallowPersistent()
            }
        }
    return request
}
