/*
 * Signals a cancelled task as a DownloadException with code -1 and a default message.
 */
package com.calvalio.lib.downloader.internal.exception

class CancelledException(message: String = "Task is cancelled") : DownloadException(message = message) {
    override fun toString() = "CancelException($message)"
}
