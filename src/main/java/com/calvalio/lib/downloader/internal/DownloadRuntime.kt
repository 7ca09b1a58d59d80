/*
 * Holds process-wide download state. Executors, the OkHttp client and storage settings read the
 * DownloadConfig delegate installed by provide on every access and fall back to defaults when it
 * is absent. Events go to Track through three reporter lambdas. File names from multi-file
 * downloads are buffered in two locked lists and sent as one joined event, either when a list
 * reaches 30 or when flushBatchEvent runs.
 */
package com.calvalio.lib.downloader.internal

import android.content.Context
import android.provider.Settings
import com.base.trackingdata.Track
import com.base.trackingdata.constants.LogLevel
import com.calvalio.lib.downloader.DefaultNetworkMonitor
import com.calvalio.lib.downloader.Download
import com.calvalio.lib.downloader.DownloadConfig
import com.calvalio.lib.downloader.internal.core.ThreadPoolFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * 下载通用对象（全局性）
 */
internal object DownloadRuntime {
    /**
     * Only isProxyConnected reads this; while it is null the system proxy setting is skipped and
     * only JVM properties decide the result.
     */
    var context: Context? = null

    // Delegate, 在 provide 的时候注入
    var delegate: DownloadConfig? = null

    // 批量进行日志上报，每满 30 条上报一次
    val startEventList = mutableListOf<String>()
    val successEventList = mutableListOf<String>()

    /**
     * The logger is swapped only when the config carries one, but the delegate is always replaced,
     * so later reads of the getters below see the new config.
     */
    fun provide(config: DownloadConfig) {
        config.logger?.also(Logger::setLogger) // 替换 Logger

        this.delegate = config // 替换 Delegate
    }

    /**
     * With no delegate, ThreadPoolFactory.default is asked for an executor on each read.
     */
    val singlePoolExecutor: ThreadPoolExecutor
        get() = delegate?.singleThreadExecutor ?: ThreadPoolFactory.default.createSingleExecutor()

    /**
     * Uses the same fallback rule as singlePoolExecutor, taking the factory's multi-thread
     * executor instead.
     */
    val multiPoolExecutor: ThreadPoolExecutor
        get() = delegate?.multiThreadExecutor ?: ThreadPoolFactory.default.createMultiExecutor()

    /**
     * Without a delegate client, callers share the one lazily built defaultOkhttpClient.
     */
    val okHttpClient: OkHttpClient
        get() = delegate?.okHttpClient ?: defaultOkhttpClient

    val networkMonitor: Download.NetworkMonitor
        get() = DefaultNetworkMonitor.getInstance()


    val storageService: Download.StorageService?
        get() = delegate?.storageService

    val enableForegroundService: Boolean
        get() = delegate?.enableForegroundService ?: false


    fun reportEvent(eventId: String, columns: Map<String, String>) {
        defaultReporter.invoke(eventId, columns)
    }

    //多文件下载批量上报
    fun reportBatchStartEvent(fileName: String) {
        synchronized(startEventList) {
            startEventList.add(fileName)
            // Because sendBatch clears the list, this fires exactly when the 30th name arrives: 29
            // queued plus one more sends a single event listing all 30.
            if (startEventList.size >= 30) {
                sendBatch(startEventList, "batch_start")
            }
        }
    }

    fun reportBatchSuccessEvent(fileName: String) {
        synchronized(successEventList) {
            successEventList.add(fileName)
            if (successEventList.size >= 30) {
                sendBatch(successEventList, "batch_success")
            }
        }
    }

    fun flushBatchEvent() {
        if (startEventList.isNotEmpty()) {
            synchronized(startEventList) {
                // The emptiness is checked again under the lock because another thread may have
                // sent and cleared the list between the unlocked check and taking the lock.
                if (startEventList.isNotEmpty()) {
                    sendBatch(startEventList, "batch_start")
                }
            }
        }
        if (successEventList.isNotEmpty()) {
            synchronized(successEventList) {
                if (successEventList.isNotEmpty()) {
                    sendBatch(successEventList, "batch_success")
                }
            }
        }
    }

    /**
     * Sends the names as one comma-joined event and empties the list; callers hold its lock.
     */
    private fun sendBatch(events: MutableList<String>, eventId: String) {
        defaultReporterV2.invoke(
                "multi_file_download",
                eventId,
                mapOf("files" to events.joinToString(separator = ","))
        )
        // The list is cleared only after the reporter returns; if the reporter throws, the names
        // stay queued for the next send.
        events.clear()
    }

    fun reportEvent(pageName: String, eventId: String, columns: Map<String, String>) {
        defaultReporterV2.invoke(pageName, eventId, columns)
    }

    fun reportEvent(isForce: Boolean, pageName: String, eventId: String, columns: Map<String, String>) {
        defaultReporterV3.invoke(isForce, pageName, eventId, columns)
    }

    fun isProxyConnected(): Boolean {
        val proxyHost = System.getProperty("http.proxyHost")
        val proxyPort = System.getProperty("http.proxyPort")
        if (!proxyHost.isNullOrEmpty() && !proxyPort.isNullOrEmpty()) {
            return true
        }
        context?.let {
            val proxyStr = Settings.Secure.getString(it.contentResolver, "http_proxy")
            // The setting must split on ':' into exactly two non-empty parts: "host:8080" gives
            // true, while "host" or "host:" gives false.
            return proxyStr?.split(":")?.takeIf { ele -> ele.size == 2 }?.takeIf { ele -> ele[0].isNotEmpty() && ele[1].isNotEmpty() } != null
        }
        return false
    }

}

/**
 * Passes false as Track's first flag with "file_download" as the page; defaultReporterV2 fixes
 * that flag to true, and defaultReporterV3 lets the caller choose it.
 */
val defaultReporter: (String, Map<String, String>) -> Unit = { eventId, extra ->
    Track.getInstance().reportCustomEvent(false, "file_download", eventId, "file_download", LogLevel.normal.level, extra)
}

val defaultReporterV2: (String, String, Map<String, String>) -> Unit = { pageName, eventId, extra ->
    Track.getInstance().reportCustomEvent(true, pageName, eventId, pageName, LogLevel.normal.level, extra)
}

val defaultReporterV3: (Boolean, String, String, Map<String, String>) -> Unit = { isForce, pageName, eventId, extra ->
    Track.getInstance().reportCustomEvent(isForce, pageName, eventId, pageName, LogLevel.normal.level, extra)
}

internal val defaultOkhttpClient by lazy { buildOkhttpClient() }

/**
 * The new Dispatcher becomes the receiver, so this in the builder is that dispatcher. The per-host
 * limit scales with cores, so 8 cores allow 32 requests per host under a total cap of 100.
 */
internal fun buildOkhttpClient(): OkHttpClient = with(Dispatcher()) {
    maxRequestsPerHost = Runtime.getRuntime().availableProcessors() * 4
    maxRequests = 100

    OkHttpClient.Builder()
            // setup connection timeout
            .connectTimeout(15000, TimeUnit.MILLISECONDS)
            .readTimeout(15000, TimeUnit.MILLISECONDS)
            .writeTimeout(15000, TimeUnit.MILLISECONDS)
            // setup caching configs
            .cache(null)
            // setup client configs
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .dispatcher(this)
            .build()
}

// 最多成功任务存储数量
const val DEFAULT_SUCCESS_TASK_RECORD_COUNT = 1000
