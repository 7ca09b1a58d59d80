/*
 * Lets a download controller hold the OkHttp call being executed.
 */
package com.calvalio.lib.downloader.internal.core

import okhttp3.Call

internal interface OkhttpDownloadController {
    var currentCall: Call?
}
