/*
 * Builds download requests bound to a Context and an optional lifecycle tracker, and rebuilds
 * requests or tasks from a stored TaskSpec. The three create methods differ only in the TaskType
 * they pass to DownloadRequestImpl. make calls makeRequest, which picks one of them by
 * spec.taskType and copies the spec's settings onto the request. make then builds the result as a
 * cross-process task when the spec asks for it.
 */
package com.calvalio.lib.downloader.internal.core

import android.content.Context
import com.calvalio.lib.downloader.AsyncableTask
import com.calvalio.lib.downloader.Dispatchers
import com.calvalio.lib.downloader.DownloadRequest
import com.calvalio.lib.downloader.TaskFactory
import com.calvalio.lib.downloader.annotation.TaskType
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.spec.isAllowBreakContinuing
import com.calvalio.lib.downloader.internal.spec.isCrossProcess
import com.calvalio.lib.downloader.internal.spec.isDisallowPersistent
import com.calvalio.lib.downloader.internal.trackers.LifecycleTracker

/**
 *
 * 携带生命监听提供生成任务请求的工厂实现
 */
internal class LifecycleTaskFactory(private val context: Context, private val lifecycleTracker: LifecycleTracker?): TaskFactory {
    /**
     * TaskType.SINGLE is the default; makeRequest also falls back to it for any task type other
     * than MULTI or OKIO.
     */
    override fun create(url: String): DownloadRequest {
        return DownloadRequestImpl(context = context,
            taskType = TaskType.SINGLE, // 默认任务
            lifecycleTracker = lifecycleTracker,
            url = url
        )
    }

    override fun createOkio(url: String): DownloadRequest {
        return DownloadRequestImpl(
            context = context,
            taskType = TaskType.OKIO, // Okio 任务
            lifecycleTracker = lifecycleTracker,
            url = url
        )
    }

    override fun createMulti(url: String): DownloadRequest {
        return DownloadRequestImpl(
            context = context,
            taskType = TaskType.MULTI, // 分块任务
            lifecycleTracker = lifecycleTracker,
            url = url
        )
    }

    /**
     * Unlike the other methods, the batch request receives neither the context nor the lifecycle
     * tracker.
     */
    override fun createBatch(): BatchDownloadRequest {
        return BatchDownloadRequest()
    }
}

fun TaskFactory.make(spec: TaskSpec): AsyncableTask {
    val request = makeRequest(spec)
    // flag 位 4：跨进程
    if (spec.isCrossProcess()) {
        // Cross-process specs go through asCrossProcess before build; all others build directly.
        return request.asCrossProcess().build()
    }
    return request.build()
}

/**
 * 反向生成 request
 */
internal fun TaskFactory.makeRequest(spec: TaskSpec): DownloadRequest {
    // Every listed setting is copied onto the chosen request; callbackOn serves as an index into
    // Dispatchers.values(), so it must be a valid ordinal or the lookup throws.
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
            allowBreakContinuing(spec.isAllowBreakContinuing())
            if (spec.rejectedWhenFileExists) {
                rejectedWhenFileExists()
            }
            // A null headers map adds nothing; otherwise each entry becomes one header.
            spec.headers?.forEach {
                addHeader(it.key, it.value)
            }
            // flag 位 0x10：不持久化
            if (spec.isDisallowPersistent()) {
                disallowPersistent()
            }
        }
    return request
}
