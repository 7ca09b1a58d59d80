/*
 * Base type for download failures, adding an integer code that defaults to -1 beside message and
 * cause; @JvmOverloads gives Java callers constructors for each leading run of these arguments.
 */
package com.calvalio.lib.downloader.internal.exception

import kotlin.LazyThreadSafetyMode.PUBLICATION

open class DownloadException @JvmOverloads constructor(
    val code: Int = -1,
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause) {
    override fun toString() = "DownloadException(code=$code, message=$message, cause=$cause)"
}

/**
 * Built on first access; with PUBLICATION, racing threads may each build one, but all of them see
 * the same published value.
 */
internal val unknownException: Throwable by lazy(PUBLICATION) { Throwable("Unknown") }
