/*
 * Lazily derives a task id from the task's input data and keeps it for later reads.
 */
package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.internal.spec.taskId

/**
 * 由 url 与 Range 头计算任务 id，首次计算后缓存
 */
class IdLazy(private val task: DownloadTask<*>): Lazy<String> {
    /**
     * Null until value is first read; isInitialized reports on this.
     */
    private var cached: String? = null
    override fun isInitialized(): Boolean {
        return cached != null
    }

    override val value: String
        get() = cached ?: task.inputData.taskId.also {
            cached = it
        }
}
