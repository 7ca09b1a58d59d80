/*
 * OkHttp helpers that add Range headers to requests and read the status and headers of responses.
 */
package com.calvalio.lib.downloader.internal.util

import okhttp3.Request
import okhttp3.Response

const val UNKNOWN_HTTP_CODE = -1

internal fun Request.Builder.range(start: Long): Request.Builder {
    // A start of 0 sends no Range header, so the server returns the whole body, normally with 200
    // rather than 206.
    if (start != 0L) {
        addHeader(HttpKey.RANGE, String.format(HttpKey.RANGE_START_PARAM, start))
    }
    return this
}

internal fun Request.Builder.range(start: Long, end: Long): Request.Builder {
    addHeader(HttpKey.RANGE, String.format(HttpKey.RANGE_PARAM, start, end))
    return this
}

internal fun Response.httpCodeSuccess(): Boolean {
    return code() == HttpKey.HTTP_PARTIAL || code() == HttpKey.HTTP_SUCCESS
}

internal fun Response.getContentMd5(): String? {
    return headers()[HttpKey.CONTENT_MD5]?.trim()
}

internal fun Response.getServerAddress(): String? {
    return headers()[HttpKey.SERVER_ADDRESS]?.trim()
}
