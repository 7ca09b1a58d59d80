/*
 * Maps tracker events onto the download pool. Storage becoming usable, or any network change other
 * than loss of connectivity, tries to resume pending tasks, and storage becoming unusable calls
 * pauseAll.
 */
package com.calvalio.lib.downloader.internal.trackers

import com.calvalio.lib.downloader.Download
import com.calvalio.lib.downloader.internal.core.DownloadPool

class TrackerListener : StorageTracker.Listener,
    NetworkTracker.Listener {

    override fun onStorageWork() {
        DownloadPool.INSTANCE.tryResumePendingTask()
    }

    override fun onStorageUnWork() {
        DownloadPool.INSTANCE.pauseAll()
    }

    override fun onNetworkChange(current: Int, last: Int) {
        // network state 3 does not resume pending tasks
        if (current == Download.NetworkMonitor.NET_NO_CONNECTIVITY) return
        DownloadPool.INSTANCE.tryResumePendingTask()
    }
}
