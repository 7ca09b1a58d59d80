/*
 * Defines how download outcomes and unusual events are reported, with no-op defaults for both
 * hooks, and hands out one shared ReleaseReporter through get().
 */
package com.calvalio.lib.downloader.internal.reporter

import com.calvalio.lib.downloader.internal.LoggerOwner
import com.calvalio.lib.downloader.internal.spec.TaskSpec

/**
 * @describe：下載資料上報
 *
 */
interface DownloadReporter : LoggerOwner {

    /**
     * Both hooks do nothing by default, so an implementation overrides only what it reports;
     * ReleaseReporter calls these super versions before building its own maps.
     */
    fun trackResult(spec: TaskSpec, result: Result) {
    }

    fun trackEvent(event: HighEnergy, spec: TaskSpec, extra: Map<String, String>? = null) {
    }

    /**
     * @param success 是否下载成功
     * @param downloadTime 下载总耗时(ms)
     * @param retryCount 重试此处, use in 超过20此重试上报
     */
    data class Result internal constructor(
        internal val success: Boolean,
        internal val downloadTime: Long,
        internal val retryCount: Int = 0,
        internal val acceptMsg: String? = null,
        internal val downloadSize: Long? = null,
        internal val errorCodes: Collection<Int>? = null,
        internal val httpCodes: Collection<Int>? = null,
        internal val throwable: Throwable? = null
    )

    companion object {
        /**
         * Built once with the companion, so every get() call returns this same instance.
         */
        private val reporter: DownloadReporter = ReleaseReporter()

        @JvmName("get")
        fun get(): DownloadReporter = reporter
    }

    override val logTag: String get() = "DownloadReporter"
}
