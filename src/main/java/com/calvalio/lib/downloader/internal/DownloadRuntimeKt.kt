@file:JvmName("DownloadRuntimeKt")

package com.calvalio.lib.downloader.internal

import com.base.trackingdata.Track
import com.base.trackingdata.constants.LogLevel
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * Fixed page "file_download" with isForce false; V2 always forces, and V3 lets the caller choose.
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

internal fun buildOkhttpClient(): OkHttpClient = with(Dispatcher()) {
    // For example, 8 cores allow 32 concurrent requests per host, within 100 overall.
    maxRequestsPerHost = Runtime.getRuntime().availableProcessors() * 4
    maxRequests = 100

    // No HTTP cache; 15 s connect, read and write timeouts; redirects are followed and failed
    // connections are retried.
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
