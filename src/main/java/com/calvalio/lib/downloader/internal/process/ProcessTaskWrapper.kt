/*
 * Wraps a task so that enqueue routes it by process. Inside a process whose name contains
 * ":download" the task is enqueued directly; anywhere else it is handed to the shared
 * DownloadClient. Tasks other than DownloadTask are ignored, and execute always throws
 * UnsupportedOperationException.
 */
package com.calvalio.lib.downloader.internal.process

import android.content.Context

import com.calvalio.lib.downloader.AsyncableTask
import com.calvalio.lib.downloader.GscDownloader
import com.calvalio.lib.downloader.Result
import com.calvalio.lib.downloader.internal.LoggerOwner
import com.calvalio.lib.downloader.internal.TaskInternal
import com.calvalio.lib.downloader.internal.TaskWrapper
import com.calvalio.lib.downloader.internal.core.DownloadTask
import com.calvalio.lib.base.utils.ProcessUtils2

class ProcessTaskWrapper(private val context: Context, private val task: TaskInternal) : AsyncableTask, TaskWrapper, LoggerOwner {
    override val wrapped: TaskInternal
        get() = task

    override fun enqueue() {
        if (task !is DownloadTask<*>) {
            return
        }
        // Run directly inside the download process, otherwise hand the task over to it
        val currentProc = ProcessUtils2.getProcessName(context)
        // A null process name counts as not the download process, so the task goes through the
        // client.
        if (currentProc?.contains(":download") == true) {
            logV("ProcessTaskWrapper: current is download process")
            task.enqueue()
        } else {
            val client = GscDownloader.getInstance(context).downloadClient
            client.enqueue(task)
        }
    }

    override fun execute(): Result<Boolean> {
        throw UnsupportedOperationException("Cross process task do not support execute method. ")
    }

    override val taskId: String
        get() = task.taskId
}
