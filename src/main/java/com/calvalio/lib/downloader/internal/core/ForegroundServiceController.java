/*
 * Drives the foreground service and its notification for one multi-file task through
 * DownloadServiceHelper, passing the same tag built once per instance in every call. register
 * starts the service with the start texts, later calls update, pause or resume that tag, and
 * onFinish, onStop or unregister end it. Every method does nothing when the controller was created
 * disabled, and progress, disk-space and network messages are skipped while the app is in the
 * foreground. Missing texts in NotificationConfig fall back to built-in strings or the app label.
 */
package com.calvalio.lib.downloader.internal.core;

import android.content.Context;
import android.text.TextUtils;

import com.calvalio.lib.downloader.internal.DownloadRuntime;
import com.calvalio.lib.downloader.lifecycle.ActivityLifecycleMonitor;
import com.calvalio.lib.downloader.notification.NotificationConfig;
import com.calvalio.lib.downloader.notification.NotificationPermissionHelper;
import com.calvalio.lib.downloader.service.DownloadServiceHelper;

/**
 * 前台服务控制器
 * <p>
 * 负责管理下载任务的前台服务生命周期，包括：
 * - 服务注册/注销
 * - 进度通知更新
 * - 暂停/恢复处理
 * - 完成/错误通知
 */
class ForegroundServiceController {

    private final boolean enabled;

    private final NotificationConfig config;

    private final int priority;

    private final String taskTag;

    private String appName;

    /**
     * A null config is replaced by a default NotificationConfig, so later field reads need no null
     * checks.
     */
    ForegroundServiceController(boolean enabled, NotificationConfig config, int priority, boolean isForce) {
        this.enabled = enabled;
        this.config = config != null ? config : new NotificationConfig();
        // 强制模式下使用最高优先级
        this.priority = isForce ? Integer.MAX_VALUE : priority;
        // A timestamp plus the identity hash makes the tag differ between controllers; it is final
        // because every helper call for this task passes it.
        this.taskTag = "multi_" + System.currentTimeMillis() + "_" + hashCode();
    }

    /**
     * Asks for notification permission before starting the service, then registers with the start
     * title, or the app label when none is set.
     */
    void register() {
        if (!enabled) {
            return;
        }

        // 通知权限检查
        checkAndRequestNotificationPermission();

        DownloadServiceHelper.register(
                DownloadRuntime.INSTANCE.getContext(),
                taskTag,
                priority,
                config.startTitle != null ? config.startTitle : getAppName(),
                config.startContent != null ? config.startContent : "准备下载",
                config.pendingIntent
        );
    }

    void unregister() {
        if (!enabled) {
            return;
        }
        DownloadServiceHelper.unregister(DownloadRuntime.INSTANCE.getContext(), taskTag);
    }

    void onPause() {
        if (!enabled) {
            return;
        }
        DownloadServiceHelper.pauseTask(taskTag);
    }

    void onResume() {
        if (!enabled) {
            return;
        }
        DownloadServiceHelper.resumeTask(taskTag, priority);
    }

    /**
     * Skipped while the app is in the foreground; a null title falls back to the app label and a
     * null content to a default string.
     */
    void updateProgress(String title, String content, int percent) {
        if (!enabled) {
            return;
        }

        if (isAppInForeground()) {
            return;
        }
        
        DownloadServiceHelper.updateProgress(
                DownloadRuntime.INSTANCE.getContext(),
                taskTag,
                title != null ? title : getAppName(),
                content != null ? content : "下载中",
                percent
        );
    }

    /**
     * Chooses one ending: in the foreground the service is just unregistered with no notification;
     * otherwise a success or failure notification is posted, depending on hasFailures.
     */
    void onFinish(boolean hasFailures) {
        if (!enabled) {
            return;
        }

        Context context = DownloadRuntime.INSTANCE.getContext();
        
        if (isAppInForeground()) {
            // APP 在前台，静默结束服务
            DownloadServiceHelper.unregister(context, taskTag);
        } else if (!hasFailures) {
            DownloadServiceHelper.onTaskSuccess(
                    context,
                    taskTag,
                    config.finishTitle != null ? config.finishTitle : "下载完成",
                    config.finishContent != null ? config.finishContent : "点击查看"
            );
        } else {
            DownloadServiceHelper.onTaskFail(
                    context,
                    taskTag,
                    config.errorTitle != null ? config.errorTitle : "下载出错",
                    config.errorContent != null ? config.errorContent : "部分文件下载失败"
            );
        }
    }

    void onDiskSpaceNotEnough() {
        if (!enabled) {
            return;
        }
        if (isAppInForeground()) {
            return;
        }
        
        DownloadServiceHelper.info(
                DownloadRuntime.INSTANCE.getContext(),
                taskTag,
                config.errorTitle != null ? config.errorTitle : "下载出错",
                "磁盘空间不足"
        );
    }

    void onNetworkError(String message) {
        if (!enabled) {
            return;
        }
        if (isAppInForeground()) {
            return;
        }
        
        DownloadServiceHelper.info(
                DownloadRuntime.INSTANCE.getContext(),
                taskTag,
                config.errorTitle != null ? config.errorTitle : "下载出错",
                message != null ? message : "网络异常"
        );
    }

    void onStop() {
        if (!enabled) {
            return;
        }
        DownloadServiceHelper.unregister(DownloadRuntime.INSTANCE.getContext(), taskTag);
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean isAppInForeground() {
        return ActivityLifecycleMonitor.Companion.getInstance().isAppInForeground();
    }

    /**
     * Loads the application label once and caches it; if loading throws, an empty string is
     * stored, which the isEmpty check treats as unset, so the next call tries again.
     */
    String getAppName() {
        if (!TextUtils.isEmpty(appName)) {
            return appName;
        }
        try {
            Context context = DownloadRuntime.INSTANCE.getContext();
            appName = context.getApplicationInfo()
                    .loadLabel(context.getPackageManager())
                    .toString();
        } catch (Exception e) {
            appName = "";
        }
        return appName;
    }

    /**
     * Pass-through accessors for the loading texts; they may be null, since no default is applied.
     */
    String getLoadingTitle() {
        return config.loadingTitle;
    }

    String getLoadingContent() {
        return config.loadingContent;
    }

    private void checkAndRequestNotificationPermission() {
        NotificationPermissionHelper.checkAndRequestPermission(DownloadRuntime.INSTANCE.getContext());
    }
}
