/*
 * Builds download tasks from fluent settings. Each setter stores one option and returns the same
 * instance, so calls can be chained. build() and asCrossProcess().build() copy the current options
 * into a TaskSpec: MultiSpec when taskType is TaskType.MULTI, otherwise SingleSpec. They then
 * create the matching task and wrap it for lifecycle tracking or for running in another process.
 * rid is generated once per request object, so every task built from the same request carries the
 * same rid. Listeners are copied into a new set at build time, so listeners added afterwards do
 * not reach tasks that were already built.
 */
package com.calvalio.lib.downloader.internal.core

import android.content.Context

import androidx.collection.ArrayMap

import com.calvalio.lib.downloader.AsyncableTask
import com.calvalio.lib.downloader.CrossProcessRequest
import com.calvalio.lib.downloader.Dispatchers
import com.calvalio.lib.downloader.DownloadConfig
import com.calvalio.lib.downloader.DownloadRequest
import com.calvalio.lib.downloader.DownloadVerifier
import com.calvalio.lib.downloader.Task
import com.calvalio.lib.downloader.annotation.DownloadPriority
import com.calvalio.lib.downloader.annotation.TaskType
import com.calvalio.lib.downloader.internal.DownloadRequestInternal
import com.calvalio.lib.downloader.internal.LoggerOwner
import com.calvalio.lib.downloader.internal.multi.MultiTask
import com.calvalio.lib.downloader.internal.process.ProcessTaskWrapper
import com.calvalio.lib.downloader.internal.single.OkSingleDownloadTask
import com.calvalio.lib.downloader.internal.single.OkioDownloadTask
import com.calvalio.lib.downloader.internal.spec.FILE_SUFFIX_TEMP
import com.calvalio.lib.downloader.internal.spec.FLAG_ALLOW_BREAK_CONTINUING
import com.calvalio.lib.downloader.internal.spec.FLAG_CROSS_PROCESS
import com.calvalio.lib.downloader.internal.spec.FLAG_DISALLOW_PERSISTENT
import com.calvalio.lib.downloader.internal.spec.MultiSpec
import com.calvalio.lib.downloader.internal.spec.SingleSpec
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.trackers.LifecycleTracker
import com.calvalio.lib.downloader.listener.DownloadListener

import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

