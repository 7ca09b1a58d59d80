/*
 * Defines the contract shared by download tasks and their wrappers, plus extension helpers that
 * read a task's spec. Tasks order themselves for scheduling: intercept tasks come first, then
 * higher priority. Wrappers form a chain reachable through DownloadTaskWrapper.task, which unwrap
 * walks to find a specific layer. newInstance rebuilds a fresh task from the original request, and
 * applyEvent sends listener callbacks through a Dispatchers instance.
 */
package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.Dispatchers
import com.calvalio.lib.downloader.DownloadVerifier
import com.calvalio.lib.downloader.Task
import com.calvalio.lib.downloader.internal.DownloadRuntime
import com.calvalio.lib.downloader.internal.TaskInternal
import com.calvalio.lib.downloader.internal.TaskWrapper
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.trackers.ErrorTracker
import com.calvalio.lib.downloader.internal.trackers.HighEnergyTracker

import com.calvalio.lib.downloader.listener.DownloadListener
import okhttp3.OkHttpClient

interface DownloadTask<T : TaskSpec> :
    Task,
    TaskInternal,
    Comparable<DownloadTask<*>> {

    val taskType: Int

    /**
     * Sorting in ascending order puts intercept tasks first, then higher priority. For example,
     * with this priority 5 and other priority 1, 1.compareTo(5) is -1, so this task sorts first.
     * Tasks whose intercept and priority both match compare as 0.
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
     * By default a task is its own main task. Implementations that belong to a larger task can
     * return that task's id instead.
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

    val highEnergyTracker: HighEnergyTracker?
        get() = null

    val downloadVerifier: DownloadVerifier?
        get() = null
}

/**
 *
 * 快捷扩展属性和方法集合
 */

/**
 * 逐层拆开包装，找到指定类型的任务
 */
inline fun <reified T : DownloadTask<*>> DownloadTask<*>.unwrap(): T?{
    // The receiver itself is checked first, then each inner layer, until a layer is not a
    // DownloadTaskWrapper.
    if (this is T){
        return this
    }
    var task = this
    while (task is DownloadTaskWrapper<*>){
        task = task.task
        if (task is T) return task
    }
    return null
}

/**
 * 当前网络策略是否允许下载该任务
 */
fun DownloadTask<*>.isNetworkAllow(): Boolean {
    return DownloadRuntime.networkMonitor.isNetworkAllowed(inputData.networkPolicy)
}

/**
 * 是否已经连接上网络
 */
fun DownloadTask<*>.isNetworkConnected(): Boolean {
    return DownloadRuntime.networkMonitor.isConnected
}

val DownloadTask<*>.progress: Int
    get() {
        // A declared totalSize takes precedence, and the server-reported contentLength is used
        // only when none was set.
        val totalSize = inputData.let {
            if (it.totalSize > 0) {
                it.totalSize
            } else {
                it.contentLength
            }
        }
        return if (totalSize <= 0) {
            // An unknown size yields 0 rather than a division by zero. Otherwise, for example, 250
            // of 1000 bytes gives 250 * 100 / 1000 = 25. The multiplication stays in Long before
            // the conversion to Int.
            0
        } else (inputData.currentLength * 100 / totalSize).toInt()
    }

val DownloadTask<*>.isMainTask: Boolean
    get() {
        return mainTaskId == taskId
    }

val DownloadTask<*>.isBatch: Boolean
    get() {
        return inputData.isBatch
    }

fun DownloadTask<*>.newInstance(): DownloadTask<*>? {
    // Only a main task can be rebuilt; sub-tasks return null.
    if (mainTaskId != taskId) {
        return null
    }
    // Only one TaskWrapper layer is unwrapped; any other result gives null.
    return when (val task = request.build()) {
        is DownloadTask<*> -> task
        is TaskWrapper -> task.wrapped as? DownloadTask<*>
        else -> null
    }
}

fun DownloadTask<*>.ids(): Lazy<String> = IdLazy(this)

/**
 * The callbacks always run through the dispatcher, even for a null or empty collection, in which
 * case the posted block does nothing. Listeners are iterated when the block runs, not when it is
 * posted.
 */
inline fun Collection<DownloadListener>?.applyEvent(dispatcher: Dispatchers = Dispatchers.UI, crossinline event: DownloadListener.() -> Unit) {
    dispatcher.execute {
        this?.forEach {
            event(it)
        }
    }
}
