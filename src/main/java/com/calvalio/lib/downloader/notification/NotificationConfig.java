/*
 * Plain mutable holder with no logic: paired title and content strings for start, loading, finish
 * and error notifications, plus a click Intent.
 */
package com.calvalio.lib.downloader.notification;

import android.content.Intent;

/**
 * 下载通知的配置
 */

public class NotificationConfig {
    // 开始下载时的配置
    public String startTitle;
    public String startContent;

    // 下载中的配置
    public String loadingTitle;
    public String loadingContent;

    // 下载完成的配置
    public String finishTitle;
    public String finishContent;

    // 错误的配置
    public String errorTitle;
    public String errorContent;

    // 点击通知时使用的Intent
    public Intent pendingIntent;
}
