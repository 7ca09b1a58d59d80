package com.calvalio.lib.downloader.internal.exception

open class DownloadException @JvmOverloads constructor(
    val code: Int = -1,
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause) {
    override fun toString() = "DownloadException(code=$code, message=$message, cause=$cause)"
}
