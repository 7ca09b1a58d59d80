/*
 * Runs the downloads' foreground service and keeps its single notification in step with what
 * callers send. Callers launch it through the companion start with an Intent whose EXTRA_ACTION
 * picks the handler in onStartCommand. EXTRA_TITLE, EXTRA_CONTENT, EXTRA_PROGRESS and
 * EXTRA_PENDING_INTENT fill in the notification built by DownloadNotificationManager, which must
 * already be initialized. ACTION_START must come first, because it alone sets the tap
 * PendingIntent that later updates reuse. Between onCreate and onDestroy the service listens to
 * ActivityLifecycleMonitor, and it drops its notification whenever the app comes to the
 * foreground, while the service keeps running.
 */
package com.calvalio.lib.downloader.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import com.calvalio.lib.downloader.internal.DownloadRuntime
import com.calvalio.lib.downloader.internal.Logger
import com.calvalio.lib.downloader.lifecycle.ActivityLifecycleMonitor
import com.calvalio.lib.downloader.lifecycle.AppLifecycleListener
import com.calvalio.lib.downloader.utils.ActivityUtils

class DownloadForegroundService : Service(), AppLifecycleListener {

    companion object {
        const val EXTRA_ACTION: String = "extra_action"
        const val EXTRA_TITLE: String = "extra_title"
        const val EXTRA_CONTENT: String = "extra_content"
        const val EXTRA_PROGRESS: String = "extra_progress"
        const val EXTRA_PENDING_INTENT: String = "extra_pending_intent"
        const val ACTION_START: String = "action_start"
        const val ACTION_FINISH: String = "action_finish"
        const val ACTION_STOP: String = "action_stop"
        const val ACTION_UPDATE_PROGRESS: String = "action_update_progress"
        const val ACTION_DISMISS_NOTIFICATION: String = "action_dismiss_notification"
        const val ACTION_INFO = "action_info"

        /**
         * On API 26+ the service must call startForeground soon after this. That is why start,
         * updateProgress, info, finish and stop all call startForeground, also when finish and
         * stop return early.
         */
        fun start(context: Context, intent: Intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 8.0以上只能通过startForegroundService启动前台服务
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    val TAG: String = "DownloadForegroundService"

    // 当前前台通知
    private lateinit var notification: Notification

    /**
     * Set only by initPendingIntent during ACTION_START, and reused by updateProgress, info and
     * finish. It stays null until a start runs, and it is left unchanged when no launcher activity
     * is found.
     */
    private var pendingIntent: PendingIntent? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // 注册应用状态监听
        ActivityLifecycleMonitor.getInstance().addListener(this)
    }

    /**
     * Highest progress reported so far, or -1 before the first update; it only grows, so repeated
     * or lower values send no event.
     */
    var mProgress = -1

    /**
     * Builds the tap target from the caller's Intent or, if there is none, from the launcher
     * activity. Request code 0 with FLAG_UPDATE_CURRENT means an equal Intent reuses the earlier
     * PendingIntent with its extras replaced. FLAG_IMMUTABLE is added only from API 23, where the
     * flag exists.
     */
    fun initPendingIntent(pending: Intent?) {
        if (pending != null) {
            pending.putExtra("platform_download_notification", "test")
            pendingIntent = PendingIntent.getActivity(
                this,
                0,
                pending,
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        } else {
            val activity = ActivityUtils.getLauncherActivity(this)
            activity ?: return

            val intent = Intent(this, activity)
            // NEW_TASK is needed to start an activity from outside one; CLEAR_TOP with SINGLE_TOP
            // brings an existing launcher activity instance to the front instead of stacking a new
            // one.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.get().debug(TAG, "onStartCommand: action=${intent?.extras?.getString(EXTRA_ACTION)}")
        // A null intent or one without EXTRA_ACTION returns at once, and unknown actions fall
        // through the when to the same return.
        val action = intent?.extras?.getString(EXTRA_ACTION) ?: return START_NOT_STICKY

        when (action) {
            ACTION_START -> start(intent)
            ACTION_UPDATE_PROGRESS -> updateProgress(intent)
            ACTION_INFO -> info(intent)
            ACTION_STOP -> stop()
            ACTION_FINISH -> finish(intent)
            ACTION_DISMISS_NOTIFICATION -> {
                // 无需处理
            }
        }

        return START_NOT_STICKY

    }

    fun start(intent: Intent) {
        initPendingIntent(intent.extras?.getParcelable(EXTRA_PENDING_INTENT))
        // 创建初始通知
        notification = DownloadNotificationManager.getInstance().buildNotification(
            intent.extras?.getString(EXTRA_TITLE).toString(),
            intent.extras?.getString(EXTRA_CONTENT).toString(),
            pendingIntent
        )
        // This satisfies the startForeground owed after startForegroundService in the companion;
        // the delayed check below may take this notification away again.
        startForeground(DownloadNotificationManager.NOTIFICATION_ID, notification)

        // After 100 ms on the main thread, the app's foreground state is checked;
        // stopForeground(true) removes only the notification, as onAppForeground does, and the
        // service keeps running.
        Handler(mainLooper).postDelayed({
            // 检查应用是否在前台
            val isAppInForeground = ActivityLifecycleMonitor.getInstance().isAppInForeground()
            if (isAppInForeground) {
                // 应用在前台，取消通知显示
                stopForeground(true)
            }
        }, 100)
    }

    fun updateProgress(intent: Intent) {
        // Rebuilds the notification with a bar out of 100. Calling toString on a nullable String
        // turns a missing title or content into the text "null" rather than the builder's default.
        notification = DownloadNotificationManager.getInstance().buildNotification(
            intent.extras?.getString(EXTRA_TITLE).toString(),
            intent.extras?.getString(EXTRA_CONTENT).toString(),
            pendingIntent,
            intent.extras?.getInt(EXTRA_PROGRESS),
            true
        )
        startForeground(DownloadNotificationManager.NOTIFICATION_ID, notification)
        DownloadNotificationManager.getInstance().showNotification(notification)

        // extras cannot be null here, since onStartCommand read the action from them, and getInt
        // gives 0 for a missing key. For example, with mProgress at -1, a value of 0 reports and
        // sets it to 0; another 0 does not report; 30 reports and sets 30; a later 20 does not
        // report.
        val currentProgress = intent.extras!!.getInt(EXTRA_PROGRESS)

        if (currentProgress > mProgress || mProgress == -1) {
            if (mProgress == -1) {
                mProgress = 0
            }
            if (currentProgress > mProgress) {
                mProgress = currentProgress
            }
            val params = mutableMapOf<String, String>()
            params["progress"] = currentProgress.toString()
            DownloadRuntime.reportEvent("multi_file_download", "service_progress_update", params)
        }

    }

    fun info(intent: Intent) {
        // Shows a plain notice without a bar; the startForeground call also brings it back if
        // onAppForeground had removed it.
        notification = DownloadNotificationManager.getInstance().buildNotification(
            intent.extras?.getString(EXTRA_TITLE).toString(),
            intent.extras?.getString(EXTRA_CONTENT).toString(),
            pendingIntent
        )
        startForeground(DownloadNotificationManager.NOTIFICATION_ID, notification)

        // 显示通知
        DownloadNotificationManager.getInstance().showNotification(notification)
    }

    fun finish(intent: Intent) {
        // While other tasks are active, the running notification is kept; this start request still
        // owes startForeground.
        if (DownloadServiceHelper.hasActiveTasks()) {
            keepForeground()
            return
        }

        notification = DownloadNotificationManager.getInstance().buildFinishNotification(
            intent.extras?.getString(EXTRA_TITLE).toString(),
            intent.extras?.getString(EXTRA_CONTENT).toString(),
            pendingIntent
        )
        // The finish notice is not ongoing and cancels on tap; it shares the foreground ID, so
        // showNotification replaces the running notice instead of adding a second one.
        startForeground(DownloadNotificationManager.NOTIFICATION_ID, notification)
        // Leaving the foreground first keeps the notice below from going with the service.
        stopForeground(true)
        stopSelf()

        DownloadNotificationManager.getInstance().showNotification(notification)

    }

    fun stop() {
        if (DownloadServiceHelper.hasActiveTasks()) {
            keepForeground()
            return
        }
        // This blank notification exists only to satisfy the startForeground that this start
        // request owes, and it is removed at once.
        notification = DownloadNotificationManager.getInstance().buildNotification("", "")
        startForeground(DownloadNotificationManager.NOTIFICATION_ID, notification)

        stopForeground(true) // 清除通知
        stopSelf()
    }

    /**
     * Answers a start request that changes nothing with startForeground, keeping the current
     * notification, or a blank one before the first.
     */
    private fun keepForeground() {
        // isInitialized guards the lateinit field, which would throw if read before start assigned
        // it.
        startForeground(DownloadNotificationManager.NOTIFICATION_ID,
            if (::notification.isInitialized) notification else DownloadNotificationManager.getInstance().buildNotification("", ""))
    }

    override fun onDestroy() {
        super.onDestroy()

        // 注销监听
        ActivityLifecycleMonitor.getInstance().removeListener(this)
    }

    override fun onAppForeground() {
        // 应用切到前台时，取消通知
        stopForeground(true)
    }

    override fun onAppBackground() {
        // 应用切到后台时不做处理
    }

}
