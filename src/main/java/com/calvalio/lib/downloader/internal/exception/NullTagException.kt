/*
 * Reports a missing tag as a DownloadException with code -1.
 */
package com.calvalio.lib.downloader.internal.exception

class NullTagException(message: String) : DownloadException(message = message) {
    override fun toString() = "NullTagException($message)"
}
