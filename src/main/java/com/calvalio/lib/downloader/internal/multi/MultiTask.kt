/*
 * Runs one download as several ranged block downloads and joins them into the target file.
 * execute() returns early if the target is already complete; otherwise it reads the size with a
 * HEAD request, splits it into BlockSpecs and renames any block whose source is ready. It merges
 * at once if every block file already has its full size, and otherwise queues one BlockTask per
 * block, each wrapped for retries and state reporting, with this task as the only listener. Block
 * callbacks record each block's state in mStateMap and roll progress, pause, cancel and error up
 * into one task-level state once no block is still active. When every block has finished,
 * mergeBlock() joins the files, checks the result and moves it to the destination.
 */
package com.calvalio.lib.downloader.internal.multi

import android.database.sqlite.SQLiteDiskIOException
import android.system.ErrnoException
import android.text.TextUtils
import com.calvalio.lib.downloader.Dispatchers
import com.calvalio.lib.downloader.DownloadRequest
import com.calvalio.lib.downloader.DownloadVerifier
import com.calvalio.lib.downloader.Result
import com.calvalio.lib.downloader.VerifierException
import com.calvalio.lib.downloader.internal.DownloadRuntime
import com.calvalio.lib.downloader.internal.Logger
import com.calvalio.lib.downloader.internal.TaskErrorCode
import com.calvalio.lib.downloader.internal.core.BaseDownloadTask
import com.calvalio.lib.downloader.internal.core.DownloadPool
import com.calvalio.lib.downloader.internal.core.DownloadTask
import com.calvalio.lib.downloader.internal.core.OkhttpDownloadController
import com.calvalio.lib.downloader.internal.core.RetryTaskWrapper
import com.calvalio.lib.downloader.internal.core.StatefulTask
import com.calvalio.lib.downloader.internal.core.StatefulTaskWrapper
import com.calvalio.lib.downloader.internal.exception.CancelledException
import com.calvalio.lib.downloader.internal.exception.DownloadException
import com.calvalio.lib.downloader.internal.exception.InternalVerifierException
import com.calvalio.lib.downloader.internal.exception.PausedException
import com.calvalio.lib.downloader.internal.exception.unknownException
import com.calvalio.lib.downloader.internal.reporter.DownloadReporter
import com.calvalio.lib.downloader.internal.spec.BlockSpec
import com.calvalio.lib.downloader.internal.spec.MultiSpec
import com.calvalio.lib.downloader.internal.trackers.ErrorTracker
import com.calvalio.lib.downloader.internal.trackers.ErrorTrackers
import com.calvalio.lib.downloader.internal.util.HttpKey
import com.calvalio.lib.downloader.internal.util.UNKNOWN_HTTP_CODE
import com.calvalio.lib.downloader.internal.util.renameToTarget
import com.calvalio.lib.downloader.listener.DownloadErrorInfo
import com.calvalio.lib.downloader.listener.DownloadListener
import com.calvalio.lib.downloader.listener.DownloadListener.DownloadInfo
import com.calvalio.lib.downloader.internal.util.deleteWhenExist
import java.io.IOException
import java.net.MalformedURLException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Request
import okhttp3.Response

/**
 * Acts both as the task that callers see and as the DownloadListener of its own block tasks, so
 * block events arrive here through onStart, onLoading, onFinish and the other callbacks.
 */
