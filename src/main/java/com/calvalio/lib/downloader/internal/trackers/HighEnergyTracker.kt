/*
 * Spots costly download behaviour and reports it through DownloadReporter as HighEnergy events:
 * too many retries, heavy mobile-data use, a task added too often, and checksum, size, copy or
 * empty-URL problems. Threshold checks and counter updates are posted to a background thread,
 * while the direct report methods send at once. Mobile-data tracking needs beginTrackMobileData
 * and then endTrackMobileData on the same instance, which share the start offset and a started
 * flag.
 */
package com.calvalio.lib.downloader.internal.trackers

import androidx.collection.ArrayMap
import com.calvalio.lib.downloader.internal.DownloadRuntime
import com.calvalio.lib.downloader.internal.reporter.DownloadReporter
import com.calvalio.lib.downloader.internal.reporter.HighEnergy
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.thread.HandlerThreads

private const val TAG = "HighEnergyTracker"
/**
 * Equal to 100 MiB; a mobile-data session that uses more bytes than this is reported.
 */
private const val HIGH_ENERGY_MOBILE_DATA_THRESHOLD = 100 * 1024 * 1024

// 高风险值，任务重试次数超过此数值
private const val HIGH_ENERGY_RETRY_COUNT = 20

/**
 * 相同URL的任务频繁添加次数
 */
private const val HIGH_ENERGY_TASK_ADDED_COUNT = 10

/**
 * Counts how often one task id was added since its last report.
 */
private data class GEventTrickModel(var addCount: Int = 0)

class HighEnergyTracker {

    /**
     * Both fields are read and written only inside runnables posted to the background thread by
     * the begin and end methods.
     */
    private var startLength = 0L
    private var trackMobileDataStarted = false

    fun trackRetry(taskSpec: TaskSpec, retryCount: Int) {
        runOnBackground {
            // Retry counts up to 20 are ignored; a count of 21 or more reports TOO_MANY_RETRIES.
            if (retryCount <= HIGH_ENERGY_RETRY_COUNT) return@runOnBackground
            DownloadReporter.get()
                .trackEvent(
                    HighEnergy.TOO_MANY_RETRIES,
                    taskSpec,
                    mapOf("retryCount" to retryCount.toString())
                )
        }
    }

    // 下载过程中的移动数据开销
    fun beginTrackMobileData(startLength: Long) {
        runOnBackground {
            // A measurement starts only if mobile data is active at call time; otherwise the start
            // offset is set to zero.
            if (!DownloadRuntime.networkMonitor.isMobileActive) {
                this.startLength = 0L
                return@runOnBackground
            }
            trackMobileDataStarted = true
            this.startLength = startLength
        }
    }

    fun endTrackMobileData(taskSpec: TaskSpec, endLength: Long) {
        runOnBackground {
            // Needs an earlier begin made while on mobile data. The flag is cleared first, so one
            // begin gives at most one report.
            if (!trackMobileDataStarted) return@runOnBackground
            trackMobileDataStarted = false
            // Example: a start of 10 MiB and an end of 150 MiB give 140 MiB, which is above the
            // 100 MiB limit, so MOBILE_DATA_CONSUMED is sent with totalBytes.
            val length = endLength - startLength
            if (length <= HIGH_ENERGY_MOBILE_DATA_THRESHOLD) return@runOnBackground
            DownloadReporter.get()
                .trackEvent(
                    HighEnergy.MOBILE_DATA_CONSUMED,
                    taskSpec,
                    mapOf("totalBytes" to length.toString())
                )
        }
    }

    companion object {
        /**
         * Shared by every instance and keyed by task id. Entries are never removed; only their
         * counts are reset.
         */
        private val sGTrickModelMap = ArrayMap<String, GEventTrickModel>()
    }

    fun trackTaskAddedFrequently(taskId: String, spec: TaskSpec) {
        runOnBackground {
            // The lookup and insert run under the class lock, while the counter increment below
            // runs outside the lock.
            val model = synchronized(HighEnergyTracker::class.java) {
                obtainGEventTrickModel(taskId)
            }

            model.addCount += 1
            // The 11th add sends a report with addCount 11. The count then goes back to zero, so
            // the next report needs 11 more adds.
            if (model.addCount > HIGH_ENERGY_TASK_ADDED_COUNT) {
                DownloadReporter.get()
                    .trackEvent(
                        HighEnergy.TASK_ADDED_FREQUENTLY,
                        spec,
                        mapOf("addCount" to model.addCount.toString())
                    )
                model.addCount = 0
            }
        }
    }

    /**
     * This method and the ones after it report on the caller's thread, without checking any
     * threshold.
     */
    fun trackEmptyTask(spec: TaskSpec) {
        DownloadReporter.get()
            .trackEvent(
                HighEnergy.TASK_URL_EMPTY,
                spec
            )
    }

    fun trackCopiedTask(spec: TaskSpec, length: Long) {
        DownloadReporter.get()
            .trackEvent(
                HighEnergy.TASK_COPIED,
                spec,
                mapOf("copiedLength" to length.toString())
            )
    }

    fun trackMd5NotMatch(spec: TaskSpec) {
        DownloadReporter.get()
            .trackEvent(
                HighEnergy.MD5_NOT_MATCHED,
                spec
            )
    }

    fun trackContentMd5NotMatch(spec: TaskSpec) {
        DownloadReporter.get()
            .trackEvent(
                HighEnergy.CONTENT_MD5_NOT_MATCHED,
                spec
            )
    }

    fun trackSizeNotMatch(spec: TaskSpec) {
        DownloadReporter.get()
            .trackEvent(
                HighEnergy.SIZE_NOT_MATCHED,
                spec
            )
    }

    /**
     * extra is passed to the reporter unchanged and may be null.
     */
    fun trackFreeDataException(
        spec: TaskSpec,
        extra: Map<String, String>? = null,
    ) {
        DownloadReporter.get()
            .trackEvent(
                HighEnergy.FREEDATA_EXCEPTION,
                spec,
                extra
            )
    }

    /**
     * Posts the work to HandlerThreads.BACKGROUND, so the track methods return before the check or
     * report runs.
     */
    private fun runOnBackground(action: () -> Unit) {
        HandlerThreads.runOn(HandlerThreads.BACKGROUND, action)
    }

    private fun obtainGEventTrickModel(taskId: String): GEventTrickModel {
        // Creates and stores a zeroed model the first time a task id is seen; the caller holds the
        // class lock.
        return sGTrickModelMap.get(taskId) ?: GEventTrickModel().also {
            sGTrickModelMap.put(taskId, it)
        }
    }
}
