/*
 * Extends TaskManager with enqueueing a task and removing one by id.
 */
package com.calvalio.lib.downloader.internal.process

import com.calvalio.lib.downloader.Task
import com.calvalio.lib.downloader.TaskManager

interface ProcessTaskManager: TaskManager {
    fun enqueue(task: Task)
    fun dequeue(taskId: String)
}
