/*
 * Declares a retry count, a retry limit and a retry callback.
 */
package com.calvalio.lib.downloader.internal.core

interface RetriedTask {
    val retryCount: Int

    val maxRetry: Int

    fun doOnRetry(action: () -> Unit)
}