internal class MultiTask(override val inputData: MultiSpec, override val listeners: CopyOnWriteArraySet<DownloadListener>,
                         override val downloadVerifier: DownloadVerifier, request: DownloadRequest, override val dispatcher: Dispatchers = Dispatchers.UI) :
    BaseDownloadTask<MultiSpec>(request), DownloadListener, StatefulTask {

    private val mainId get() = taskId

    private var mStartTime: Long = 0
    /**
     * Message returned by checkDestFileCompleted, sent as acceptMsg in the runtime events.
     */
    private var mAcceptMsg: String? = null

    /**
     * Counts retries across all blocks, so two blocks that each retry once report a count of 2.
     */
    private val mRetryCount = AtomicInteger(0)

    /**
     * Counts loading refreshes between progress events; dispatchDownloadState resets it to 0 each
     * time it reaches 30.
     */
    var count = 0

    /**
     * Guards blockTasks, and in onLoading it also guards the progress sum together with the speed
     * calculation.
     */
    private val mLock = Any()

    /**
     * Set by the first onFinish that sees every block successful, so concurrent final callbacks
     * merge only once.
     */
    private val mMerging = AtomicBoolean(false)

    private val blockTasks = ArrayList<DownloadTask<BlockSpec>>()
    /**
     * Last state reported by each block, keyed by block task id; the roll-up checks in onFinish,
     * onPause, onCancel and onError read all of it.
     */
    private val mStateMap = ConcurrentHashMap<String, Int>()

    private val _state = AtomicInteger(IDLE)

    /**
     * Set when execute starts, or by the first pause or cancel. After that, another execute or
     * enqueue fails with TASK_ARRIVED, and a later pause or cancel does not dispatch again.
     */
    private val arrived = AtomicBoolean(false)

    override val state: Int get() = _state.get()

    override val errorTracker = ErrorTrackers()

    internal val errorCodes: List<Int> get() = errorTracker.errorCodes
    internal val httpCodes: List<Int> get() = errorTracker.httpCodes

    /**
     * Re-sends the current state so that newly attached listeners learn where the task stands;
     * IDLE has no branch in dispatchDownloadState, so nothing is sent for it.
     */
    override fun appendListeners(listeners: Collection<DownloadListener>) {
        super<StatefulTask>.appendListeners(listeners)
        dispatchDownloadState(state)
    }

    override fun enqueue() {
        if (arrived.get()) {
            errorTracker.addErrorCode(TaskErrorCode.TASK_ARRIVED)
            dispatchDownloadState(STATE_ERROR)
            return
        }
        // When the pool's enqueue returns false, this task's listeners are attached instead to the
        // tasks the pool holds under mainTaskId. They go to a MultiTask directly, or to any
        // MultiTask found among a stateful wrapper's listeners.
        if (DownloadPool.INSTANCE.enqueue(this)) {
            dispatchDownloadState(PENDING)
        } else {
            DownloadPool.INSTANCE.findAllTask(mainTaskId).forEach {
                if (it is MultiTask) {
                    it.appendListeners(listeners)
                } else if (it is StatefulTask) {
                    it.listeners.forEach { inner ->
                        if (inner is MultiTask) {
                            inner.appendListeners(listeners)
                        }
                    }
                }
            }
        }
    }

    override fun execute(): Result<Boolean> {
        // Stores the running thread on the controller, and clears earlier codes so that only this
        // run's failures are reported.
        mController.currentThread = Thread.currentThread()
        errorTracker.reset()
        if (arrived.getAndSet(true)) {
            errorTracker.addErrorCode(TaskErrorCode.TASK_ARRIVED)
            return Result.failure(errorCodes = errorCodes, httpCodes = httpCodes)
        }
        try {
            // An invalid spec goes through the IllegalArgumentException handler below and ends as
            // PARAM_ERROR.
            if (inputData.isInvalid) {
                throw IllegalArgumentException()
            }

            val (result, message) = inputData.checkDestFileCompleted()
            mAcceptMsg = message

            // A destination that is already complete succeeds at once, without any network
            // request.
            if (result) {
                dispatchDownloadState(STATE_SUCCESSFUL)
                return Result.success(true)
            }

            // Start time for the downloadTime values sent in runtime events.
            mStartTime = System.currentTimeMillis()

            // Sets inputData.contentLength from the HEAD response before the blocks are computed.
            fetchDownloadFileSize()
            checkTerminated()

            val specs = BlockHelper.calculateBlockSpec(inputData)
            if (specs.isEmpty()) {
                errorTracker.addErrorCode(TaskErrorCode.FILE_BLOCK_LIST_SIZE_ZERO) // block size is zero
                dispatchDownloadState(STATE_ERROR)
                return Result.failure(Throwable("Block size is zero!"), errorCodes, httpCodes)
            }

            // Replaces blocks left from an earlier run, so mergeBlock and the progress sum see
            // only this split.
            inputData.blockSpecs.clear()
            inputData.blockSpecs.addAll(specs)

            // A block whose destination file is missing or empty but whose source is ready is
            // renamed to its destination. A failed rename stops the whole task with that
            // exception's code.
            val toBeRename =
                specs.filter { !it.destFile.exists() || it.destFile.length() == 0L }.filter { it.isSourceReady() }

            toBeRename.forEach {
                try {
                    renameToTarget(it.sourceFile, it.destFile)
                } catch (e: DownloadException) {
                    errorTracker.addErrorCode(e.code)
                    dispatchDownloadState(STATE_ERROR)
                    return Result.failure(e, errorCodes, httpCodes)
                }
            }

            // Every block counts as downloaded only if it has a positive totalSize and a
            // destination file of exactly that length. If even one block of four has a 0-byte
            // file, all blocks still go through dispatchTask.
            val allDownloaded =
                specs.all { it.totalSize > 0 && (if (it.destFile.exists()) it.destFile.length() else 0) == it.totalSize }
            if (allDownloaded) {
                // The task total becomes the sum of the block lengths before the merge, which runs
                // on this thread.
                inputData.currentLength = inputData.blockSpecs.sumOf {
                    it.currentLength
                }
                mergeBlock()
                return Result.success(true)
            }

            checkTerminated()

            dispatchTask(specs)

        } catch (e: CancelledException) {
            // Pause and cancel are caught first, so they end as their own states rather than as
            // errors.
            dispatchDownloadState(STATE_CANCELLED)
            return Result.failure(e, errorCodes, httpCodes)
        } catch (e: PausedException) {
            dispatchDownloadState(STATE_PAUSED)
            return Result.failure(e, errorCodes, httpCodes)
        } catch (e: MalformedURLException) {
            Logger.get().error(TAG, e)
            errorTracker.addErrorCode(TaskErrorCode.PARAM_URL_INVALID)
            dispatchDownloadState(STATE_ERROR, throwable = e)
            return Result.failure(e, errorCodes, httpCodes)
        } catch (e: IllegalArgumentException) {
            Logger.get().error(TAG, e)
            errorTracker.addErrorCode(TaskErrorCode.PARAM_ERROR)
            dispatchDownloadState(STATE_ERROR, throwable = e)
            return Result.failure(e, errorCodes, httpCodes)
        } catch (e: IOException) {
            // Guard against SQLiteDiskIOException & ErrnoException
            Logger.get().error(TAG, e)
            // Messages that say the disk is full map to DISK_IS_FULLY; any other IOException
            // becomes LOADING_IO_EXCEPTION.
            val throwable: Throwable = e
            if (throwable is SQLiteDiskIOException) {
                throwable.message?.let { msg ->
                    if (msg.contains("disk I/O error (code 4874)", true)) {
                        errorTracker.addErrorCode(TaskErrorCode.DISK_IS_FULLY)
                        dispatchDownloadState(STATE_ERROR, throwable = e)
                        return Result.failure(e, errorCodes, httpCodes)
                    }
                }
            }
            // Matches "No space left on device" anywhere in the message, ignoring case.
            if (throwable is IOException) {
                throwable.message?.let { msg ->
                    if (msg.contains("No space left on device", true)) {
                        errorTracker.addErrorCode(TaskErrorCode.DISK_IS_FULLY)
                        dispatchDownloadState(STATE_ERROR, throwable = e)
                        return Result.failure(e, errorCodes, httpCodes)
                    }
                }
            }
            val noSpaceLeft = if (throwable is ErrnoException) {
                throwable.message?.contains("No space left on device", true) ?: false
            } else {
                false
            }
            if (noSpaceLeft) {
                errorTracker.addErrorCode(TaskErrorCode.DISK_IS_FULLY)
                dispatchDownloadState(STATE_ERROR, throwable = e)
                return Result.failure(e, errorCodes, httpCodes)
            }
            // default
            errorTracker.addErrorCode(TaskErrorCode.LOADING_IO_EXCEPTION)
            dispatchDownloadState(STATE_ERROR, throwable = e)
            return Result.failure(e, errorCodes, httpCodes)
        } catch (e: DownloadException) {
            Logger.get().error(TAG, e)
            errorTracker.addErrorCode(e.code)
            dispatchDownloadState(STATE_ERROR, throwable = e)
            return Result.failure(e, errorCodes, httpCodes)
        } catch (e: InternalVerifierException) {
            Logger.get().error(TAG, e)
            errorTracker.addErrorCode(e.code)
            dispatchDownloadState(STATE_ERROR, throwable = e)
            return Result.failure(e, errorCodes, httpCodes)
        } catch (e: VerifierException) {
            Logger.get().error(TAG, e)
            errorTracker.addErrorCode(TaskErrorCode.FILE_VERIFY_FAILED)
            dispatchDownloadState(STATE_ERROR, throwable = e)
            return Result.failure(e, errorCodes, httpCodes)
        } catch (e: Throwable) {
            // Any other throwable gets the same disk-full checks before it falls back to UNKNOWN.
            Logger.get().error(TAG, e)
            // Guard against SQLiteDiskIOException & ErrnoException
            if (e is SQLiteDiskIOException) {
                e.message?.let { msg ->
                    if (msg.contains("disk I/O error (code 4874)", true)) {
                        errorTracker.addErrorCode(TaskErrorCode.DISK_IS_FULLY)
                        dispatchDownloadState(STATE_ERROR, throwable = e)
                        return Result.failure(e, errorCodes, httpCodes)
                    }
                }
            }
            if (e is IOException) {
                e.message?.let { msg ->
                    if (msg.contains("No space left on device", true)) {
                        errorTracker.addErrorCode(TaskErrorCode.DISK_IS_FULLY)
                        dispatchDownloadState(STATE_ERROR, throwable = e)
                        return Result.failure(e, errorCodes, httpCodes)
                    }
                }
            }
            val noSpaceLeft = if (e is ErrnoException) {
                e.message?.contains("No space left on device", true) ?: false
            } else {
                false
            }
            if (noSpaceLeft) {
                errorTracker.addErrorCode(TaskErrorCode.DISK_IS_FULLY)
                dispatchDownloadState(STATE_ERROR, throwable = e)
                return Result.failure(e, errorCodes, httpCodes)
            }
            // default
            errorTracker.addErrorCode(TaskErrorCode.UNKNOWN)
            dispatchDownloadState(STATE_ERROR, throwable = e)
            return Result.failure(e, errorCodes, httpCodes)
        }

        // Reached after dispatchTask has only queued the blocks, so success here means the
        // download started, not that it finished.
        return Result.success(true)
    }

    @Throws(
        IOException::class,
        IllegalArgumentException::class,
        CancelledException::class,
        PausedException::class,
        DownloadException::class
    )
    /**
     * Reads Content-Length from a HEAD request. A null response, a missing body or a status other
     * than HTTP_PARTIAL or HTTP_SUCCESS becomes RESPONSE_CONTENT_NULL. An empty header throws
     * IllegalArgumentException, which execute maps to PARAM_ERROR.
     */
    private fun fetchDownloadFileSize() {
        try {
            // use closes the response once the header has been read. The status is recorded before
            // it is checked, so failed statuses still appear in httpCodes.
            getResponseHeader(inputData.url)?.use { resp ->
                errorTracker.addHttpCode(resp.code())
                if (resp.body() == null || (resp.code() != HttpKey.HTTP_PARTIAL && resp.code() != HttpKey.HTTP_SUCCESS)) {
                    throw DownloadException(
                        TaskErrorCode.RESPONSE_CONTENT_NULL,
                        "Illegal response, http Code = ${resp.code()}"
                    )
                }
                val contentLength = resp.header(HttpKey.CONTENT_LENGTH)
                if (TextUtils.isEmpty(contentLength)) {
                    throw IllegalArgumentException("Load file size error!")
                }
                // A non-numeric header throws NumberFormatException, which is an
                // IllegalArgumentException and so also ends as PARAM_ERROR.
                inputData.contentLength = contentLength!!.toLong()
            } ?: throw DownloadException(TaskErrorCode.RESPONSE_CONTENT_NULL)
        } catch (e: IOException) {
            // checkTerminated runs first, so a pause or cancel that broke the call is reported as
            // that rather than as an I/O error.
            checkTerminated()
            throw e
        }
    }

    @Throws(IOException::class)
    private fun getResponseHeader(url: String): Response? {
        val req = Request.Builder().url(url).head().build()
        val call = okhttpClient!!.newCall(req)
        (mController as? OkhttpDownloadController)?.currentCall = call
        return call.execute()
    }

    private fun dispatchTask(specs: List<BlockSpec>) {
        specs.forEach { block ->
            val errorTracker = ErrorTracker()
            this.errorTracker.addTracker(errorTracker)

            val blockTask = BlockTask(mainId, block, request, errorTracker).apply {
                synchronized(mLock) {
                    blockTasks.add(this)
                }
            }

            // RetryTaskWrapper handles retries for the block. The StatefulTaskWrapper reports only
            // to this task and uses Dispatchers.UNCONFINED instead of this task's dispatcher.
            val realTask = RetryTaskWrapper(blockTask)

            val listeners = CopyOnWriteArraySet<DownloadListener>()
            listeners.add(this)
            val wrapper = StatefulTaskWrapper(realTask, listeners, Dispatchers.UNCONFINED)

            // Marked PENDING before it is enqueued, so an early finish of another block cannot
            // find every entry successful while this block is still missing from the map.
            mStateMap[blockTask.taskId] = PENDING
            DownloadPool.INSTANCE.enqueue(wrapper)
        }
    }

    /**
     * super.pause runs every time. The PAUSED dispatch and the recycling happen only if execute
     * has not started and this is the first pause or cancel.
     */
    override fun pause() {
        super.pause()
        if (arrived.getAndSet(true)) {
            return
        }
        dispatchDownloadState(STATE_PAUSED)
        dispatcher.execute {
            DownloadPool.INSTANCE.recycleTask(this)
        }
    }

    override fun cancel() {
        super.cancel()
        if (arrived.getAndSet(true)) {
            return
        }
        // Cancel also deletes the merged source file if it exists.
        inputData.sourceFile.deleteWhenExist()
        dispatchDownloadState(STATE_CANCELLED)
        dispatcher.execute {
            DownloadPool.INSTANCE.recycleTask(this)
        }
    }

    /**
     * Merges only when every block in mStateMap is successful. With three blocks, the first two
     * finishes return, and the third starts mergeBlock on that block's callback thread.
     */
    override fun onFinish(taskId: String, info: DownloadInfo) {
        mStateMap[taskId] = STATE_SUCCESSFUL
        if (mStateMap.values.any { it != STATE_SUCCESSFUL }) {
            // Other not finished, wait them.
            return
        }
        if (!mMerging.compareAndSet(false, true)) {
            return
        }
        mergeBlock()
    }

    private fun mergeBlock() {
        dispatchDownloadState(STATE_CHECKING)
        if (inputData.blockSpecs.isEmpty()) {
            errorTracker.addErrorCode(TaskErrorCode.FILE_BLOCK_LIST_SIZE_ZERO) // block size is zero
            dispatchDownloadState(STATE_ERROR)
            return
        }
        try {
            // The first block's file becomes the merged source file, which is verified before it
            // moves to the destination. With a single block, nothing more needs merging.
            renameToTarget(inputData.blockSpecs[0].destFile, inputData.sourceFile)
        } catch (e: DownloadException) {
            errorTracker.addErrorCode(e.code)
            dispatchDownloadState(
                STATE_ERROR,
                throwable = e
            )
            return
        }
        if (inputData.blockSpecs.size == 1) {
            handleMultiFinished()
            return
        }
        // If the join fails, every block's source file is deleted and FILE_BLOCK_MERGE_IO_FAIL is
        // reported.
        if (!BlockHelper.mergeBlock(inputData.blockSpecs, inputData.sourceFile)) {
            inputData.blockSpecs.forEach {
                val file = it.sourceFile
                try {
                    if (file.exists()) file.delete()
                } catch (ignored: Throwable) {
                }
            }
            errorTracker.addErrorCode(TaskErrorCode.FILE_BLOCK_MERGE_IO_FAIL)
            dispatchDownloadState(STATE_ERROR)
            return
        }
        handleMultiFinished()
    }

    private fun handleMultiFinished() {
        try {
            // checkDownloadFinished runs before the rename, so a failed check leaves the joined
            // file at sourceFile and never moves it to destFile.
            checkDownloadFinished()
            renameToTarget(inputData.sourceFile, inputData.destFile)
            dispatchDownloadState(STATE_SUCCESSFUL)
        } catch (e: DownloadException) {
            Logger.get().error(TAG, e)
            errorTracker.addErrorCode(e.code)
            dispatchDownloadState(STATE_ERROR, throwable = e)
        } catch (e: InternalVerifierException) {
            Logger.get().error(TAG, e)
            errorTracker.addErrorCode(e.code)
            dispatchDownloadState(STATE_ERROR, throwable = e)
        } catch (e: VerifierException) {
            Logger.get().error(TAG, e)
            errorTracker.addErrorCode(TaskErrorCode.FILE_VERIFY_FAILED)
            dispatchDownloadState(STATE_ERROR, throwable = e)
        } catch (e: Throwable) {
            Logger.get().error(TAG, e)
            errorTracker.addErrorCode(TaskErrorCode.UNKNOWN)
            dispatchDownloadState(STATE_ERROR, throwable = e)
        } finally {
            // Block source files are removed whether the download succeeds or fails.
            inputData.blockSpecs.forEach {
                val file = it.sourceFile
                try {
                    if (file.exists()) file.delete()
                } catch (ignored: Throwable) {
                }
            }
        }
    }

    /**
     * The block's own progress values are ignored. The task total is the sum of all block lengths,
     * and listeners are told only when the controller reports that a refresh is due for
     * availableSize and interval.
     */
    override fun onLoading(taskId: String, speed: Long, totalSize: Long, loadedSize: Long, progress: Int) {
        mStateMap[taskId] = STATE_LOADING
        // The sum and the speed calculation share mLock, because several block threads call in at
        // the same time.
        val isRefresh = synchronized(mLock) {
            inputData.currentLength = inputData.blockSpecs.sumOf { it.currentLength }
            mController.calculateSpeedAndIsNeedRefresh(
                inputData.currentLength,
                inputData.availableSize,
                inputData.interval
            )
        }
        if (!isRefresh) {
            return
        }
        dispatchDownloadState(STATE_LOADING, speed = mController.speed)
    }

    /**
     * Every block retry counts, and listeners get the running total rather than the block's
     * retryTimes.
     */
    override fun onRetry(taskId: String, retryTimes: Int) {
        mStateMap[taskId] = STATE_RETRY
        mRetryCount.getAndIncrement()
        dispatchDownloadState(STATE_RETRY, retryCount = mRetryCount.get())
    }

    /**
     * Task-level PAUSED is sent only once no block is PENDING, STARTED, LOADING or RETRY. When one
     * of three loading blocks pauses, nothing is sent until the other two stop.
     */
    override fun onPause(taskId: String, totalSize: Long, loadedSize: Long) {
        mStateMap[taskId] = STATE_PAUSED
        mStateMap.forEach { (_, v) ->
            if (v == PENDING
                || v == STATE_START
                || v == STATE_LOADING
                || v == STATE_RETRY
            ) {
                return
            }
        }
        dispatchDownloadState(STATE_PAUSED)
    }

    /**
     * Same roll-up as onPause, for cancel.
     */
    override fun onCancel(taskId: String) {
        mStateMap[taskId] = STATE_CANCELLED
        mStateMap.forEach { (_, v) ->
            if (v == PENDING
                || v == STATE_START
                || v == STATE_LOADING
                || v == STATE_RETRY
            ) {
                return
            }
        }
        dispatchDownloadState(STATE_CANCELLED)
    }

    /**
     * Unlike onPause and onCancel, IDLE also holds the error back. The task error carries the
     * throwable of the last block to fail.
     */
    override fun onError(taskId: String, errorInfo: DownloadErrorInfo) {
        mStateMap[taskId] = STATE_ERROR
        mStateMap.forEach { (_, v) ->
            if (v == PENDING
                || v == STATE_START
                || v == STATE_LOADING
                || v == STATE_RETRY
                || v == IDLE
            ) {
                return
            }
        }
        dispatchDownloadState(STATE_ERROR, throwable = errorInfo.throwable)
    }

    /**
     * CHECKING does not count as active in the roll-ups above.
     */
    override fun onCheck(taskId: String) {
        mStateMap[taskId] = STATE_CHECKING
    }

    private val mStartSent = AtomicBoolean(false)

    /**
     * Only the first block start is forwarded, so listeners see one START for the whole task.
     */
    override fun onStart(taskId: String) {
        if (mStartSent.getAndSet(true)) {
            return
        }
        dispatchDownloadState(STATE_START)
    }

    private fun reportDownloadSuccess() {
        DownloadReporter.get().trackResult(inputData, DownloadReporter.Result(
            true,
            System.currentTimeMillis() - mStartTime,
            mRetryCount.get(),
            mAcceptMsg
        ))
    }

    private fun reportDownloadError(throwable: Throwable? = null) {
        errorCodes?.let {
            if (it.contains(TaskErrorCode.NET_NOT_ALLOWED) || it.contains(TaskErrorCode.STREAM_RESET_EXCEPTION)) {
                return
            }
        }
        DownloadReporter.get()
            .trackResult(
                inputData,
                DownloadReporter.Result(
                    false,
                    System.currentTimeMillis() - mStartTime,
                    mRetryCount.get(),
                    mAcceptMsg,
                    null,
                    errorCodes,
                    httpCodes,
                    throwable
                )
            )
    }

    /**
     * Sets the state first, then posts listener callbacks onto dispatcher and sends runtime events
     * on the calling thread; PENDING only sets the state.
     */
    private fun dispatchDownloadState(
        state: Int,
        speed: Long = 0L,
        retryCount: Int = 0,
        throwable: Throwable? = null
    ) {
        _state.getAndSet(state)
        when (state) {
            PENDING -> { }
            STATE_START -> {
                dispatcher.execute {
                    listeners.forEach {
                        it.onStart(taskId)
                    }
                }
                if (inputData.isBatch) {
                    DownloadRuntime.reportBatchSuccessEvent(inputData.fileName)
                } else {
                    DownloadRuntime.reportEvent("start", hashMapOf(
                        "url" to inputData.fileName,
                        "tag" to (inputData.tag ?: "")
                    ))
                }
            }
            STATE_LOADING -> {
                dispatcher.execute {
                    listeners.forEach {
                        // Computed inside the posted block, so it uses the values at delivery
                        // time. For example, 30 MB of 120 MB gives 25, and an unknown total gives
                        // 0.
                        val total = if (inputData.totalSize > 0) {
                            inputData.totalSize
                        } else {
                            inputData.contentLength
                        }
                        val progress = if (total <= 0) {
                            0
                        } else {
                            (inputData.currentLength * 100 / total).toInt()
                        }
                        it.onLoading(taskId, speed, inputData.availableSize, inputData.currentLength, progress)
                    }
                }
                // Report progress on every 30th refresh
                if (!inputData.isBatch && ++count >= 30) {
                    count = 0
                    DownloadRuntime.reportEvent("progress", hashMapOf(
                        "url" to inputData.fileName,
                        "tag" to (inputData.tag ?: ""),
                        "net" to (if (DownloadRuntime.networkMonitor.isWifiActive) "wifi" else "mobile"),
                        "speed" to speed.toString()
                    ))
                }
            }
            STATE_PAUSED -> {
                dispatcher.execute {
                    listeners.forEach {
                        it.onPause(
                            taskId, inputData.availableSize, inputData.currentLength
                        )
                    }
                }
                if (!inputData.isBatch) {
                    val downloadTime = System.currentTimeMillis() - mStartTime
                    DownloadRuntime.reportEvent("pause", hashMapOf(
                        "url" to inputData.fileName,
                        "tag" to (inputData.tag ?: ""),
                        "net" to (if (DownloadRuntime.networkMonitor.isWifiActive) "wifi" else "mobile"),
                        "retryNum" to mRetryCount.get().toString(),
                        "downloadTime" to downloadTime.toString(),
                        "acceptMsg" to (mAcceptMsg ?: "")
                    ))
                }
            }
            STATE_SUCCESSFUL -> {
                dispatcher.execute {
                    listeners.forEach {
                        // DownloadInfo carries the destination directory and file name.
                        it.onFinish(
                            taskId,
                            DownloadInfo(inputData.dir, inputData.fileName)
                        )
                    }
                }
                if (inputData.isBatch) {
                    DownloadRuntime.reportBatchSuccessEvent(inputData.fileName)
                } else {
                    val downloadTime = System.currentTimeMillis() - mStartTime
                    DownloadRuntime.reportEvent("success", hashMapOf(
                        "url" to inputData.fileName,
                        "tag" to (inputData.tag ?: ""),
                        "net" to (if (DownloadRuntime.networkMonitor.isWifiActive) "wifi" else "mobile"),
                        "retryNum" to mRetryCount.get().toString(),
                        "downloadTime" to downloadTime.toString(),
                        "acceptMsg" to (mAcceptMsg ?: "")
                    ))
                }
            }
            STATE_CHECKING -> {
                dispatcher.execute {
                    listeners.forEach {
                        it.onCheck(taskId)
                    }
                }
            }
            STATE_RETRY -> {
                dispatcher.execute {
                    listeners.forEach {
                        it.onRetry(taskId, retryCount)
                    }
                }
            }
            STATE_CANCELLED -> {
                dispatcher.execute {
                    listeners.forEach {
                        it.onCancel(taskId)
                    }
                }
                if (!inputData.isBatch) {
                    val downloadTime = System.currentTimeMillis() - mStartTime
                    DownloadRuntime.reportEvent("cancel", hashMapOf(
                        "url" to inputData.fileName,
                        "tag" to (inputData.tag ?: ""),
                        "net" to (if (DownloadRuntime.networkMonitor.isWifiActive) "wifi" else "mobile"),
                        "retryNum" to mRetryCount.get().toString(),
                        "downloadTime" to downloadTime.toString(),
                        "acceptMsg" to (mAcceptMsg ?: "")
                    ))
                }
            }
            STATE_ERROR -> {
                dispatcher.execute {
                    listeners.forEach {
                        // The first recorded error code and HTTP code are the main values, falling
                        // back to UNKNOWN and UNKNOWN_HTTP_CODE when none were recorded.
                        it.onError(
                            taskId,
                            DownloadErrorInfo(
                                inputData.availableSize,
                                inputData.currentLength,
                                errorCodes?.firstOrNull() ?: TaskErrorCode.UNKNOWN,
                                httpCodes?.firstOrNull() ?: UNKNOWN_HTTP_CODE,
                                errorCodes, httpCodes, throwable ?: unknownException
                            )
                        )
                    }
                }
                // Unlike the other events, fail is also sent for batch downloads and names the
                // download by url instead of fileName. percentage is a fraction from 0 to 1, for
                // example 0.25 for 25 of 100 bytes.
                DownloadRuntime.reportEvent("fail", hashMapOf(
                    "url" to inputData.url,
                    "tag" to (inputData.tag ?: ""),
                    "net" to (if (DownloadRuntime.networkMonitor.isWifiActive) "wifi" else "mobile"),
                    "percentage" to (inputData.currentLength.toFloat() / inputData.availableSize).toString(),
                    "errorMsg" to (throwable?.message?.takeIf { it.isNotEmpty() } ?: "unknown"),
                    "code" to (errorCodes?.firstOrNull() ?: TaskErrorCode.UNKNOWN).toString(),
                    "httpCode" to (httpCodes?.firstOrNull() ?: UNKNOWN_HTTP_CODE).toString(),
                    "retryNum" to mRetryCount.get().toString(),
                    "downloadTime" to (System.currentTimeMillis() - mStartTime).toString(),
                    "acceptMsg" to (mAcceptMsg ?: "")
                ))
            }
        }
    }

    companion object {
        private const val TAG = "MultiTask"

        // Task states; block tasks report through the same values
        private const val PENDING = 0
        private const val STATE_START = 1
        private const val STATE_LOADING = 2
        private const val STATE_PAUSED = 3
        private const val STATE_RETRY = 4
        private const val STATE_SUCCESSFUL = 5
        private const val STATE_CHECKING = 6
        private const val STATE_ERROR = 7
        private const val STATE_CANCELLED = 8
        /**
         * IDLE is the initial state and has no branch in dispatchDownloadState.
         */
        private const val IDLE = 9
    }
}
