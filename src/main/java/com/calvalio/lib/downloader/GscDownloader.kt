/*
 * A process-wide singleton that sets up the download runtime once and then forwards pause, cancel
 * and progress queries both to the in-process DownloadPool and to a DownloadClient serving the
 * download process. The initialize call must come first, from Application.onCreate. It stores the
 * application context, registers foreground and background listeners that report timing events,
 * applies an optional config, starts network monitoring and the delegating tracker, and sets up
 * notifications. Building the instance also initializes DownloadPool with a task factory.
 */
package com.calvalio.lib.downloader

import android.app.Application
import android.content.Context
import android.os.AsyncTask
import android.os.RemoteException
import com.calvalio.lib.downloader.internal.DownloadRuntime
import com.calvalio.lib.downloader.internal.Logger
import com.calvalio.lib.downloader.internal.core.DownloadPool
import com.calvalio.lib.downloader.internal.core.LifecycleTaskFactory
import com.calvalio.lib.downloader.internal.process.DownloadClient
import com.calvalio.lib.downloader.internal.trackers.DelegatingTracker
import com.calvalio.lib.downloader.internal.trackers.LifecycleTracker
import com.calvalio.lib.downloader.lifecycle.ActivityLifecycleMonitor
import com.calvalio.lib.downloader.lifecycle.AppLifecycleListener
import com.calvalio.lib.downloader.service.DownloadNotificationManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * GSC 下载器核心类，提供下载的增删管理和其它查询，下载任务和下载信息获取需要获取具体类型的 [TaskFactory]
 * 来构建对应类型的请求
 */
class GscDownloader private constructor(private val appContext: Context) : TaskManager {
    companion object {
        /**
         * Paired with the synchronized block in getInstance, this gives double-checked locking, so
         * other threads see a fully built instance.
         */
        @Volatile
        private var INSTANCE: GscDownloader? = null
        private val sInitialized = AtomicBoolean(false)

        @JvmStatic
        fun getInstance(context: Context): GscDownloader {
            return INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so the singleton never holds on to an
                // Activity passed in by a caller.
                INSTANCE ?: GscDownloader(context.applicationContext).also { INSTANCE = it }
            }
        }

        @JvmStatic
        fun get(context: Context): TaskFactory {
            // The instance is shared, but each call builds a new factory.
            return getInstance(context).newTaskFactory(context)
        }

        /**
         * 必须在应用启动时调用的初始化方法（在 Application.onCreate 中）
         * 
         * 该方法会：
         * 1. 保存应用上下文
         * 2. 设置 Application 以自动检测前后台状态
         * 3. 初始化 GscDownloader 实例
         * 4. 启动下载追踪器
         * 
         * @param context 应用上下文
         */
        @JvmStatic
        fun initialize(context: Context) {
            initialize(context, null)
        }

