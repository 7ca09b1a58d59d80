package com.calvalio.lib.downloader.internal.core

import java.util.concurrent.ThreadPoolExecutor

internal interface ThreadPoolFactory {

  fun createSingleExecutor(): ThreadPoolExecutor

  fun createMultiExecutor(): ThreadPoolExecutor

  companion object {
    /**
     * Each access builds a new factory instance.
     */
    val default
      get() = DefaultThreadPoolFactory()
  }
}
