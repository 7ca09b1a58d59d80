/*
 * Replaces the parent's chunk loop with an Okio pipeline. The response body's source is wrapped in
 * a ForwardingSource whose read hook updates currentLength, the error tracker, speed limiting and
 * progress. Okio's writeAll then drains it into a buffered sink that appends to the spec's
 * sourceFile. The InputStream argument is not used, because bytes come from response.body()
 * directly, and request building is inherited unchanged.
 */
package com.calvalio.lib.downloader.internal.single

import com.calvalio.lib.downloader.DownloadRequest
import com.calvalio.lib.downloader.DownloadVerifier
import com.calvalio.lib.downloader.internal.exception.CancelledException
import com.calvalio.lib.downloader.internal.exception.PausedException
import com.calvalio.lib.downloader.internal.spec.SingleSpec

import java.io.InputStream

import okhttp3.Response

import okio.Buffer
import okio.ForwardingSource
import okio.Okio

/**
 * 基于OkIO实现单文件下载 Task
 */
internal class OkioDownloadTask(
    inputData: SingleSpec,
    downloadVerifier: DownloadVerifier,
    request: DownloadRequest
) : OkSingleDownloadTask(
    inputData,
    request = request,
    downloadVerifier = downloadVerifier
) {

    @Throws(PausedException::class, CancelledException::class)
    override fun writeToFile(input: InputStream, response: Response) {
        // Appending writes after the file's current end, with no seek, so resuming is correct only
        // while the file length equals currentLength, which is also the Range start the parent
        // sends.
        val sink = Okio.buffer(Okio.appendingSink(inputData.sourceFile))
        val source = response.body()?.source() // get body
        var current = inputData.currentLength
        var isNeedRefresh = false
        try {
            val read = object : ForwardingSource(source) {
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = super.read(sink, byteCount)
                    // Only positive counts are recorded, and the -1 at end of stream passes
                    // through unchanged so that writeAll stops.
                    if (bytesRead > 0) {
                        current += bytesRead
                        inputData.currentLength = current
                        errorTracker.addDownloadLength(bytesRead)
                        mController.checkNetworkSpeedLimit(
                            inputData.speedLimit,
                            bytesRead.toInt()
                        )
                        isNeedRefresh = mController.calculateSpeedAndIsNeedRefresh(
                            current,
                            inputData.totalSize,
                            inputData.interval
                        )
                        if (isNeedRefresh) {
                            onDownloadLoading?.let {
                                val totalSize = if (inputData.totalSize > 0L) inputData.totalSize else inputData.contentLength
                                it.invoke(
                                    if (totalSize <= 0L) 0 else (inputData.currentLength * 100 / totalSize).toInt(),
                                    mController.speed
                                )
                            }
                        }
                        // This runs inside the read hook, so an exception it throws aborts
                        // writeAll mid-transfer, and bytes still held in the buffered sink reach
                        // the file only when close flushes them.
                        checkTerminated()
                    }
                    return bytesRead
                }
            }
            sink.writeAll(read)
            // 循环结束，如果没有更新进度就强行更新以下
            if (!isNeedRefresh) {
                onDownloadLoading?.let {
                    val totalSize = if (inputData.totalSize > 0L) inputData.totalSize else inputData.contentLength
                    it.invoke(
                        if (totalSize <= 0L) 0 else (inputData.currentLength * 100 / totalSize).toInt(),
                        mController.speed
                    )
                }
            }
        } finally {
            sink.close()
            source?.close()
        }
    }
}
