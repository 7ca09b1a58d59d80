/*
 * Wraps a failed connection as a DownloadException, keeping both message and cause.
 */
package com.calvalio.lib.downloader.internal.exception

class ConnectException(message: String, cause: Throwable?) : DownloadException(message = message, cause = cause) {
    override fun toString() = "ConnectException($message)"
}
