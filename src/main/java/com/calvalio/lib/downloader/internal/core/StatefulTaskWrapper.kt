/*
 * Wraps a download task so that each run moves through a tracked state, notifies listeners and
 * records analytics events. Every DownloadTask member the wrapper does not override is forwarded
 * to the inner task, and the task's downloading, checking and retry callbacks are hooked at
 * construction. execute, enqueue, pause, interrupt and cancel all funnel into
 * dispatchDownloadState, which stores the new state, posts the matching listener callback through
 * the dispatcher and, for the main task, reports an event. The arrived flag is shared by execute
 * and the pause, interrupt and cancel paths, so whichever side claims it first decides how the
 * task's end is announced.
 */
package com.calvalio.lib.downloader.internal.core

import android.text.TextUtils
import com.calvalio.lib.downloader.Dispatchers
import com.calvalio.lib.downloader.Result
import com.calvalio.lib.downloader.internal.DownloadRuntime
import com.calvalio.lib.downloader.internal.TaskErrorCode
import com.calvalio.lib.downloader.internal.exception.CancelledException
import com.calvalio.lib.downloader.internal.exception.IllegalNetworkException
import com.calvalio.lib.downloader.internal.exception.PausedException
import com.calvalio.lib.downloader.internal.exception.unknownException
import com.calvalio.lib.downloader.internal.reporter.DownloadReporter
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.util.UNKNOWN_HTTP_CODE
import com.calvalio.lib.downloader.listener.DownloadErrorInfo
import com.calvalio.lib.downloader.listener.DownloadListener
import com.calvalio.lib.downloader.internal.util.deleteWhenExist
import okhttp3.internal.http2.StreamResetException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Listener callbacks iterate the given CopyOnWriteArraySet, whose iterators work on a snapshot, so
 * a listener added while callbacks run does not disturb a loop already in progress.
 */
