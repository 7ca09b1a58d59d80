/*
 * Open base class whose overrides of all eight DownloadListener callbacks do nothing, so a
 * subclass overrides only the events it handles and can still be passed wherever a
 * DownloadListener is expected.
 */
package com.calvalio.lib.downloader.listener

open class SimpleDownloadListener: DownloadListener {

    override fun onStart(taskId: String) { }

    override fun onCheck(taskId: String) { }

    override fun onPause(taskId: String, totalSize: Long, loadedSize: Long) { }

    override fun onCancel(taskId: String) { }

    override fun onRetry(taskId: String, retryTimes: Int) { }

    override fun onLoading(taskId: String, speed: Long, totalSize: Long, loadedSize: Long, progress: Int) { }

    override fun onFinish(taskId: String, info: DownloadListener.DownloadInfo) { }

    override fun onError(taskId: String, errorInfo: DownloadErrorInfo) { }

}
