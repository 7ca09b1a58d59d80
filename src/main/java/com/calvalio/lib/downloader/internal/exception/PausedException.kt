/*
 * Signals a paused task as a DownloadException with a default message.
 */
package com.calvalio.lib.downloader.internal.exception

class PausedException(message: String = "Task is paused") : DownloadException(message = message) {
    override fun toString() = "PausedException($message)"
}
