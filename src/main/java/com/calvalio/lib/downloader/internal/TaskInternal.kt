package com.calvalio.lib.downloader.internal

import com.calvalio.lib.downloader.DownloadRequest
import com.calvalio.lib.downloader.Task

/**
 * Internal view of a task that exposes the request it was created from.
 */
interface TaskInternal : Task {

    /**
     * Return download request
     *
     * @return the same what use used to create this task
     */
    val request: DownloadRequest
}
