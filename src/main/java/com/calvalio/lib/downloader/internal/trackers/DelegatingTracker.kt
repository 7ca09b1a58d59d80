/*
 * Fans start and stop calls out, in list order, to a list seeded with storage, network and
 * lifecycle trackers. The storage and network trackers share one listener. More trackers can be
 * appended with plus and found by class.
 */
package com.calvalio.lib.downloader.internal.trackers

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

internal class DelegatingTracker(appContext: Context) : DownloaderTracker {

    private val mTrackerListener = TrackerListener()

    internal val mTrackers: MutableList<DownloaderTracker> = CopyOnWriteArrayList<DownloaderTracker>().apply {
        add(StorageTracker(appContext, mTrackerListener))
        add(NetworkTracker(mTrackerListener))
        add(LifecycleTracker(appContext))
    }

    operator fun plus(tracker: DownloaderTracker) {
        mTrackers.add(tracker)
    }

    /**
     * Matches only the exact runtime class, so a subclass of T is not found; returns null when no
     * tracker matches.
     */
    internal inline fun <reified T : DownloaderTracker> get() = mTrackers.find { it.javaClass == T::class.java } as? T

    operator fun contains(tracker: DownloaderTracker) = mTrackers.contains(tracker)

    override fun startTracking() {
        mTrackers.forEach {
            it.startTracking()
        }
    }

    override fun stopTracking() {
        mTrackers.forEach {
            it.stopTracking()
        }
    }
}
