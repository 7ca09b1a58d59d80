/*
 * Adapts a DownloadTask to TaskWrapper, running it at once through the shared DownloadPool or
 * queueing it.
 */
package com.calvalio.lib.downloader.internal.core

import android.content.Context
import com.calvalio.lib.downloader.Result
import com.calvalio.lib.downloader.internal.TaskInternal
import com.calvalio.lib.downloader.internal.TaskWrapper
import com.calvalio.lib.downloader.internal.trackers.LifecycleTracker

/**
 *
 * 携带生命监听的任务包装
 */
internal class LifecycleTaskWrapper(
    private val context: Context,
    private val lifecycleTracker: LifecycleTracker?,
    private val task: DownloadTask<*>
): TaskWrapper {
    override val taskId: String
        get() = task.taskId

    override fun execute(): Result<Boolean> {
        return DownloadPool.INSTANCE.execute(task)
    }

    override fun enqueue() {
        task.enqueue()
        // Only enqueue registers the task id with the lifecycle tracker, and only after queueing;
        // execute skips tracking, and a null tracker skips it entirely.
        lifecycleTracker?.trackTask(context, taskId)
    }

    override val wrapped: TaskInternal
        get() = task

}
