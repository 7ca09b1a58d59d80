package com.calvalio.lib.downloader.internal.core

interface DownloadController {
    fun pause()

    val isPaused: Boolean

    /**
     * BaseDownloadTask reports isExecuted as true once this is non-null.
     */
    var currentThread: Thread?

    fun cancel()

    val isCanceled: Boolean

    /**
     * Declared to throw InterruptedException, so implementations may block the caller to throttle.
     */
    @Throws(InterruptedException::class)
    fun checkNetworkSpeedLimit(netLimit: Int, length: Int)

    val speed: Long

    /**
     * update download speed only when limits were arrived.
     * @return true - need refresh. Otherwise - false.
     */
    fun calculateSpeedAndIsNeedRefresh(
        currentLength: Long,
        totalSize: Long,
        interval: Long = INTERVAL_TIME
    ): Boolean

}

/**
 * Holds 1000, the same value as a request's default progress interval.
 */
private const val INTERVAL_TIME: Long = 1000
