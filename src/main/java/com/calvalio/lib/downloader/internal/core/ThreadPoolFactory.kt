/*
 * Declares how single and multi thread pools are built; the companion's default returns a new
 * DefaultThreadPoolFactory on each access.
 */
package com.calvalio.lib.downloader.internal.core

import java.util.concurrent.ThreadPoolExecutor

internal interface ThreadPoolFactory {

  fun createSingleExecutor(): ThreadPoolExecutor

  fun createMultiExecutor(): ThreadPoolExecutor

  companion object {
    val default
      get() = DefaultThreadPoolFactory()
  }
}

internal val CPU_COUNT= Runtime.getRuntime().availableProcessors()

/**
 * Four threads per processor, for example 32 with 8 processors.
 */
internal val DEFAULT_SINGLE_COUNT = CPU_COUNT * 4

internal val DEFAULT_MULTI_COUNT = (CPU_COUNT).coerceAtMost(5).coerceAtLeast(5)
