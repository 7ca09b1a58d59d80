/*
 * Forwards each network state reported by DownloadRuntime.networkMonitor to the Listener, together
 * with the state seen before it, for as long as it is registered between startTracking and
 * stopTracking.
 */
package com.calvalio.lib.downloader.internal.trackers

import com.calvalio.lib.downloader.internal.DownloadRuntime
import com.calvalio.lib.downloader.internal.Logger

class NetworkTracker(
    private val mListener: Listener
) : DownloaderTracker {

    companion object {
        private const val TAG = "NetworkTracker"
    }

    /**
     * This is -1 until the first change, so the first callback reports last as -1.
     */
    private var mLastNetState: Int = -1

    /**
     * One lambda instance is kept so that unregister receives the same reference that register
     * got.
     */
    private val mNetWorkListener: (Int) -> Unit = { current ->
        onNetworkChange(current)
    }

    private fun onNetworkChange(current: Int) {
        mListener.onNetworkChange(current, mLastNetState)
        mLastNetState = current
    }

    override fun startTracking() {
        Logger.get().debug(TAG, "startTracking")
        DownloadRuntime.networkMonitor.register(mNetWorkListener)
    }

    override fun stopTracking() {
        Logger.get().debug(TAG, "stopTracking")
        DownloadRuntime.networkMonitor.unregister(mNetWorkListener)
    }

    interface Listener {
        fun onNetworkChange(current: Int, last: Int)
    }
}
