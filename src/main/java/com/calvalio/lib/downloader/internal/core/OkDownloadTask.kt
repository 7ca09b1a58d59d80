/*
 * Downloads one task's resource over OkHttp into its source file, resuming from the file's current
 * length when that is allowed, then renames it to the destination file. execute checks termination
 * and network, prepares the source file, gets a response through getResponseInternal and passes
 * the body stream to download, which calls the subclass's writeToFile and then moves the file.
 * Every exception is turned into an error code in the shared errorTracker plus a failure or retry
 * Result. The running thread and each OkHttp call are recorded on mController. Subclasses supply
 * the request template and the writing, and may react to the content length.
 */
package com.calvalio.lib.downloader.internal.core

import android.database.sqlite.SQLiteDiskIOException
import android.system.ErrnoException

import com.calvalio.lib.downloader.DownloadRequest
import com.calvalio.lib.downloader.Result
import com.calvalio.lib.downloader.VerifierException
import com.calvalio.lib.downloader.internal.DownloadRuntime
import com.calvalio.lib.downloader.internal.Logger
import com.calvalio.lib.downloader.internal.TaskErrorCode
import com.calvalio.lib.downloader.internal.exception.CancelledException
import com.calvalio.lib.downloader.internal.exception.ConnectException
import com.calvalio.lib.downloader.internal.exception.DownloadException
import com.calvalio.lib.downloader.internal.exception.IllegalNetworkException
import com.calvalio.lib.downloader.internal.exception.IllegalResponseException
import com.calvalio.lib.downloader.internal.exception.IllegalStorageException
import com.calvalio.lib.downloader.internal.exception.InternalVerifierException
import com.calvalio.lib.downloader.internal.exception.PausedException
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.spec.isAllowBreakContinuing
import com.calvalio.lib.downloader.internal.trackers.ErrorTracker
import com.calvalio.lib.downloader.internal.util.HttpKey
import com.calvalio.lib.downloader.internal.util.UNKNOWN_HTTP_CODE
import com.calvalio.lib.downloader.internal.util.closeQuietly
import com.calvalio.lib.downloader.internal.util.checkEnoughCapacity
import com.calvalio.lib.downloader.internal.util.renameToTarget
import com.calvalio.lib.downloader.internal.util.deleteWhenExist

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.MalformedURLException
import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http2.StreamResetException

/**
 * Generic over the task spec; inputData supplies the URL, the files, the resume offset and the
 * network policy, and it receives response metadata.
 */
