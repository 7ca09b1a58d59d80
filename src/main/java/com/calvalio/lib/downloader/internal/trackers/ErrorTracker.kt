/*
 * Collects HTTP status codes and error codes in sets without duplicates, plus a running count of
 * downloaded bytes. The add methods return the tracker so calls can be chained, and reset clears
 * everything. The open members let ErrorTrackers merge in child trackers.
 */
package com.calvalio.lib.downloader.internal.trackers

import java.util.concurrent.CopyOnWriteArraySet

/**
 * @Description: 下载错误跟踪器
 */
open class ErrorTracker {

    /**
     * A repeated code is stored once; the getter returns a List copy, so callers cannot change the
     * set through it.
     */
    private val _httpCodes = CopyOnWriteArraySet<Int>()
    open val httpCodes: List<Int>
        get() = _httpCodes.toList()

    private val _errorCodes = CopyOnWriteArraySet<Int>()
    open val errorCodes: List<Int>
        get() = _errorCodes.toList()

    private var _downloadLength = 0L
    open val downloadLength: Long
        get() = _downloadLength

    fun addHttpCode(code: Int): ErrorTracker {
        _httpCodes.add(code)
        return this
    }

    fun addHttpCodes(codes: Collection<Int>): ErrorTracker {
        _httpCodes.addAll(codes)
        return this
    }

    fun addErrorCode(code: Int): ErrorTracker {
        _errorCodes.add(code)
        return this
    }

    fun addErrorCodes(codes: Collection<Int>): ErrorTracker {
        _errorCodes.addAll(codes)
        return this
    }

    fun addDownloadLength(length: Long) {
        _downloadLength += length
    }

    open fun reset() {
        _downloadLength = 0L
        _errorCodes.clear()
        _httpCodes.clear()
    }
}
