package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.Dispatchers
import com.calvalio.lib.downloader.internal.DownloadRuntime
import com.calvalio.lib.downloader.internal.TaskWrapper
import com.calvalio.lib.downloader.listener.DownloadListener

/**
 *
 * 快捷扩展属性和方法集合
 */

/**
 * 逐层拆开包装，找到指定类型的任务
 */
inline fun <reified T : DownloadTask<*>> DownloadTask<*>.unwrap(): T?{
    // A task that already has the requested type is returned as is, before any wrapper is
    // unwrapped.
    if (this is T){
        return this
    }
    var task = this
    // Walks the wrapper chain inward and returns null when no layer has type T.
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
        // Uses totalSize when it is positive and falls back to contentLength otherwise.
        val totalSize = inputData.let {
            if (it.totalSize > 0) {
                it.totalSize
            } else {
                it.contentLength
            }
        }
        return if (totalSize <= 0) {
            // Example: 250 of 1000 bytes gives 25. Returns 0 when neither size is known.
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
    // Only a main task can be rebuilt. A subtask gets null.
    if (mainTaskId != taskId) {
        return null
    }
    return when (val task = request.build()) {
        is DownloadTask<*> -> task
        is TaskWrapper -> task.wrapped as? DownloadTask<*>
        else -> null
    }
}

fun DownloadTask<*>.ids(): Lazy<String> = IdLazy(this)

inline fun Collection<DownloadListener>?.applyEvent(dispatcher: Dispatchers = Dispatchers.UI, crossinline event: DownloadListener.() -> Unit) {
    // The null check runs on the dispatcher, so a null collection does nothing.
    dispatcher.execute {
        this?.forEach {
            event(it)
        }
    }
}
