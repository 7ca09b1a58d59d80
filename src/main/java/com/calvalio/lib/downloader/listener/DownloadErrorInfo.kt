/*
 * Immutable record of a failed download: the sizes reached, a main error code and HTTP code, lists
 * that default to one-element lists of those codes, and a throwable whose message toString prints.
 */
package com.calvalio.lib.downloader.listener

data class DownloadErrorInfo @JvmOverloads constructor(
    val totalSize: Long,
    val currentLength: Long,
    val errorCode: Int,
    val httpCode: Int,
    val errorCodes: List<Int> = listOf(errorCode),
    val httpCodes: List<Int> = listOf(httpCode),
    val throwable: Throwable = Throwable("unknown")
) {
    override fun toString(): String {
        return "totalSize=$totalSize; currentLength=$currentLength; errorCode=$errorCode; httpCode=$httpCode; " +
                "errorCodes=$errorCodes; httpCodes=$httpCodes; throwable=${throwable.message}"
    }
}
