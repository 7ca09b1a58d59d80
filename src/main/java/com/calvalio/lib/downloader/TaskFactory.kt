/*
 * Builds download requests for a URL in okio, multi or plain form, or builds a batch request.
 */
package com.calvalio.lib.downloader

import com.calvalio.lib.downloader.internal.core.BatchDownloadRequest

interface TaskFactory {
    fun createOkio(url: String): DownloadRequest
    fun createMulti(url: String): DownloadRequest

    /**
     * 创建普通下载任务
     */
    fun create(url: String): DownloadRequest

    fun createBatch(): BatchDownloadRequest
}
