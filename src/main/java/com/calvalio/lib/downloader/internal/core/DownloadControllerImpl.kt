/*
 * Tracks one running download's pause and cancel state, its live OkHttp Call and worker Thread,
 * its measured speed and its speed-limit window. pause() and cancel() may be called from any
 * thread: they set an atomic flag, then abort the Call and interrupt the Thread so a blocked
 * transfer wakes up. The downloading thread is expected to register currentCall and currentThread,
 * then call calculateSpeedAndIsNeedRefresh and checkNetworkSpeedLimit as bytes arrive. The window
 * counters are plain fields, so only that one thread should call those two methods.
 */
package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.internal.Logger
import com.calvalio.lib.downloader.internal.util.NetLimitHelper

import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Call

internal class DownloadControllerImpl : DownloadController, OkhttpDownloadController {
    private val mCancel: AtomicBoolean = AtomicBoolean(false)
    private val mPause: AtomicBoolean = AtomicBoolean(false)
    @Volatile
    private var mCall: Call? = null
    @Volatile
    private var mThread: Thread? = null
    @Volatile
    private var mLastSpeed: Long = 0 //bytes/s

    private var mLastLoadLength: Int = -1
    private var mLastNetLimitTime: Long = -1
    private var mLastTime: Long = -1
    private var mLastLength: Long = -1

    override val isCanceled: Boolean get() = mCancel.get()

    override val isPaused: Boolean get() = mPause.get()

    override fun pause() {
        // The flag is set before the Call is aborted and the thread interrupted, so code woken by
        // the resulting failure already sees isPaused true.
        mPause.getAndSet(true)
        mCall?.cancel()
        tryInterruptThread()
    }

    override fun cancel() {
        mCancel.getAndSet(true)
        mCall?.cancel()
        tryInterruptThread()
    }

    override val speed: Long get() = mLastSpeed

    override var currentThread: Thread?
        get() = mThread
        set(thread) {
            mThread = thread
        }

    override var currentCall: Call?
        get() = mCall
        set(call) {
            mCall = call
        }

    /**
     * Returns true when progress should be reported: always at completion, otherwise at most once
     * per interval. For example, with interval 1000, 10,000 bytes recorded earlier and 510,000
     * bytes now, 2000 ms later, the speed is 500,000 * 1000 / 2000 = 250,000 bytes/s.
     */
    override fun calculateSpeedAndIsNeedRefresh(
        currentLength: Long,
        totalSize: Long,
        interval: Long
    ): Boolean {
        //bytes/s
        val time: Long = System.currentTimeMillis()
        val period = time - mLastTime
        // A second call in the same millisecond is skipped, which also keeps the division below
        // from dividing by zero.
        if (period == 0L) {
            return false
        }
        // Completion is reported even inside the interval, but it does not update the speed or the
        // baseline.
        if (totalSize != 0L && currentLength == totalSize) {
            return true
        }
        if (period < interval) {
            return false
        }
        mLastSpeed = if (mLastTime > 0) {
            ((currentLength - mLastLength) * 1000 / period).coerceAtLeast(0L)
        } else {
            // On the first sample mLastTime is still -1, so there is no baseline yet and the speed
            // is reported as 0.
            0
        }
        mLastTime = time
        mLastLength = currentLength
        return time > 0
    }

    @Throws(InterruptedException::class)
    override fun checkNetworkSpeedLimit(netLimit: Int, length: Int) {
        if (netLimit <= 0) {
            return
        }
        if (mLastNetLimitTime == -1L) {
            // The first call only opens the window, and the bytes from that chunk are not counted.
            mLastNetLimitTime = System.currentTimeMillis()
            return
        }
        val time = System.currentTimeMillis()
        mLastLoadLength += length
        if (time - mLastNetLimitTime < NetLimitHelper.DEFAULT_INTERVAL) {
            return
        }
        NetLimitHelper.checkSpeedLimit(netLimit, time, mLastNetLimitTime, mLastLoadLength)
        mLastLoadLength = 0
        // The time is read again here rather than reusing the value from before the check, so any
        // time spent inside the check is not counted in the next window.
        mLastNetLimitTime = System.currentTimeMillis()
    }

    private fun tryInterruptThread() {
        val thread = mThread ?: return
        Logger.get().error(TAG, "try to interrupt thread...")
        thread.interrupt()
    }

    companion object {
        private const val TAG = "DownloadControllerImpl"
    }
}