        /**
         * 必须在应用启动时调用的初始化方法（在 Application.onCreate 中）
         * 
         * 该方法会：
         * 1. 保存应用上下文
         * 2. 设置 Application 以自动检测前后台状态
         * 3. 初始化 GscDownloader 实例
         * 4. 启动下载追踪器
         * 
         * @param context 应用上下文
         */
        @JvmStatic
        fun initialize(context: Context, config: DownloadConfig?) {
            // This returns before the initialized flag is set, so a later call with a usable
            // context can still initialize.
            if (context.applicationContext == null) {
                Logger.get().error("GscDownloader", "initialize: context is null or applicationContext is null")
                return
            }
            // getAndSet lets only the first call proceed. Later calls are ignored, even if they
            // pass a different config.
            if (sInitialized.getAndSet(true)) {
                return
            }

            DownloadRuntime.context = context.applicationContext


            // The cast throws ClassCastException if the application context is not an Application.
            ActivityLifecycleMonitor.getInstance().init(context.applicationContext as Application)

            // 添加应用前后台监听器
            ActivityLifecycleMonitor.getInstance().addListener(object : AppLifecycleListener {
                // Zero means no background event yet, so the first foreground report has no
                // duration. Example: background at 10000 ms and foreground at 13500 ms gives
                // duration "3500".
                private var lastBackgroundTime = 0L
                
                override fun onAppForeground() {
                    Logger.get().debug("GscDownloader", "App moved to foreground")
                    
                    // 上报应用进入前台的埋点
                    val map = mutableMapOf<String, String>()
                    if (lastBackgroundTime > 0) {
                        val backgroundDuration = System.currentTimeMillis() - lastBackgroundTime
                        map["duration"] = backgroundDuration.toString()
                    }
                    map["ts"] = System.currentTimeMillis().toString()
                    DownloadRuntime.reportEvent("multi_file_download", "app_foreground", map)
                }

                override fun onAppBackground() {
                    Logger.get().debug("GscDownloader", "App moved to background")
                    
                    // 上报应用进入后台的埋点
                    val map = mutableMapOf<String, String>()
                    lastBackgroundTime = System.currentTimeMillis()
                    map["ts"] = lastBackgroundTime.toString()
                    DownloadRuntime.reportEvent("multi_file_download", "app_background", map)
                }
            })

            // A null config skips provide.
            config?.let {
                DownloadRuntime.provide(it)
            }

            DefaultNetworkMonitor.getInstance().init(context)

            // getInstance creates the singleton here if needed. Its init block then sets up
            // DownloadPool before tracking starts.
            getInstance(context).delegatingTracker.startTracking()

            DownloadNotificationManager.initialize(context.applicationContext)
        }
    }

    /**
     * This is declared above the init block, so the lazy delegate already exists when init calls
     * newTaskFactory.
     */
    private val delegatingTracker by lazy { DelegatingTracker(appContext) }

    internal val downloadClient = DownloadClient(appContext, AsyncTask.SERIAL_EXECUTOR)

    init {
        DownloadPool.INSTANCE.initialize(appContext, newTaskFactory(appContext))
    }

    private fun newTaskFactory(context: Context): TaskFactory {
        // Only a tracker whose exact class is LifecycleTracker matches, not a subclass. If none
        // matches, the factory gets null.
        val tracker = delegatingTracker.mTrackers.find {
            it.javaClass == LifecycleTracker::class.java
        } as? LifecycleTracker
        return LifecycleTaskFactory(context, tracker)
    }

    @Throws(RemoteException::class)
    override fun pauseAll() {
        // The local pool is paused first. If the remote call throws RemoteException, local tasks
        // stay paused.
        DownloadPool.INSTANCE.pauseAll()
        downloadClient.pauseAll()
    }

    // 本进程与下载进程都需要处理，使用 or 避免短路
    override fun pause(taskId: String): Boolean {
        return DownloadPool.INSTANCE.pause(taskId) or
            downloadClient.pause(taskId)
    }

    /**
     * As in pause, both sides always run, and the result is true if either side returns true.
     */
    override fun cancel(taskId: String): Boolean {
        return DownloadPool.INSTANCE.cancel(taskId) or
            downloadClient.cancel(taskId)
    }

    override fun pauseByUrl(url: String): Boolean {
        return DownloadPool.INSTANCE.pauseByUrl(url) or
            downloadClient.pauseByUrl(url)
    }

    override fun cancelByUrl(url: String): Boolean {
        return DownloadPool.INSTANCE.cancelByUrl(url) or
            downloadClient.cancelByUrl(url)
    }

    @Throws(RemoteException::class)
    override fun queryProgress(taskId: String): Int {
        val localProgress = DownloadPool.INSTANCE.queryProgress(taskId)
        // A local result of 0 is treated as unknown and falls back to the remote process. So a
        // task that is truly at 0 locally still costs a remote query.
        return if (localProgress != 0) localProgress
        else downloadClient.queryProgress(taskId)
    }
}