class StatefulTaskWrapper<T : TaskSpec>(
    override val task: DownloadTask<T>,
    override val listeners: CopyOnWriteArraySet<DownloadListener>,
    override val dispatcher: Dispatchers
) : DownloadTaskWrapper<T>, DownloadTask<T> by task, StatefulTask {

    /**
     * Stays 0 until execute sets it; the success, fail and cancel events compute their download
     * time as now minus this value.
     */
    private var mStartTime: Long = 0L
    /**
     * Counts downloading callbacks for the main, non-batch task so that only every 30th one
     * reports a progress event.
     */
    var count = 0

    /**
     * Message returned by the destination-file check in execute, attached to the success, fail,
     * pause and cancel events, or sent as an empty string while still null.
     */
    private var mAcceptMsg: String? = null

    /**
     * Holds the last state passed to dispatchDownloadState and is read through the state property,
     * so it can be read from any thread.
     */
    private val _state = AtomicInteger(DownloadState.IDLE)
    override val state: Int get() = _state.get()

    /**
     * Set once by whichever of execute, pause, interrupt or cancel runs first; every later caller
     * sees true and takes its short path.
     */
    private val arrived = AtomicBoolean(false)

    /**
     * Hooks the inner task's progress callbacks into state dispatch, so listeners hear about
     * downloading and checking without the inner task knowing about them.
     */
    init {
        task.doOnDownloading { _, speed ->
            dispatchDownloadState(DownloadState.DOWNLOADING, speed = speed)
        }
        task.doOnChecking {
            dispatchDownloadState(DownloadState.CHECK)
        }
        // Only a RetriedTask exposes doOnRetry, so other inner tasks never produce the RETRY
        // state.
        if (task is RetriedTask) {
            task.doOnRetry {
                dispatchDownloadState(DownloadState.RETRY)
            }
        }
    }

    /**
     * Replays the current state after the parent call so that late listeners learn where the task
     * is.
     */
    override fun appendListeners(listeners: Collection<DownloadListener>) {
        super<StatefulTask>.appendListeners(listeners)
        // This dispatch reaches every listener in the set and also repeats the main task's report
        // event for that state, using default arguments: speed 0, and no error codes, so an ERROR
        // replay reports UNKNOWN codes.
        dispatchDownloadState(state)
    }

    /**
     * Runs the inner task once and turns its result into a final state. A second call, or a call
     * after pause, interrupt or cancel has claimed the arrived flag, returns a TASK_ARRIVED
     * failure without dispatching anything.
     */
    override fun execute(): Result<Boolean> {
        // a task may only run once
        if (arrived.getAndSet(true)) {
            errorTracker.addErrorCode(TaskErrorCode.TASK_ARRIVED)
            return Result.failure(errorCodes = errorTracker.errorCodes, httpCodes = errorTracker.httpCodes)
        }

        // The first element says whether the destination file is already complete; the second is
        // kept as the accept message for later events.
        val checkResult = inputData.checkDestFileCompleted()
        mAcceptMsg = checkResult.second

        // check dest file if completed
        if (checkResult.first) {
            // An already complete file goes straight to success without dispatching started; its
            // download time counts from here.
            mStartTime = System.currentTimeMillis()
            dispatchDownloadState(DownloadState.FINISH)
            return Result.success(true)
        }

        // START is dispatched before the clock is set, so the start callbacks and the start event
        // are not counted in the download time.
        dispatchDownloadState(DownloadState.START)

        mStartTime = System.currentTimeMillis()

        // This call blocks until the inner task ends, and its progress arrives through the
        // callbacks hooked in init.
        var result: Result<Boolean> = task.execute()

        // A result still marked retry after the inner task ends becomes a plain failure carrying
        // the tracker's error and HTTP codes.
        if (result.isRetry) {
            result = Result.failure(result.exceptionOrNull(), errorTracker.errorCodes, errorTracker.httpCodes)
        }

        if (result is Result.Success) {
            dispatchDownloadState(DownloadState.FINISH)
        } else if (result is Result.Failure) {
            // Cancel and pause travel as exception types inside a failure, so they are sorted out
            // here before any other failure becomes ERROR with the result's codes.
            when (result.value) {
                is CancelledException -> dispatchDownloadState(DownloadState.CANCEL)
                is PausedException -> dispatchDownloadState(DownloadState.PAUSE)
                else -> dispatchDownloadState(
                    DownloadState.ERROR, result.errorCodes, httpCodes = result.httpCodes, throwable = result.throwable
                )
            }
        }

        return result
    }

    private fun onDownloadSuccess(acceptMsg: String?, downloadTime: Long) {
        dispatchDownloadState(DownloadState.FINISH)
    }

    /**
     * Sends a failed result to DownloadReporter with the retry count and downloaded length, except
     * when the failure is a StreamResetException or an IllegalNetworkException.
     */
    private fun reportDownloadError(result: Result.Failure<Boolean>, acceptMsg: String?, downloadTime: Long) {
        if (result.value !is StreamResetException && result.value !is IllegalNetworkException) {
            DownloadReporter.get().trackResult(
                spec = inputData, DownloadReporter.Result(
                    success = false, downloadTime = downloadTime, retryCount = mRetryCount,
                    acceptMsg = acceptMsg, downloadSize = errorTracker.downloadLength,
                    errorCodes = result.errorCodes, httpCodes = result.httpCodes,
                    throwable = result.exceptionOrNull()
                )
            )
        }
    }

    // states: 0 queued, 1 started, 2 downloading, 3 paused, 4 retrying,
    // 5 success, 6 checking, 7 failed, 8 canceled, 9 idle
    private fun dispatchDownloadState(
        state: Int,
        errorCodes: List<Int>? = null, speed: Long = 0L, httpCodes: List<Int>? = null,
        throwable: Throwable? = null
    ) {
        // The state is stored before any callback is posted, so code reading state from within a
        // listener sees the new value.
        _state.getAndSet(state)

        // Key and values for the network type attached to progress, retry, fail, pause and cancel
        // events.
        val prefix = "net"
        val mobileStr = "mobile"
        val wifiStr = "wifi"

        when (state) {
            DownloadState.DOWNLOADING -> {
                listeners?.let {
                    dispatcher.execute {
                        // Percent uses totalSize when positive, else contentLength, and gives 0
                        // when neither is positive; for example 250 of 1000 gives 25, truncated by
                        // toInt.
                        it.forEach { listener ->
                            listener.onLoading(
                                taskId, speed, inputData.availableSize, inputData.currentLength,
                                ((if (inputData.totalSize > 0) inputData.totalSize else inputData.contentLength)
                                    .let { i ->
                                        if (i > 0) {
                                            (inputData.currentLength * 100 / i).toInt()
                                        } else {
                                            0
                                        }
                                    })
                            )
                        }
                    }
                }
                // Only the main task reports progress, and batch downloads never do.
                if (mainTaskId == taskId && !inputData.isBatch) {
                    count++
                    if (count >= 30) {
                        // Example: callbacks 1 to 29 only raise count; the 30th resets it to 0 and
                        // reports once, so the event rate is a thirtieth of the callback rate.
                        count = 0
                        DownloadRuntime.reportEvent(
                            "progress",
                            hashMapOf(
                                "url" to task.inputData.fileName,
                                prefix to if (DownloadRuntime.networkMonitor.isWifiActive) wifiStr else mobileStr,
                                "speed" to speed.toString(),
                                "tag" to (if (!TextUtils.isEmpty(inputData.tag)) inputData.tag!! else "")
                            )
                        )
                    }
                }
            }
            DownloadState.START -> {
                listeners?.let {
                    dispatcher.execute {
                        it.forEach { listener -> listener.onStart(taskId) }
                    }
                }
                // Batch downloads report through the batch start event instead of the per-file
                // start event.
                if (mainTaskId == taskId) {
                    if (inputData.isBatch) {
                        DownloadRuntime.reportBatchStartEvent(inputData.fileName)
                    } else {
                        DownloadRuntime.reportEvent(
                            "start", hashMapOf(
                                "url" to task.inputData.fileName,
                                "tag" to (if (!TextUtils.isEmpty(inputData.tag)) inputData.tag!! else "")
                            )
                        )
                    }
                }
            }
            // For FINISH, the success event is reported before the finish callbacks are posted,
            // and batch downloads use the batch success event instead.
            DownloadState.FINISH -> {
                if (mainTaskId == taskId) {
                    if (inputData.isBatch) {
                        DownloadRuntime.reportBatchSuccessEvent(inputData.fileName)
                    } else {
                        DownloadRuntime.reportEvent(
                            "success", hashMapOf(
                                "url" to task.inputData.fileName,
                                "retryNum" to "$mRetryCount",
                                "downloadTime" to "${System.currentTimeMillis() - mStartTime}",
                                "acceptMsg" to (mAcceptMsg ?: "")
                            )
                        )
                    }
                }
                listeners?.let {
                    dispatcher.execute {
                        it.forEach { listener ->
                            listener.onFinish(taskId, DownloadListener.DownloadInfo(inputData.dir, inputData.fileName))
                        }
                    }
                }
            }
            DownloadState.CHECK -> {
                listeners?.let {
                    dispatcher.execute { it.forEach { listener -> listener.onCheck(taskId) } }
                }
            }
            DownloadState.RETRY -> {
                listeners?.let {
                    dispatcher.execute { it.forEach { listener -> listener.onRetry(taskId, mRetryCount) } }
                }

                // Retry events come only from the main, non-batch task, and carry the url rather
                // than the file name.
                if (mainTaskId == taskId && !inputData.isBatch) {
                    DownloadRuntime.reportEvent(
                        "retry",
                        hashMapOf(
                            "url" to task.inputData.url,
                            prefix to if (DownloadRuntime.networkMonitor.isWifiActive) wifiStr else mobileStr,
                            "retryNum" to "${mRetryCount}"
                        )
                    )
                }
            }
            DownloadState.ERROR -> {
                listeners?.let {
                    dispatcher.execute {
                        // The first entry of each code list becomes the headline code; an absent
                        // or empty list falls back to TaskErrorCode.UNKNOWN or UNKNOWN_HTTP_CODE,
                        // and a missing throwable to unknownException.
                        it.forEach { listener ->
                            listener.onError(taskId,
                                DownloadErrorInfo(inputData.availableSize, inputData.currentLength,
                                    errorCode = errorCodes?.getOrNull(0) ?: TaskErrorCode.UNKNOWN,
                                    httpCode = httpCodes?.getOrNull(0) ?: UNKNOWN_HTTP_CODE,
                                    errorCodes = errorCodes ?: emptyList(),
                                    httpCodes = httpCodes ?: emptyList(),
                                    throwable = throwable ?: unknownException
                                )
                            )
                        }
                    }
                }
                // Unlike the other event states, fail is reported for batch tasks as well, with
                // errorMsg set to "unknown" when the throwable or its message is missing.
                if (mainTaskId == taskId) {
                    val errorMsg = if (throwable == null || TextUtils.isEmpty(throwable.message)) "unknown" else
                        throwable.message.toString()

                    // The percentage is a ratio, not a percent: 250 of 1000 gives "0.25". The
                    // division runs in floating point, so a zero availableSize yields Infinity or
                    // NaN instead of throwing.
                    DownloadRuntime.reportEvent(
                        "fail",
                        hashMapOf(
                            "url" to task.inputData.url,
                            prefix to if (DownloadRuntime.networkMonitor.isWifiActive) wifiStr else mobileStr,
                            "percentage" to (inputData.currentLength.toFloat() / inputData.availableSize).toString(),
                            "errorMsg" to errorMsg,
                            "code" to "${errorCodes?.getOrNull(0) ?: TaskErrorCode.UNKNOWN}",
                            "httpCode" to "${httpCodes?.getOrNull(0) ?: UNKNOWN_HTTP_CODE}",
                            "retryNum" to "$mRetryCount",
                            "downloadTime" to (System.currentTimeMillis() - mStartTime).toString(),
                            "acceptMsg" to (mAcceptMsg ?: "")
                        )
                    )
                }
            }
            // Reached both from a paused result in execute and directly from pause or interrupt
            // before the task has run.
            DownloadState.PAUSE -> {
                listeners?.let {
                    dispatcher.execute {
                        it.forEach { listener -> listener.onPause(taskId, inputData.availableSize, inputData.currentLength) }
                    }
                }
                if (mainTaskId == taskId && !inputData.isBatch) {
                    DownloadRuntime.reportEvent(
                        "pause", hashMapOf(
                            "url" to task.inputData.fileName,
                            prefix to if (DownloadRuntime.networkMonitor.isWifiActive) wifiStr else mobileStr,
                            "acceptMsg" to (mAcceptMsg ?: "")
                        )
                    )
                }
            }
            DownloadState.CANCEL -> {
                listeners?.let {
                    dispatcher.execute {
                        it.forEach { listener -> listener.onCancel(taskId) }
                    }
                }
                if (mainTaskId == taskId && !inputData.isBatch) {
                    DownloadRuntime.reportEvent(
                        "cancel", hashMapOf(
                            "url" to task.inputData.fileName,
                            prefix to if (DownloadRuntime.networkMonitor.isWifiActive) wifiStr else mobileStr,
                            "retryNum" to "$mRetryCount",
                            "downloadTime" to (System.currentTimeMillis() - mStartTime).toString(),
                            "acceptMsg" to (mAcceptMsg ?: "")
                        )
                    )
                }
            }
        }
    }

    /**
     * Queues the wrapper in the shared pool, or joins an already queued task with the same main
     * id. A wrapper that has already arrived cannot be queued again and reports a TASK_ARRIVED
     * error instead.
     */
    override fun enqueue() {
        highEnergyTracker?.trackTaskAddedFrequently(mainTaskId, inputData)
        if (arrived.get()) {
            dispatchDownloadState(DownloadState.ERROR, listOf(TaskErrorCode.TASK_ARRIVED))
            return
        }

        // check task in pool if enqueued
        if (DownloadPool.INSTANCE.enqueue(this)) {
            // WAIT has no branch in dispatchDownloadState, so it only updates the state and
            // notifies no listener.
            dispatchDownloadState(DownloadState.WAIT)
        } else {
            // When the pool refuses this wrapper, its listeners are handed to every stateful task
            // under the same main id, so they receive that task's callbacks, starting with a
            // replay of its current state.
            DownloadPool.INSTANCE.findAllTask(mainTaskId).forEach {
                if (it is StatefulTaskWrapper<*>) it.appendListeners(listeners)
            }
        }
    }

    /**
     * The inner task is always told to pause. If execute already holds the arrived flag, the
     * paused result it returns produces the PAUSE dispatch; otherwise the task never ran, so it is
     * announced here and removed from the pool.
     */
    override fun pause() {
        task.pause()
        if (arrived.getAndSet(true)) return
        dispatchDownloadState(DownloadState.PAUSE)
        // Recycling is posted to the dispatcher rather than done on the calling thread.
        dispatcher.execute {
            DownloadPool.INSTANCE.recycleTask(this)
        }
    }

    /**
     * Follows the same order as pause and also ends in the PAUSE state, not CANCEL.
     */
    override fun interrupt() {
        task.interrupt()
        if (arrived.getAndSet(true)) return
        dispatchDownloadState(DownloadState.PAUSE)
        dispatcher.execute {
            DownloadPool.INSTANCE.recycleTask(this)
        }
    }

    /**
     * Same pattern as pause, but a task stopped before it ran also has its source file deleted
     * before CANCEL is announced.
     */
    override fun cancel() {
        task.cancel()
        if (arrived.getAndSet(true)) return
        inputData.sourceFile.deleteWhenExist()
        dispatchDownloadState(DownloadState.CANCEL)
        dispatcher.execute {
            DownloadPool.INSTANCE.recycleTask(this)
        }
    }

    /**
     * Finds the retry count by walking the chain of wrappers from the inner task, following each
     * wrapper's task until a RetryTaskWrapper is found; the walk stops at the first task that is
     * not a wrapper, and the count is 0 when no RetryTaskWrapper exists.
     */
    internal val mRetryCount: Int
        get() = (task
            .takeIf { it is RetryTaskWrapper<*> }
            ?: generateSequence<DownloadTask<*>>(task) { (it as? DownloadTaskWrapper<*>)?.task }
                .firstOrNull { it is RetryTaskWrapper<*> })
            .let { (it as RetryTaskWrapper<*>?)?.retryCount } ?: 0

}