internal class DownloadRequestImpl(
    private val context: Context,
    private val taskType: Int,
    private val lifecycleTracker: LifecycleTracker?,
    url: String
) : DownloadRequestInternal, VerifierFactory, LoggerOwner {
    private var url: String
    private var dir: String
    private var fileName: String
    private var md5: String? = null
    private var netPolicy = 3
    private var retryTime: Int = 3
    private var speedLimit: Int = -1
    private var totalSize: Long = 0
    private var tag = "game"
    private var sourceType: Int = 0
    private var intercept = false
    private var isBatch = false
    private var rejectedWhenFileExists = false
    private var downloadFileSuffix = FILE_SUFFIX_TEMP
    private var downloadVerifier: DownloadVerifier? = null
    private val listeners: MutableList<DownloadListener> = mutableListOf()
    private var priority: Int = DownloadPriority.NORMAL
    private var interval: Long = 1000L
    private var dispatcher: Dispatchers = Dispatchers.UI
    private var flag: Int = FLAG_ALLOW_BREAK_CONTINUING

    private var headers: MutableMap<String, String>? = null
    private val rid = UUID.randomUUID().toString()

    init {
        // The default target directory sits under the app's private files directory.
        dir = File(context.filesDir, DownloadConfig.DEFAULT_FILE_DIR).absolutePath
        this.url = url
        // When no separate name is given, the whole url string becomes the file name; an empty url
        // falls back to the placeholder.
        fileName = if (url.isEmpty()) DownloadConfig.DEFAULT_FILE_NAME_PLACEHOLDER else url
    }

    override fun into(dir: String): DownloadRequest = apply {
        this.dir = dir
    }

    override fun url(url: String): DownloadRequestInternal = apply {
        this.url = url
    }

    override fun fileName(fileName: String): DownloadRequest = apply {
        this.fileName = if (fileName.isEmpty()) DownloadConfig.DEFAULT_FILE_NAME_PLACEHOLDER else fileName
    }

    override fun retryTime(retryTime: Int): DownloadRequest = apply {
        this.retryTime = retryTime
    }

    override fun networkOn(network: Int): DownloadRequest = apply {
        netPolicy = network
    }

    override fun speedLimit(speedLimit: Int): DownloadRequest = apply {
        this.speedLimit = speedLimit
    }

    override fun priority(priority: Int): DownloadRequest = apply {
        this.priority = priority
    }

    override fun totalSize(totalSize: Long): DownloadRequest = apply {
        this.totalSize = totalSize
    }

    override fun md5(md5: String?): DownloadRequest = apply {
        this.md5 = md5
    }

    override fun sourceType(sourceType: Int): DownloadRequest = apply {
        this.sourceType = sourceType
    }

    override fun isBatch(isBatch: Boolean): DownloadRequestInternal = apply {
        this.isBatch = isBatch
    }

    override fun addListener(listener: DownloadListener): DownloadRequest = apply {
        listeners.add(listener)
    }

    override fun intercept(intercept: Boolean): DownloadRequest = apply {
        this.intercept = intercept
    }

    override fun rejectedWhenFileExists(): DownloadRequest = apply {
        this.rejectedWhenFileExists = true
    }

    override fun disallowPersistent(): DownloadRequest = apply {
        // This only ever sets the bit; no setter here clears it again.
        flag = flag or FLAG_DISALLOW_PERSISTENT
    }

    override fun downloadFileSuffix(suffix: String): DownloadRequest = apply {
        this.downloadFileSuffix = suffix
    }

    override fun allowBreakContinuing(allowBreakContinuing: Boolean): DownloadRequest =
        apply {
            // Sets or clears only the break-continuing bit and leaves other bits such as
            // FLAG_DISALLOW_PERSISTENT untouched. With flag == FLAG_ALLOW_BREAK_CONTINUING,
            // passing false leaves 0.
            flag = if (allowBreakContinuing) {
                flag or FLAG_ALLOW_BREAK_CONTINUING
            } else {
                flag and FLAG_ALLOW_BREAK_CONTINUING.inv()
            }
        }

    override fun addHeader(name: String, value: String): DownloadRequest = apply {
        // The header map is created on the first header. A repeated name replaces the earlier
        // value.
        var heads = headers
        if (heads == null) {
            heads = ArrayMap()
            headers = heads
        }
        heads[name] = value
    }

    override fun verifier(downloadVerifier: DownloadVerifier): DownloadRequest = apply {
        this.downloadVerifier = downloadVerifier
    }

    override fun callbackOn(dispatcher: Dispatchers): DownloadRequest = apply {
        this.dispatcher = dispatcher
    }

    /**
     * Each call returns a new view over this request. Its build() reads the options as they are at
     * that moment.
     */
    override fun asCrossProcess(): CrossProcessRequest = CrossProcessRequestImpl()

    private inner class CrossProcessRequestImpl : CrossProcessRequest {
        override fun build(): AsyncableTask {
            // FLAG_CROSS_PROCESS is added only to this copy of the flag, so the request's own flag
            // and any later build() stay unchanged.
            val newTask = buildTaskInternal(flag or FLAG_CROSS_PROCESS)
            return ProcessTaskWrapper(context, newTask)
        }
    }

    /**
     * The arguments are positional. MultiSpec gets priority before interval, while SingleSpec gets
     * interval before priority, so any edit must follow each constructor's own order. The
     * dispatcher is stored as its enum ordinal, so reordering the Dispatchers entries changes what
     * these specs hold.
     */
    private fun measureSpec(flag: Int): TaskSpec = if (taskType == TaskType.MULTI) {
        MultiSpec(
            url,
            dir,
            fileName,
            md5,
            sourceType,
            rid,
            netPolicy,
            retryTime,
            speedLimit,
            totalSize,
            priority,
            interval,
            intercept,
            tag,
            rejectedWhenFileExists,
            dispatcher.ordinal,
            flag,
            headers,
            downloadFileSuffix,
            isBatch
        )
    } else {
        SingleSpec(
            url,
            dir,
            fileName,
            md5,
            sourceType,
            rid,
            netPolicy,
            retryTime,
            speedLimit,
            totalSize,
            interval,
            priority,
            taskType,
            intercept,
            tag,
            rejectedWhenFileExists,
            dispatcher.ordinal,
            flag,
            headers,
            downloadFileSuffix,
            isBatch
        )
    }

    private fun buildTaskInternal(flag: Int): DownloadTask<*> {
        val spec = measureSpec(flag)
        val innerTask = when (spec) {
            is MultiSpec -> {
                createMultiTask(spec)
            }
            is SingleSpec -> {
                createSingleTask(spec)
            }
            else -> {
                // Only reachable if measureSpec returns some other TaskSpec subtype.
                throw AssertionError("${spec.javaClass.canonicalName} is not supported.")
            }
        }
        return innerTask
    }

    override fun build(): Task {
        val innerTask = buildTaskInternal(flag)
        // The normal path wraps the task in LifecycleTaskWrapper with the tracker, which may be
        // null. The cross-process path uses ProcessTaskWrapper instead.
        return LifecycleTaskWrapper(context, lifecycleTracker, innerTask)
    }

    override fun create(spec: TaskSpec): DownloadVerifier {
        val verifier = downloadVerifier
        // A verifier set through verifier() wins. Otherwise the VerifierFactory companion creates
        // one from the spec.
        return verifier ?: VerifierFactory.create(spec)
    }

    override val logTag: String
        get() = "DownloadRequest"

    /**
     * Multi tasks receive the listeners, verifier and dispatcher directly and get no
     * RetryTaskWrapper or StatefulTaskWrapper here.
     */
    private fun createMultiTask(taskSpec: MultiSpec): DownloadTask<*> {
        val uiEventListeners: CopyOnWriteArraySet<DownloadListener> = CopyOnWriteArraySet(listeners)
        val verifier = create(taskSpec)
        return MultiTask(
            taskSpec,
            uiEventListeners,
            verifier,
            this,
            dispatcher
        )
    }

    private fun createSingleTask(singleSpec: SingleSpec): DownloadTask<*> {
        // TaskType.OKIO selects the Okio-based task, and every other single type uses
        // OkSingleDownloadTask.
        val innerTask: DownloadTask<*> = if (singleSpec.taskType == TaskType.OKIO) {
            OkioDownloadTask(singleSpec, create(singleSpec), this)
        } else {
            OkSingleDownloadTask(singleSpec, this, downloadVerifier = create(singleSpec))
        }
        // A retryTime of zero or less skips the retry layer entirely.
        val taskWithRetry = if (retryTime > 0) {
            RetryTaskWrapper(innerTask)
        } else {
            innerTask
        }
        // The outermost layer gets its own snapshot of the listeners and the dispatcher for
        // callbacks.
        return StatefulTaskWrapper(
            taskWithRetry,
            CopyOnWriteArraySet(listeners),
            dispatcher,
        )
    }
}
