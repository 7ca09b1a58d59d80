package com.calvalio.lib.downloader

import com.calvalio.lib.downloader.listener.DownloadListener

/**
 * Fluent builder: each setter returns a DownloadRequest for chaining, and build produces the Task.
 * networkOn takes the NET_ constants of Download.NetworkMonitor (see its isNetworkAllowed).
 * asCrossProcess switches to a CrossProcessRequest whose build returns an AsyncableTask.
 * withNewUrl only works when the request behind a Task is a DownloadRequestInternal.
 */
public interface DownloadRequest {
    /**
     * @param dir store directory.
     */
    public fun into(dir: String): DownloadRequest

    /**
     * @param fileName file name.
     */
    public fun fileName(fileName: String): DownloadRequest

    /**
     * @param retryTime retry time when net request error.
     */
    public fun retryTime(retryTime: Int): DownloadRequest

    /**
     * @param md5 md5 of file, such as "d41d8cd98f00b204e9800998ecf8427e".
     */
    public fun md5(md5: String?): DownloadRequest

    /**
     * @param totalSize total size for current file.
     */
    public fun totalSize(totalSize: Long): DownloadRequest

    /**
     * @param speedLimit limit max speed.
     */
    public fun speedLimit(speedLimit: Int): DownloadRequest

    /**
     * @param downloadVerifier callback to verify file.
     */
    public fun verifier(downloadVerifier: DownloadVerifier): DownloadRequest

    /**
     * @param continuing whether continuing last failed task.
     */
    public fun allowBreakContinuing(continuing: Boolean): DownloadRequest

    /**
     * disallow persisting this task.
     */
    public fun disallowPersistent(): DownloadRequest

    /**
     * @param intercept whether intercept this task.
     */
    public fun intercept(intercept: Boolean): DownloadRequest

    /**
     * @param priority download task priority.
     */
    public fun priority(priority: Int): DownloadRequest

    /**
     * @param dispatchers callback dispatcher.
     */
    public fun callbackOn(dispatchers: Dispatchers): DownloadRequest

    /**
     * add download notify listener.
     */
    public fun addListener(listener: DownloadListener): DownloadRequest

    /**
     * add request header.
     */
    public fun addHeader(name: String, value: String): DownloadRequest

    /**
     * @param flags allowed network flags, see [Download.NetworkMonitor].
     */
    public fun networkOn(flags: Int) : DownloadRequest

    /**
     * @return cross process request.
     */
    public fun asCrossProcess(): CrossProcessRequest

    /**
     * reject the task when there is a file with the same path.
     */
    public fun rejectedWhenFileExists(): DownloadRequest

    /**
     * @param sourceType source type of this download.
     */
    public fun sourceType(sourceType: Int): DownloadRequest

    /**
     * 设置下载文件后缀名
     */
    public fun downloadFileSuffix(suffix: String): DownloadRequest

    /**
     * build the [Task].
     */
    public fun build(): Task
}
