@file:JvmName("SchedulerTaskKt")

package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.Result
import com.calvalio.lib.downloader.internal.exception.IllegalNetworkException
import com.calvalio.lib.downloader.internal.exception.IllegalStorageException
import okhttp3.internal.http2.StreamResetException

/**
 * Retry is always pending. A Failure is pending only when its exception's class equals one listed,
 * so subclasses and null do not count.
 */
internal fun Result<*>.isPending() =
  this is Result.Retry || (this is Result.Failure &&
          value != null &&
          arrayOf(
              IllegalNetworkException::class,
              IllegalStorageException::class,
              StreamResetException::class
          ).contains(value!!::class))
