/*
 * Abstract base for download tasks that hands pause, cancel and running-thread state to a
 * DownloadController, and stores the progress, checking, URL-transform and HTTP-client settings
 * that concrete tasks read while downloading. A running task calls checkTerminated to stop early
 * and checkDownloadFinished once data is written. That check runs the verifier and deletes the
 * source file if it fails. enqueue passes the task to the shared DownloadPool.
 */
package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.DownloadRequest
import com.calvalio.lib.downloader.DownloadVerifierV2
import com.calvalio.lib.downloader.VerifierException
import com.calvalio.lib.downloader.internal.DownloadRuntime
import com.calvalio.lib.downloader.internal.exception.CancelledException
import com.calvalio.lib.downloader.internal.exception.PausedException
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.trackers.HighEnergyTracker
import okhttp3.OkHttpClient
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseDownloadTask<T : TaskSpec>(
        override val request: DownloadRequest,
        val mController: DownloadController = DownloadControllerImpl()
) : DownloadTask<T> {

    companion object {
        const val BUFFER_SIZE = 4 * 1024
    }

    // Falls back to the shared runtime client when none was provided
    protected var okhttpClient: OkHttpClient? = null
        get() = field ?: DownloadRuntime.okHttpClient
        private set
    /**
     * Invoked at the start of checkDownloadFinished, before any verifier runs and outside its try,
     * so an exception from it leaves the file in place.
     */
    private var onChecking: (() -> Unit)? = null
    /**
     * Set through doOnDownloading; subclasses may also replace it because the setter is protected.
     */
    var onDownloadLoading: ((Int, Long) -> Unit)? = null
        protected set
    protected var urlTransformer: ((String) -> String)? = null

    private val taskIdLazy = IdLazy(this)
    final override val taskId: String
        get() = taskIdLazy.value

    /**
     * Read from inputData on every access, so it follows whatever inputData currently holds.
     */
    final override val taskType: Int
        get() = inputData.taskType

    override val highEnergyTracker: HighEnergyTracker by lazy {
        HighEnergyTracker()
    }

    override fun doOnDownloading(onDownloadLoading: (Int, Long) -> Unit) {
        this.onDownloadLoading = onDownloadLoading
    }

    override fun doOnChecking(action: () -> Unit) {
        this.onChecking = action
    }

    override fun urlTransformer(transformer: ((String) -> String)?) {
        this.urlTransformer = transformer
    }

    override fun provideOkHttpClient(okhttpClient: OkHttpClient?) {
        this.okhttpClient = okhttpClient
    }

    override val isCanceled: Boolean
        get() = mController.isCanceled

    override val isPaused: Boolean
        get() = mController.isPaused

    /**
     * True whenever the controller holds a non-null currentThread.
     */
    override val isExecuted: Boolean
        get() = mController.currentThread != null

    override fun cancel() {
        mController.cancel()
    }

    override fun pause() {
        mController.pause()
    }

    /**
     * Set by interrupt and never cleared in this class, so isInterrupted stays true for the task's
     * lifetime.
     */
    private var interrupted = AtomicBoolean(false)
    override val isInterrupted: Boolean
        get() = interrupted.get()

    /**
     * The flag is set before pausing, so a loop that sees PausedException can use isInterrupted to
     * tell an interrupt from a plain pause.
     */
    override fun interrupt() {
        interrupted.getAndSet(true)
        pause()
    }

    /**
     * Pause is checked first, so when a task is both paused and cancelled this throws
     * PausedException.
     */
    fun checkTerminated() {
        if (mController.isPaused)
            throw PausedException()
        if (mController.isCanceled)
            throw CancelledException()
    }

    @Throws(VerifierException::class)
    protected open fun checkDownloadFinished() {
        onChecking?.invoke()
        try {
            // 1.batch
            if (inputData.isBatch) {
                (downloadVerifier as? DownloadVerifierV2)?.call(
                        taskId,
                        inputData.sourceFile,
                        inputData.currentLength
                )
                return
            }

            // 2.non-batch
            downloadVerifier?.call(inputData.sourceFile, inputData.currentLength)
        } catch (e: Throwable) {
            // Any failure from a verifier deletes the source file so a bad download is not kept.
            // Errors from the delete are swallowed so that the verifier's original exception is
            // the one rethrown.
            val sourceFile = inputData.sourceFile
            try {
                if (sourceFile.exists())
                    sourceFile.delete()
            } catch (ignore: Throwable) {
            }
            throw e
        }
    }

    override fun enqueue() {
        DownloadPool.INSTANCE.enqueue(this)
    }

}
