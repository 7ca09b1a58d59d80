/*
 * Runs a download task as a Callable between overridable before and after hooks, then reports it
 * to the download pool as pending or finished. Results that ask for a retry, or that fail with a
 * network, storage or stream reset exception, count as pending.
 */
package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.Result
import com.calvalio.lib.downloader.internal.exception.IllegalNetworkException
import com.calvalio.lib.downloader.internal.exception.IllegalStorageException
import java.util.concurrent.Callable
import okhttp3.internal.http2.StreamResetException

internal open class SchedulerTask(internal val task: DownloadTask<*>): Callable<Result<Boolean>> {

  override fun call():Result<Boolean> {
    beforeExecute()
    val result = task.execute()
    if (result.isPending()) {
      pendingTask()
    } else {
      finishTask()
    }
    afterExecute(result)
    return result
  }

  protected open fun beforeExecute() {

  }

  protected open fun afterExecute(result: Result<Boolean>) {

  }

  private fun pendingTask() {
    // A task that owns a dispatcher has the pool update run on that dispatcher instead of on the
    // calling thread.
    if (task is DispatcherOwner) {
      task.dispatcher.execute {
        DownloadPool.INSTANCE.pendingTask(task)
      }
    } else {
      DownloadPool.INSTANCE.pendingTask(task)
    }
  }

  private fun finishTask() {
    if (task is DispatcherOwner) {
      task.dispatcher.execute {
        DownloadPool.INSTANCE.finishTask(task)
      }
    } else {
      DownloadPool.INSTANCE.finishTask(task)
    }
  }
}

/**
 * The exact exception class is compared, so subclasses of these three exceptions are not pending.
 */
internal fun Result<*>.isPending() =
  this is Result.Retry || (this is Result.Failure &&
          value != null &&
          arrayOf(
              IllegalNetworkException::class,
              IllegalStorageException::class,
              StreamResetException::class
          ).contains(value!!::class))
