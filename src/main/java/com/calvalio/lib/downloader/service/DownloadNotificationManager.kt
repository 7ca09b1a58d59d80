/*
 * Owns the notification channel and builds the notifications that DownloadForegroundService shows,
 * as one process-wide instance. initialize must run before getInstance, which throws otherwise.
 * The first call creates the instance from the application context, and the constructor registers
 * the low-importance channel at once. Every notification is posted under the same ID, so
 * showNotification and the service's startForeground replace one another's notice instead of
 * stacking.
 */
package com.calvalio.lib.downloader.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.Locale

class DownloadNotificationManager private constructor(private val context: Context) {

    // 延迟初始化通知管理器
    private val notificationManager by lazy {
        // Resolved on first use, which is the channel creation in init on API 26 and up.
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    companion object {
        @Volatile
        private var instance: DownloadNotificationManager? = null

        // 通知渠道配置
        private const val CHANNEL_ID = "gsc_download_channel"
        private const val CHANNEL_NAME = "下载服务"

        const val NOTIFICATION_ID = 1001

        /**
         * 必须先调用此方法初始化
         */
        fun initialize(context: Context) {
            if (instance == null) {
                // Double-checked locking on the @Volatile field lets later calls skip the lock and
                // keeps two threads from creating two instances; only the first context passed is
                // kept, as its application context.
                synchronized(this) {
                    if (instance == null) {
                        instance = DownloadNotificationManager(context.applicationContext)
                    }
                }
            }
        }

        fun getInstance(): DownloadNotificationManager {
            return instance ?: throw IllegalStateException("DownloadNotificationManager未初始化，请先调用initialize(context)")
        }

        // 检查是否已初始化
        val isInitialized: Boolean
            get() = instance != null
    }

    // 初始化时创建通知渠道
    init {
        createNotificationChannel()
    }

    // 创建通知渠道（Android 8.0+）
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notice without sound; creating a channel again with an
            // existing ID does not reset settings the user has changed.
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW // 避免打扰用户
            ).apply {
                description = "下载服务运行中"
                setShowBadge(false) // 不显示角标
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    // 构建前台服务通知
    fun buildNotification(
        title: String = "下载服务运行中",
        content: String = "下载任务进行中...",
        intent: PendingIntent? = null,
        progress: Int? = 0,
        showProgress: Boolean = false,
        indeterminate: Boolean = false,
    ): Notification {
        // On API 26 and up, the channel's importance decides how the notice behaves, and the
        // builder priority only applies below that.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true) // 设置为常驻通知，避免用户滑动删除
            .setAutoCancel(false)
        if (showProgress) {
            // A null progress draws as 0, and indeterminate swaps the bar for an animation that
            // ignores the value.
            builder.setProgress(100, progress ?: 0, indeterminate) // 进度 0-100，是否不确定进度
        }
        // 设置点击行为（例如打开应用主界面）
        intent?.let {
            builder.setContentIntent(it)
        }

        return builder.build()
    }

    fun buildFinishNotification(
        title: String = "下载服务运行中",
        content: String = "下载任务进行中...",
        intent: PendingIntent? = null,
    ): Notification {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(false) // 允许用户滑动删除
            .setAutoCancel(true)

        // 设置点击行为（例如打开应用主界面）
        intent?.let {
            builder.setContentIntent(it)
        }

        return builder.build()
    }


    fun showNotification(notification: Notification) {
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    // 工具方法：格式化文件大小
    private fun formatSize(bytes: Long): String {
        // Uses 1024-based units with two decimals in the default locale, so the decimal separator
        // may be a comma; 1536 gives 1.50KB and 1048576 gives 1.00MB.
        return when {
            bytes < 1024 -> "${bytes}B"
            bytes < 1024 * 1024 -> "${String.format(Locale.getDefault(), "%.2fKB", bytes / 1024.0)}"
            bytes < 1024 * 1024 * 1024 -> "${
                String.format(
                    Locale.getDefault(),
                    "%.2fMB",
                    bytes / (1024.0 * 1024)
                )
            }"

            else -> "${
                String.format(
                    Locale.getDefault(),
                    "%.2fGB",
                    bytes / (1024.0 * 1024 * 1024)
                )
            }"
        }
    }

}
