/*
 * Runs the wrapped download task again while its result asks for a retry, up to maxRetry extra
 * attempts, with a 3 second pause, the doOnRetry callback and retry tracking before each one.
 * Other DownloadTask members delegate to the wrapped task, but enqueue submits this wrapper, so
 * the pool runs the retry loop.
 */
package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.Result
import com.calvalio.lib.downloader.VerifierException
import com.calvalio.lib.downloader.internal.Logger
import com.calvalio.lib.downloader.internal.spec.TaskSpec

internal class RetryTaskWrapper<T : TaskSpec>(override val task: DownloadTask<T>) : DownloadTaskWrapper<T>,
    RetriedTask, DownloadTask<T> by task {

  companion object {
    private const val TAG = "RetryTaskWrapper"
  }

  private var _retryCount: Int = 0

  private var doOnRetry: (() -> Unit)? = null

  override val retryCount: Int
    get() = _retryCount

  override val maxRetry: Int
    get() = inputData.maxRetry

  override val inputData: T
    get() = task.inputData

  override fun doOnRetry(action: () -> Unit) {
    doOnRetry = action
  }

  override fun enqueue() {
    DownloadPool.INSTANCE.enqueue(this)
  }

  override fun execute(): Result<Boolean> {
    var result: Result<Boolean>
    do {
      if (retryCount > 0) {
        Logger.get().info(TAG, "Download retry：$retryCount")
        // A canceled or paused task gets one more run without the pause, and that result ends the
        // loop.
        if (task.isCanceled || task.isPaused) {
          result = task.execute()
          break
        }
        trySleep()
        doOnRetry?.invoke()
        highEnergyTracker?.trackRetry(inputData, retryCount)
      }

      result = task.execute()
      // A verifier failure ends the loop at once, and the retry result is then turned into a
      // failure below.
      if (result.isRetry && result.exceptionOrNull() is VerifierException) {
        Logger.get().info(TAG, "verifier exception, not retrying anymore!")
        break
      }
    } while (result.isRetry && maxRetry > 0 && checkRetryCount())
    if (result.isRetry) {
      Logger.get().info(TAG, "Retry ended but still failed!")
      result = Result.failure(result.exceptionOrNull(),
          errorTracker.errorCodes, errorTracker.httpCodes)
    }
    return result
  }

  private fun checkRetryCount(): Boolean {
    return if (_retryCount + 1 <= maxRetry) {
      _retryCount++
      true
    } else {
      false
    }
  }

  private fun trySleep() {
    try {
      Thread.sleep(3000L)
    } catch (e: InterruptedException) {
      Logger.get().error(TAG, "trySleep ex = $e")
    }
  }
}