internal abstract class OkDownloadTask<T : TaskSpec>(override val inputData: T,
                                                     override val errorTracker: ErrorTracker = ErrorTracker(),
                                                     request: DownloadRequest)
    : BaseDownloadTask<T>(request) {

    companion object {
        private const val TAG = "GscDownload-OkDownloadTask"
    }

    /**
     * Template request; getResponse keeps its other settings but replaces its URL with
     * inputData.url, passed through urlTransformer when one is set.
     */
    abstract fun request(): Request

    /**
     * Called with the status code and the body's content length just before writing; OkHttp
     * reports -1 when the length is unknown. The default does nothing.
     */
    protected open fun loadContentLength(code: Int, contentLength: Long) {
    }

    /**
     * Writes the body into the source file; the inputData.currentLength it leaves behind is what
     * the mobile-data tracker receives at the end.
     */
    @Throws(PausedException::class, CancelledException::class)
    abstract fun writeToFile(input: InputStream, response: Response)

    /**
     * Ensures the source file exists and sets currentLength to its size, which becomes the resume
     * offset. For example, a kept 1,000-byte file gives 1000, while a deleted and recreated file
     * gives 0.
     */
    @Throws(IOException::class, DownloadException::class)
    private fun loadBreakpointAndFile() {
        // Without flag 8 the download starts over from an empty source file
        if (!inputData.isAllowBreakContinuing()) {
            // runCatching swallows a failed delete, so the old bytes then stay and their length is
            // used.
            inputData.sourceFile.runCatching {
                if (exists()) delete()
            }
        }
        if (!inputData.sourceFile.exists()) {
            inputData.sourceFile.parentFile?.mkdirs()
            // Only a non-null parent that still is not a directory after mkdirs fails here; a null
            // parent skips this check.
            if (inputData.sourceFile.parentFile?.isDirectory == false) {
                throw DownloadException(TaskErrorCode.FILE_CREATE_DIRECTORY_FAIL, "Directory ${inputData.sourceFile.parentFile} could not be created")
            }
            if (!inputData.sourceFile.exists()) inputData.sourceFile.createNewFile()
        }
        if (!inputData.sourceFile.exists()) {
            checkEnoughCapacity(inputData.sourceFile.parentFile?.path)
            throw DownloadException(TaskErrorCode.FILE_CREATE_FAIL, "Source file create failed!")
        }
        inputData.currentLength = inputData.sourceFile.length()
    }

    /**
     * Fixed order: termination check, network checks, file preparation, request, a second
     * termination check, response validation, then download.
     */
    override fun execute(): Result<Boolean> {
        mController.currentThread = Thread.currentThread()
        // Cleared on each run, so the first HTTP code added afterwards is this run's, and httpCode
        // reports it.
        errorTracker.reset()
        var response: Response? = null
        return try {
            checkTerminated()
            if (!DownloadRuntime.networkMonitor.isConnected) {
                throw IllegalNetworkException("Network unconnected!")
            }
            if (!DownloadRuntime.networkMonitor.isNetworkAllowed(inputData.networkPolicy)) {
                throw IllegalNetworkException("Network not allowed!")
            }
            loadBreakpointAndFile()
            response = getResponseInternal()
            // Recorded before validation, so a rejected status still appears in httpCodes and in
            // the exception message.
            response?.let { errorTracker.addHttpCode(it.code()) }
            response?.headers()?.get(HttpKey.CONTENT_MD5)?.trim()?.let { inputData.contentMd5 = it }
            response?.headers()?.get(HttpKey.SERVER_ADDRESS)?.trim()?.let { inputData.serverAddress = it }
            val body = response?.body()
            checkTerminated()
            when {
                // Only partial or success statuses with a body are written; anything else closes
                // the response and becomes a retry through IllegalResponseException.
                response == null || (response.code() != HttpKey.HTTP_PARTIAL && response.code() != HttpKey.HTTP_SUCCESS) || body == null -> {
                    response?.closeQuietly()
                    throw IllegalResponseException("Illegal response, http Code = $httpCode")
                }
                else -> {
                    // Capacity is checked against the announced body length before any byte is
                    // written.
                    checkEnoughCapacity(inputData.sourceFile.parentFile?.path, body.contentLength())
                    loadContentLength(response.code(), body.contentLength())
                    download(body.byteStream(), response)
                }
            }
        } catch (e: PausedException) {
            // Catch order decides the recorded code: these specific types come before
            // DownloadException, IOException and Throwable. A pause leaves the source file in
            // place and records no error code.
            Result.failure<Boolean>(e, errorCodes, httpCodes)
        } catch (e: CancelledException) {
            // A cancel discards the partial file, so a later run cannot resume from it.
            inputData.sourceFile.deleteWhenExist()
            Result.failure<Boolean>(e, errorCodes, httpCodes)
        } catch (e: IllegalStorageException) {
            Logger.get().warning(TAG, e)
            DownloadRuntime.storageService?.trimStorage()
            errorTracker.addErrorCode(TaskErrorCode.DISK_IS_FULLY).run {
                Result.failure(e, errorCodes, httpCodes)
            }
        } catch (e: IllegalNetworkException) {
            Logger.get().warning(TAG, e)
            // Connectivity is checked again to choose between the not-allowed and the unconnected
            // code.
            if (DownloadRuntime.networkMonitor.isConnected) {
                errorTracker.addErrorCode(TaskErrorCode.NET_NOT_ALLOWED)
            } else {
                errorTracker.addErrorCode(TaskErrorCode.NET_UNCONNECTED)
            }
            Result.failure(e, errorCodes, httpCodes)
        } catch (e: IllegalResponseException) {
            Logger.get().warning(TAG, e)
            // Bad responses and connect failures return retry results rather than failures.
            errorTracker.addErrorCode(TaskErrorCode.RESPONSE_CONTENT_NULL).run {
                Result.retry(e)
            }
        } catch (e: ConnectException) {
            Logger.get().warning(TAG, e)
            errorTracker.addErrorCode(TaskErrorCode.REQUEST_CONNECT_FAIL).run {
                Result.retry(e)
            }
        } catch (e: MalformedURLException) {
            Logger.get().warning(TAG, e)
            errorTracker.addErrorCode(TaskErrorCode.PARAM_URL_INVALID).run {
                Result.failure<Boolean>(e, errorCodes, httpCodes)
            }
        } catch (e: IllegalArgumentException) {
            Logger.get().warning(TAG, e)
            errorTracker.addErrorCode(TaskErrorCode.PARAM_ERROR).run {
                Result.failure<Boolean>(e, errorCodes, httpCodes)
            }
        } catch (e: DownloadException) {
            Logger.get().warning(TAG, e)
            errorTracker.addErrorCode(e.code).run {
                Result.failure<Boolean>(e, errorCodes, httpCodes)
            }
        } catch (e: IOException) {
            // noSpace compares message text ignoring case, so only exceptions whose message
            // contains one of these phrases count as a full disk.
            Logger.get().warning(TAG, e)
            val throwable: Throwable = e
            // 606 when the storage is full, otherwise 503
            val noSpace = (throwable is SQLiteDiskIOException
                    && throwable.message?.contains("disk I/O error (code 4874)", true) == true)
                    || (throwable is IOException
                    && throwable.message?.contains("No space left on device", true) == true)
                    || (throwable is ErrnoException
                    && throwable.message?.contains("No space left on device", true) == true)
            errorTracker.addErrorCode(if (noSpace) TaskErrorCode.DISK_IS_FULLY else TaskErrorCode.IO_EXCEPTION).run {
                Result.failure<Boolean>(e, errorCodes, httpCodes)
            }
        } catch (e: Throwable) {
            Logger.get().warning(TAG, e)
            // 606 when the storage is full, otherwise -1
            val noSpace = (e is SQLiteDiskIOException
                    && e.message?.contains("disk I/O error (code 4874)", true) == true)
                    || (e is IOException
                    && e.message?.contains("No space left on device", true) == true)
                    || (e is ErrnoException
                    && e.message?.contains("No space left on device", true) == true)
            errorTracker.addErrorCode(if (noSpace) TaskErrorCode.DISK_IS_FULLY else TaskErrorCode.UNKNOWN).run {
                Result.failure<Boolean>(e, errorCodes, httpCodes)
            }
        } finally {
            // A response that never reached download, which closes it, is closed here.
            response.closeQuietly()
        }
    }

    /**
     * Pause and cancel are rethrown for execute to handle; every other listed exception becomes a
     * result here. A rename happens only after checkDownloadFinished returns.
     */
    @Throws(PausedException::class, CancelledException::class)
    private fun download(input: InputStream, response: Response): Result<Boolean> {
        var result: Result<Boolean>
        try {
            writeToFileInternal(input, response)
            checkDownloadFinished()
            renameToTarget(inputData.sourceFile, inputData.destFile)
            Logger.get().info(TAG, "task execute finish! tag: ${inputData.tag}")
            result = Result.success(true)
        } catch (e: CancelledException) {
            throw e
        } catch (e: PausedException) {
            throw e
        } catch (e: InterruptedIOException) {
            Logger.get().warning(TAG, e)
            // checkTerminated runs before the retry is chosen, so a termination it reports
            // propagates instead of a retry.
            checkTerminated()
            errorTracker.addErrorCode(TaskErrorCode.INTERRUPT_EXCEPTION)
            result = Result.retry(e)
        } catch (e: InterruptedException) {
            Logger.get().warning(TAG, e)
            checkTerminated()
            errorTracker.addErrorCode(TaskErrorCode.INTERRUPT_EXCEPTION)
            result = Result.retry(e)
        } catch (e: FileNotFoundException) {
            Logger.get().warning(TAG, e)
            errorTracker.addErrorCode(TaskErrorCode.FILE_NOT_FOUND)
            result = Result.failure(e, errorCodes, httpCodes)
        } catch (e: StreamResetException) {
            Logger.get().warning(TAG, e)
            checkTerminated()
            errorTracker.addErrorCode(TaskErrorCode.STREAM_RESET_EXCEPTION)
            result = Result.retry(e)
        } catch (e: DownloadException) {
            Logger.get().warning(TAG, e)
            errorTracker.addErrorCode(e.code)
            result = Result.failure(e, errorCodes, httpCodes)
        } catch (e: InternalVerifierException) {
            Logger.get().warning(TAG, e)
            errorTracker.addErrorCode(e.code)
            result = Result.retry(e)
        } catch (e: VerifierException) {
            Logger.get().warning(TAG, e)
            errorTracker.addErrorCode(TaskErrorCode.FILE_VERIFY_FAILED)
            result = Result.retry(e)
        } catch (e: IOException) {
            Logger.get().warning(TAG, e)
            checkTerminated()
            val throwable: Throwable = e
            // 606 when the storage is full, otherwise 500
            val noSpace = (throwable is SQLiteDiskIOException
                    && throwable.message?.contains("disk I/O error (code 4874)", true) == true)
                    || (throwable is IOException
                    && throwable.message?.contains("No space left on device", true) == true)
                    || (throwable is ErrnoException
                    && throwable.message?.contains("No space left on device", true) == true)
            errorTracker.addErrorCode(if (noSpace) TaskErrorCode.DISK_IS_FULLY else TaskErrorCode.LOADING_IO_EXCEPTION)
            result = Result.retry(e)
        } finally {
            // Both stream and response are closed here on every path, including rethrown pause or
            // cancel.
            input.closeQuietly()
            response.closeQuietly()
        }
        return result
    }

    /**
     * Wraps the write with mobile-data tracking from the starting length to the final length, for
     * example 1000 to 5000. The end call runs even when writing throws.
     */
    @Throws(PausedException::class, CancelledException::class)
    private fun writeToFileInternal(input: InputStream, response: Response) {
        try {
            highEnergyTracker?.beginTrackMobileData(inputData.currentLength)
            writeToFile(input, response)
        } finally {
            highEnergyTracker?.endTrackMobileData(inputData, inputData.currentLength)
        }
    }

    /**
     * A range error first drops one byte from the offset and asks again; if that fails too, the
     * source file is deleted and the request restarts from 0. For example, 1000 becomes 999, then
     * 0. A not-found status is retried once through the rescue path, then once more with https.
     * Other statuses are returned unchanged.
     */
    @Throws(DownloadException::class)
    private fun getResponseInternal(): Response? {
        var response = getResponse()
        if (response != null) {
            if (response.code() == HttpKey.CODE_RANGE_ERROR) {
                // coerceAtLeast keeps an offset of 0 from turning into -1.
                inputData.currentLength = (inputData.currentLength - 1).coerceAtLeast(0)
                response.closeQuietly()
                response = getResponse()
                Logger.get().warning(TAG, "getResponseInternal: Abandon one bytes and retry")
                if (response != null && response.code() == HttpKey.CODE_RANGE_ERROR) {
                    Logger.get().warning(TAG, "getResponseInternal: Abandon breakpoint and retry")
                    inputData.sourceFile.runCatching {
                        if (exists()) delete()
                    }
                    inputData.currentLength = 0
                    response.closeQuietly()
                    response = getResponse()
                }
            } else if (response.code() == HttpKey.CODE_PAGE_NOT_FOUND) {
                Logger.get().warning(TAG, "getResponseInternal: Page not found, try rescue")
                response.closeQuietly()
                response = getResponseRescue(false)
                if (response != null && response.code() == HttpKey.CODE_PAGE_NOT_FOUND) {
                    Logger.get().warning(TAG, "getResponseInternal: Page not found, try rescue again")
                    response.closeQuietly()
                    response = getResponseRescue(true)
                }
            }
        }
        return response
    }

    /**
     * The call is stored on the controller before it executes, when the controller implements
     * OkhttpDownloadController. Any IOException becomes a ConnectException, which execute turns
     * into a retry.
     */
    @Throws(ConnectException::class)
    private fun getResponse(): Response? {
        val mRequest = if (urlTransformer == null) {
            request().newBuilder()
                .url(inputData.url)
                .build()
        } else {
            request().newBuilder()
                .url(urlTransformer!!.invoke(inputData.url))
                .build()
        }
        val call = okhttpClient!!.newCall(mRequest)
        if (mController is OkhttpDownloadController) {
            (mController as OkhttpDownloadController).currentCall = call
        }
        return try {
            call.execute()
        } catch (e: IOException) {
            throw ConnectException("Connect failed", e)
        }
    }

    @Throws(ConnectException::class)
    private fun getResponseRescue(secure: Boolean = false): Response? {
        val transformer = urlTransformer
        val mRequest = if (transformer != null) {
            request().newBuilder()
                .url(transformer.invoke(inputData.url))
                .build()
        } else {
            request()
        }
        // Optionally upgrade to https, and use a fresh connection pool so no pooled connection is reused
        val call = if (secure && !mRequest.url().isHttps) {
            val url = mRequest.url().newBuilder().scheme("https").build()
            mRequest.newBuilder()
                .url(url)
                .build()
        } else {
            mRequest
        }.let { req ->
            okhttpClient!!.newBuilder()
                .connectionPool(ConnectionPool(0, 1, TimeUnit.MILLISECONDS))
                .build()
                .newCall(req)
        }
        if (mController is OkhttpDownloadController) {
            (mController as OkhttpDownloadController).currentCall = call
        }
        return try {
            call.execute()
        } catch (e: IOException) {
            throw ConnectException("Connect failed", e)
        }
    }

    private val errorCodes
        get() = errorTracker.errorCodes

    private val httpCodes
        get() = errorTracker.httpCodes

    /**
     * Gives the first recorded HTTP code, or UNKNOWN_HTTP_CODE when none is recorded or the list
     * is null.
     */
    private val httpCode: Int
        get() = httpCodes?.firstOrNull() ?: UNKNOWN_HTTP_CODE
}
