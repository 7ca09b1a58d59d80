/*
 * Declares a download task that wraps another task, exposed as task.
 */
package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.internal.spec.TaskSpec

interface DownloadTaskWrapper<T: TaskSpec> : DownloadTask<T> {
    val task: DownloadTask<T>
}
