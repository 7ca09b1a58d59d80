/*
 * Downloads one file over OkHttp and can resume it. request() builds a GET that starts from the
 * spec's currentLength, and writeToFile streams the body into sourceFile at that same offset.
 * After each chunk it updates the spec, the error tracker and the controller's speed state, and
 * reports progress. The Range start and the seek offset both come from currentLength, so they stay
 * aligned only while currentLength equals the bytes already on disk.
 */
package com.calvalio.lib.downloader.internal.single

import com.calvalio.lib.downloader.DownloadRequest
import com.calvalio.lib.downloader.DownloadVerifier
import com.calvalio.lib.downloader.internal.core.OkDownloadTask
import com.calvalio.lib.downloader.internal.exception.CancelledException
import com.calvalio.lib.downloader.internal.exception.PausedException
import com.calvalio.lib.downloader.internal.spec.SingleSpec
import com.calvalio.lib.downloader.internal.trackers.ErrorTracker
import com.calvalio.lib.downloader.internal.util.FileKey
import com.calvalio.lib.downloader.internal.util.HttpKey
import com.calvalio.lib.downloader.internal.util.closeQuietly

import java.io.BufferedInputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException

import okhttp3.Request
import okhttp3.Response

/**
 * 基于OkHttp实现单文件下载 Task
 */
internal open class OkSingleDownloadTask(
    inputData: SingleSpec,
    request: DownloadRequest,
    errorTracker: ErrorTracker = ErrorTracker(),
    override val downloadVerifier: DownloadVerifier
) : OkDownloadTask<SingleSpec>(inputData, errorTracker, request) {

    override fun loadContentLength(code: Int, contentLength: Long) {
        inputData.applyContentLength(code, contentLength)
    }

    @Throws(PausedException::class, CancelledException::class)
    override fun writeToFile(input: InputStream, response: Response) {
        // Both are declared outside try so that finally can close whichever one was opened, since
        // either constructor may throw before the other exists.
        var bis: BufferedInputStream? = null
        var raf: RandomAccessFile? = null
        try {
            bis = BufferedInputStream(input)
            raf = RandomAccessFile(inputData.sourceFile, FileKey.WRITE_TYPE_RWD)
            val buffer = ByteArray(4096)
            var current = inputData.currentLength
            var bytesRead: Int
            var isNeedRefresh = false
            try {
                // The returned lock is not kept. If this JVM already holds a lock on the file,
                // OverlappingFileLockException is thrown and ignored, so writing goes on.
                raf.channel.tryLock()
            } catch (e: OverlappingFileLockException) {
            }
            // Writing at currentLength lines up with the Range start sent by request(), so resumed
            // bytes follow the ones already on disk.
            raf.seek(current)
            while (bis.read(buffer, 0, buffer.size).also { bytesRead = it } != -1) {
                raf.write(buffer, 0, bytesRead)
                current += bytesRead.toLong()
                // currentLength is updated only after the bytes are written, so if checkTerminated
                // throws, the spec still matches the file.
                inputData.currentLength = current
                errorTracker.addDownloadLength(bytesRead.toLong())
                mController.checkNetworkSpeedLimit(inputData.speedLimit, bytesRead)
                isNeedRefresh = mController.calculateSpeedAndIsNeedRefresh(
                    current,
                    inputData.totalSize,
                    inputData.interval
                )
                if (isNeedRefresh) {
                    onDownloadLoading?.let {
                        // The percentage uses totalSize, then contentLength, then 0. For example,
                        // 250 of 1000 bytes gives 25, and multiplying before dividing keeps the
                        // integer result from rounding down to 0.
                        val totalSize = if (inputData.totalSize > 0L) inputData.totalSize else inputData.contentLength
                        it.invoke(
                            if (totalSize <= 0L) 0 else (inputData.currentLength * 100 / totalSize).toInt(),
                            mController.speed
                        )
                    }
                }
                checkTerminated()

            }
            // 循环结束，如果没有更新进度就强行更新以下
            if (!isNeedRefresh) {
                // This also covers an empty body, where the loop never ran and no progress was
                // reported.
                onDownloadLoading?.let {
                    val totalSize = if (inputData.totalSize > 0L) inputData.totalSize else inputData.contentLength
                    it.invoke(
                        if (totalSize <= 0L) 0 else (inputData.currentLength * 100 / totalSize).toInt(),
                        mController.speed
                    )
                }
            }
        } finally {
            if (raf != null) {
                raf.closeQuietly()
            }
            if (bis != null) {
                bis.closeQuietly()
            }
        }
    }

    override fun request(): Request {
        val builder = Request.Builder().url(inputData.url)
        if (inputData.headers != null) {
            for ((key, value) in inputData.headers!!) {
                builder.addHeader(key, value)
            }
        }

        // A fresh download with currentLength 0 sends no Range header and fetches the whole body.
        if (inputData.currentLength != 0L) {
            val range: String = String.format(HttpKey.RANGE_START_PARAM, inputData.currentLength)
            builder.addHeader(HttpKey.RANGE, range)
        }
        return builder.get().build()
    }
}
