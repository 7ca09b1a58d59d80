/*
 * Callback contract for a download task's events, keyed by task id. Every method has an empty
 * default body, so an implementer overrides only what it needs. DownloadInfo carries the finished
 * file's directory and name.
 */
package com.calvalio.lib.downloader.listener

interface DownloadListener {

    fun onStart(taskId: String) { }

    fun onCheck(taskId: String) { }

    fun onPause(taskId: String, totalSize: Long, loadedSize: Long) { }

    fun onCancel(taskId: String) { }

    fun onRetry(taskId: String, retryTimes: Int) { }

    fun onLoading(taskId: String, speed: Long, totalSize: Long, loadedSize: Long, progress: Int) { }

    fun onFinish(taskId: String, info: DownloadInfo) { }

    fun onError(taskId: String, errorInfo: DownloadErrorInfo) { }

    data class DownloadInfo(
        val dir: String?, val filename: String?
    ) {

        /**
         * Joins with exactly one slash: "a/" + "/b" drops one slash to give "a/b", "a" + "b"
         * inserts one, and mixed cases are joined as they are; returns null if either part is
         * null.
         */
        fun getPath(): String? {
            if (dir == null || filename == null)
                return null

            return if (dir.endsWith("/") && filename.startsWith("/")) {
                dir.substring(0, dir.length - 1) + filename
            } else if (!dir.endsWith("/") && !filename.startsWith("/")) {
                "$dir/$filename"
            } else {
                dir + filename
            }
        }

        override fun toString(): String {
            return "dir=$dir; filename=$filename"
        }

    }

}
