/*
 * Extends DownloadRequest with chainable setters for the URL and the batch flag, each returning
 * the internal type.
 */
package com.calvalio.lib.downloader.internal

import com.calvalio.lib.downloader.DownloadRequest

internal interface DownloadRequestInternal : DownloadRequest {

    fun url(url: String): DownloadRequestInternal

    /**
     * 设置是否是批量任务中的下载请求
     */
    fun isBatch(isBatch: Boolean): DownloadRequestInternal
}
