/*
 * Contract for components that DelegatingTracker switches on and off together.
 */
package com.calvalio.lib.downloader.internal.trackers

internal interface DownloaderTracker {
    fun startTracking()

    fun stopTracking()
}
