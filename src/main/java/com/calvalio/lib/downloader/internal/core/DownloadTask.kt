package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.DownloadVerifier
import com.calvalio.lib.downloader.Task
import com.calvalio.lib.downloader.internal.TaskInternal
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.trackers.ErrorTracker
import com.calvalio.lib.downloader.internal.trackers.HighEnergyTracker

import okhttp3.OkHttpClient

interface DownloadTask<T : TaskSpec> :
    Task,
    TaskInternal,
    Comparable<DownloadTask<*>> {

    val taskType: Int

    /**
     * Intercepting tasks sort first. After that, higher priority sorts first, because the
     * comparison is reversed: priority 8 comes before 5, and equal values return 0.
     */
    override fun compareTo(other: DownloadTask<*>): Int {
        return when {
            intercept && !other.intercept -> -1
            !intercept && other.intercept -> 1
            else -> {
                other.inputData.priority.compareTo(inputData.priority)
            }
        }
    }

    val inputData: T

    /**
     * This defaults to the task's own id.
     */
    val mainTaskId: String get() = taskId

    val intercept: Boolean
        get() = inputData.intercept

    fun provideOkHttpClient(okhttpClient: OkHttpClient?)

    fun urlTransformer(transformer: ((raw: String) -> String)?)

    fun doOnChecking(action: () -> Unit)

    fun doOnDownloading(action: (pg: Int, speed: Long) -> Unit)

    fun cancel()

    fun pause()

    fun interrupt()

    val isCanceled: Boolean

    val isPaused: Boolean

    val isInterrupted: Boolean

    val isExecuted: Boolean

    val errorTracker: ErrorTracker

    /**
     * These default to null, and implementations override them to supply one.
     */
    val highEnergyTracker: HighEnergyTracker?
        get() = null

    val downloadVerifier: DownloadVerifier?
        get() = null
}
