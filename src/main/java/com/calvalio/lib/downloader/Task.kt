/*
 * Defines a task that can run both asynchronously and synchronously, plus its Info data.
 */
package com.calvalio.lib.downloader

interface Task : AsyncableTask, SyncableTask {
    data class Info(val taskId: String, val tag: String?, val url: String, val md5: String?)
}
