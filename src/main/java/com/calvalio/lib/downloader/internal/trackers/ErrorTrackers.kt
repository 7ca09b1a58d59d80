/*
 * Merges child ErrorTrackers into one view. Code lists combine this object's own entries with each
 * child's, and reset clears both this object and every child.
 */
package com.calvalio.lib.downloader.internal.trackers

import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArraySet

internal class ErrorTrackers : ErrorTracker() {

    private val errorTrackers = CopyOnWriteArraySet<ErrorTracker>()

    fun addTracker(errorTracker: ErrorTracker) {
        errorTrackers.add(errorTracker)
    }

    override val downloadLength: Long
        get() {
            // Sums only the children's lengths; bytes added through this object's own
            // addDownloadLength are not counted here.
            var length = 0L
            errorTrackers.forEach {
                length += it.downloadLength
            }
            return length
        }

    override val errorCodes: List<Int>
        get() {
            // This object's own codes come first, then each child's. The lists are joined, so a
            // code held by two trackers appears twice.
            val codes = ArrayList(super.errorCodes)
            errorTrackers.forEach {
                codes.addAll(it.errorCodes)
            }
            return codes
        }

    override val httpCodes: List<Int>
        get() {
            val codes = ArrayList(super.httpCodes)
            errorTrackers.forEach {
                codes.addAll(it.httpCodes)
            }
            return codes
        }

    override fun reset() {
        super.reset()
        errorTrackers.forEach {
            it.reset()
        }
    }
}
