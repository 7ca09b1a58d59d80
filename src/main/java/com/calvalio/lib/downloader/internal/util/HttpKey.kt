/*
 * HTTP status codes, header names and Range value formats used to build download requests and
 * check their responses.
 */
package com.calvalio.lib.downloader.internal.util

internal object HttpKey {

    // If the server does not support ranges
    const val HTTP_SUCCESS = 200

    const val HTTP_PARTIAL = 206

    const val RANGE = "Range"

    // bytes=0-xxxx
    const val RANGE_PARAM = "bytes=%d-%d"

    // bytes=xxxx-
    const val RANGE_START_PARAM = "bytes=%s-"

    const val CONTENT_MD5 = "Content-MD5"

    const val CONTENT_LENGTH = "Content-Length"

    /**
     * 416 is Range Not Satisfiable, returned when the requested start lies beyond the resource.
     */
    const val CODE_RANGE_ERROR = 416

    // 15 seconds
    const val DEBUG_TIMEOUT_MS = 15000L

    const val SERVER_ADDRESS = "x-edge-server-addr"

    const val CODE_PAGE_NOT_FOUND = 404
}
