/*
 * Reports a network condition that blocks a download, with code -1.
 */
package com.calvalio.lib.downloader.internal.exception

class IllegalNetworkException(message: String) : DownloadException(message = message) {
    override fun toString() = "IllegalNetworkException($message)"
}
