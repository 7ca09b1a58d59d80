package com.calvalio.lib.downloader.internal.core

import android.content.Context
import com.calvalio.lib.downloader.DownloadRequest
import com.calvalio.lib.downloader.TaskFactory
import com.calvalio.lib.downloader.annotation.TaskType
import com.calvalio.lib.downloader.internal.trackers.LifecycleTracker

/**
 *
 * 携带生命监听提供生成任务请求的工厂实现
 */
internal class LifecycleTaskFactory(private val context: Context, private val lifecycleTracker: LifecycleTracker?): TaskFactory {
    /**
     * Type values must match taskType in makeRequest: 0 is default, 1 is multi-block and 2 is
     * Okio.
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
     * Batch requests carry no context or lifecycle tracker.
     */
    override fun createBatch(): BatchDownloadRequest {
        return BatchDownloadRequest()
    }
}
