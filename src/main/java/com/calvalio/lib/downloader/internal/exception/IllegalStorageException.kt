package com.calvalio.lib.downloader.internal.exception

/**
 * Unlike its sibling DownloadException subclasses, this fixes the code to 606.
 */
class IllegalStorageException(message: String) : DownloadException(
    code = 606,
    message = message
) {
    override fun toString() = "IllegalStorageException($message)"
}
