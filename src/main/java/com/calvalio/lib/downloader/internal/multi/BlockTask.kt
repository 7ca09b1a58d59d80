/*
 * Downloads one byte range of a multi-block download into that block's own file, as the per-block
 * worker that MultiTask creates and queues. request() builds a GET whose Range starts at the
 * block's start plus the bytes already written, so a retried or resumed block continues where it
 * stopped. writeToFile() seeks to that same offset and appends the body in 4096-byte chunks. After
 * each chunk it updates the BlockSpec's currentLength, the error tracker's byte count and the
 * speed limit, reports progress, and checks for pause or cancel. The verifier is set to
 * UncheckedDownloadVerifier.
 */
package com.calvalio.lib.downloader.internal.multi

import com.calvalio.lib.downloader.DownloadRequest
import com.calvalio.lib.downloader.DownloadVerifier
import com.calvalio.lib.downloader.internal.core.OkDownloadTask
import com.calvalio.lib.downloader.internal.core.UncheckedDownloadVerifier
import com.calvalio.lib.downloader.internal.exception.CancelledException
import com.calvalio.lib.downloader.internal.exception.PausedException
import com.calvalio.lib.downloader.internal.spec.BlockSpec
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

internal class BlockTask(
        override val mainTaskId: String,
        inputData: BlockSpec,
        request: DownloadRequest,
        errorTracker: ErrorTracker = ErrorTracker()
) : OkDownloadTask<BlockSpec>(inputData, errorTracker, request) {
    override val downloadVerifier: DownloadVerifier = UncheckedDownloadVerifier()

    @Throws(PausedException::class, CancelledException::class)
    override fun writeToFile(input: InputStream, response: Response) {
        var bis: BufferedInputStream? = null
        var raf: RandomAccessFile? = null
        try {
            bis = BufferedInputStream(input)
            raf = RandomAccessFile(inputData.sourceFile, FileKey.WRITE_TYPE_RWD)
            val buf = ByteArray(4096)
            var len: Int
            // Starts from the bytes already written for this block, the same offset request() put
            // into its Range header, so the file position and the server position agree.
            var currentLength = inputData.currentLength
            try {
                // The lock result is not kept. If an overlapping lock is already held in this JVM,
                // tryLock throws and the catch below runs the same copy loop without a lock.
                raf.channel.tryLock()
                raf.seek(currentLength)
                while (bis.read(buf, 0, 4096).also { len = it } != -1) {
                    raf.write(buf, 0, len)
                    currentLength += len.toLong()
                    // The running total is written back into the spec after every chunk; a later
                    // request() and the parent's progress sum both read it.
                    inputData.currentLength = currentLength
                    errorTracker.addDownloadLength(len.toLong())
                    mController.checkNetworkSpeedLimit(inputData.speedLimit, len)
                    // Uses totalSize when it is positive, otherwise contentLength. For example,
                    // 2,500 of 10,000 bytes gives 25, and a size of 0 gives 0 instead of dividing
                    // by zero.
                    onDownloadLoading?.invoke((if (inputData.totalSize > 0) inputData.totalSize else inputData.contentLength).let {
                        when (it > 0) {
                            true -> (inputData.currentLength * 100 / it).toInt()
                            else -> 0
                        }
                    }, mController.speed)
                    // Checked after each chunk, so a pause or cancel ends the copy at a chunk
                    // boundary with currentLength matching the bytes on disk.
                    checkTerminated()
                }
            } catch (ex: OverlappingFileLockException) {
                raf.seek(currentLength)
                while (bis.read(buf, 0, 4096).also { len = it } != -1) {
                    raf.write(buf, 0, len)
                    currentLength += len.toLong()
                    inputData.currentLength = currentLength
                    errorTracker.addDownloadLength(len.toLong())
                    mController.checkNetworkSpeedLimit(inputData.speedLimit, len)
                    onDownloadLoading?.invoke((if (inputData.totalSize > 0) inputData.totalSize else inputData.contentLength).let {
                        when (it > 0) {
                            true -> (inputData.currentLength * 100 / it).toInt()
                            else -> 0
                        }
                    }, mController.speed)
                    checkTerminated()
                }
            }
        } finally {
            // Closed in finally, so the pause and cancel exceptions still release the file and the
            // response stream.
            raf?.closeQuietly()
            bis?.closeQuietly()
        }
    }

    override fun request(): Request {
        val builder = Request.Builder()
                .apply {
                    inputData.headers?.forEach {
                        addHeader(it.key, it.value)
                    }
                }
                .url(inputData.url)
                .get()

        // This holds the bytes already written for this block, not the server's length.
        val contentLength = inputData.currentLength
        // With end or totalSize at 0 the block has no known end, so only an open-ended range from
        // the offset is sent, and none at all when that offset is 0. For example, start 0 with
        // 4,096 bytes written asks from byte 4096.
        if (inputData.end == 0L || inputData.totalSize == 0L) {
            /**
             * Not support range. Discontinuous download
             */
            val start = contentLength + inputData.start
            if (start != 0L)
                builder.addHeader(HttpKey.RANGE, String.format(HttpKey.RANGE_START_PARAM, start))
        } else {
            // The range runs from start plus the written bytes to end. For example, start
            // 1,000,000, end 1,999,999 and 250,000 bytes written asks for 1,250,000 through
            // 1,999,999.
            builder.addHeader(HttpKey.RANGE, String.format(HttpKey.RANGE_PARAM, contentLength + inputData.start, inputData.end))
        }
        return builder.build()
    }

}
