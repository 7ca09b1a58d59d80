/*
 * Checks whether the app may post notifications and, if not, asks the user to allow them,
 * reporting each outcome as an event through DownloadRuntime. checkAndRequestPermission is the
 * entry point. It needs the current foreground activity from ActivityLifecycleMonitor. From there
 * it either triggers the runtime prompt directly or shows a dialog whose positive button calls
 * openNotificationSettings. Every path reports under the same event category, and request code
 * 1001 is passed to whichever activity call is made, so any result arrives in that activity's own
 * result callbacks.
 */
package com.calvalio.lib.downloader.notification

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.calvalio.lib.downloader.internal.DownloadRuntime
import com.calvalio.lib.downloader.lifecycle.ActivityLifecycleMonitor

class NotificationPermissionHelper {

    companion object {
        @JvmStatic
        fun checkAndRequestPermission(context: Context) {
            val notificationManager = NotificationManagerCompat.from(context)
            // The runtime permission check below is only reached when this returns false.
            val enabled = notificationManager.areNotificationsEnabled()
            // One map is shared by every report in this call; only the no-activity branch adds a
            // reason key to it.
            val params = mutableMapOf<String, String>()
            if (enabled) {
                report("notification_permission_enable", params)
            } else {
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission prompts and dialogs need an Activity, so the helper borrows
                    // whichever one the monitor tracks as current; a null or finishing activity
                    // ends the flow with a disable event instead.
                    val activity = ActivityLifecycleMonitor.getInstance().getCurrentActivity()
                    if (activity != null && !activity.isFinishing) {
                        val shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)
                        // True after an earlier denial. In that case, and below Android 13 where
                        // there is no runtime prompt, the user is sent to the settings screen
                        // through a dialog instead of the system prompt.
                        if (shouldShowRequestPermissionRationale || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            showNotificationPermissionDialog(activity, 1001)
                        } else {
                            report("request_notification_permission", params)
                            // The user's answer is delivered to the activity's
                            // onRequestPermissionsResult with request code 1001; nothing in this
                            // helper reads it.
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                1001
                            )
                        }
                    } else {
                        params["reason"] = "no_current_activity"
                        report("notification_permission_disable", params)
                    }
                } else {
                    report("notification_permission_enable", params)
                }
            }
        }

        /**
         * 显示通知权限提示弹窗，引导用户开启权限
         */
        private fun showNotificationPermissionDialog(
            activity: Activity,
            requestCode: Int
        ) {
            val params = mutableMapOf<String, String>()
            report("show_notification_permission_dialog", params)
            
            AlertDialog.Builder(activity)
                .setTitle("开启通知")
                .setMessage("请开启通知权限，以便游戏可以在后台下载游戏资源，并在下载完成后通知您。")
                .setPositiveButton("去开启") { _, _ ->
                    report("click_enable_notification", params)
                    openNotificationSettings(activity, requestCode)
                }
                .setNegativeButton("暂不") { _, _ -> 
                    report("click_disable_notification", params)
                }
                .show()
        }

        fun openNotificationSettings(
            activity: Activity,
            requestCode: Int
        ) {
            val intent = Intent()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 跳转到应用的通知设置页
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            } else {
                // API 26 以下通过 app_package/app_uid 指定应用
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra("app_package", activity.packageName)
                intent.putExtra("app_uid", activity.applicationInfo.uid)
            }
            // The outcome comes back to the activity's onActivityResult under the given
            // requestCode, which is 1001 when reached from the dialog.
            activity.startActivityForResult(intent, requestCode)
        }

        private fun report(eventId: String, extra: Map<String, String>) {
            DownloadRuntime.reportEvent("multi_file_download", eventId, extra)
        }
    }

}
