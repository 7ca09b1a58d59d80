package com.calvalio.lib.downloader.internal.core

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Builds two thread pools with numbered thread names. The single executor keeps no core threads
 * and uses a SynchronousQueue, so each task goes straight to a thread and is rejected once
 * DEFAULT_SINGLE_COUNT * 2 threads are busy. The multi executor has DEFAULT_MULTI_COUNT threads
 * and an unbounded queue, so extra tasks wait instead of being rejected.
 */
internal class DefaultThreadPoolFactory : ThreadPoolFactory {
    /**
     * Each counter belongs to one factory instance and starts at 1, so names run #1, #2 and so on
     * per executor kind.
     */
    private val mSingleCount = AtomicInteger(1)
    private val mMultiCount = AtomicInteger(1)

    override fun createSingleExecutor(): ThreadPoolExecutor {
        return ThreadPoolExecutor(0,
                DEFAULT_SINGLE_COUNT * 2,
                10,
                TimeUnit.SECONDS,
                SynchronousQueue(),
                ThreadFactory { Thread(it, "GscDownloader_Single_Thread#${mSingleCount.getAndIncrement()}") })
    }

    override fun createMultiExecutor(): ThreadPoolExecutor {
        val threadPoolExecutor = ThreadPoolExecutor(
                DEFAULT_MULTI_COUNT,
                DEFAULT_MULTI_COUNT,
                10,
                TimeUnit.SECONDS,
                LinkedBlockingQueue(),
                ThreadFactory { Thread(it, "GscDownloader_Multi_Thread#${mMultiCount.getAndIncrement()}") })
        // Without this, the fixed core threads would never exit. With it, idle threads end after
        // 10 seconds.
        threadPoolExecutor.allowCoreThreadTimeOut(true)
        return threadPoolExecutor
    }

}
