/*
 * Fluent builder that fills a BatchDownloadRequestImpl.Config with hosts, download items, target
 * directory, retry count, network flags, priority, concurrency, verifier, listener and
 * notification settings, then hands that Config to a new BatchDownloadRequestImpl on execute. The
 * setters store values as given, except hostList and downloadList, which normalize and filter
 * their input. cancel, pause, resume, retry, clear and the completed-URL queries forward to the
 * current impl; before execute they do nothing, return false or return null. DownloadItem is the
 * public item type, and downloadList turns each valid one into a DownloadItemInternal.
 */
package com.calvalio.lib.downloader.internal.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvalio.lib.downloader.BatchDownloadVerifier;
import com.calvalio.lib.downloader.Dispatchers;
import com.calvalio.lib.downloader.annotation.DownloadPriority;
import com.calvalio.lib.downloader.annotation.NetWorkOn;
import com.calvalio.lib.downloader.internal.Logger;
import com.calvalio.lib.downloader.listener.BatchDownloadListener;
import com.calvalio.lib.downloader.notification.NotificationConfig;

import java.util.ArrayList;
import java.util.List;

public class BatchDownloadRequest {

    private final BatchDownloadRequestImpl.Config mConfig;

    /**
     * Null until the first execute; replaced whenever execute runs while the current impl has not
     * started.
     */
    private BatchDownloadRequestImpl mRequest = null;

    public BatchDownloadRequest() {
        mConfig = new BatchDownloadRequestImpl.Config();
    }

    /**
     * 设置下载域名列表，每一个host末尾的"/"会被去掉
     *
     * @param hostList 下载的目标域名
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest hostList(List<String> hostList) {
        // A null or empty list keeps the current hosts, while a non-empty one replaces them. Null
        // or empty entries are skipped, and each kept entry is trimmed and loses one trailing
        // slash, so "cdn//" becomes "cdn/".
        if (hostList != null && !hostList.isEmpty()) {
            mConfig.hostList.clear();
            for (String item : hostList) {
                if (TextUtils.isEmpty(item)) {
                    continue;
                }
                item = item.trim();
                if (item.endsWith("/")) {
                    item = item.substring(0, item.length() - 1);
                }
                mConfig.hostList.add(item);
            }
        }
        return this;
    }

    /**
     * 设置下载列表文件
     *
     * @param path 下载列表文件路径
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest downloadListFile(String path) {
        mConfig.downloadListFile = path;
        return this;
    }

    /**
     * 设置下载条目，无效条目会被忽略
     *
     * @param itemList 下载条目列表
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest downloadList(List<DownloadItem> itemList) {
        if (itemList == null || itemList.isEmpty()) {
            return this;
        }
        // Drains a copy, so the caller's list is left unchanged.
        List<DownloadItem> cacheList = new ArrayList<>(itemList.size());
        cacheList.addAll(itemList);
        while (!cacheList.isEmpty()) {
            DownloadItem item = cacheList.remove(0);
            // Null items and items with a null or blank path are logged and skipped. Valid items
            // are added after those from earlier calls, with the path trimmed.
            if (item == null || item.path == null || TextUtils.isEmpty(item.path.trim())) {
                Logger.get().warning("MultiFileDownloadRequest", "Invalid DownloadItem in downloadList: " + item);
                continue;
            }
            mConfig.downloadItems.add(new DownloadItemInternal(item.path.trim(), item.size, item.md5, item.extra));
        }
        return this;
    }

    /**
     * 设置下载存放目录
     *
     * @param path 下载存放目录
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest into(String path) {
        mConfig.targetDir = path;
        return this;
    }

    /**
     * 设置异常时候的重试次数
     *
     * @param retryTime 异常时候的重试次数
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest retryTime(int retryTime) {
        mConfig.retryNum = retryTime;
        return this;
    }

    /**
     * 设置允许下载文件的网络
     *
     * @param flags 网络，NetWorkOn.NETWORK_MOBILE, NetWorkOn.NETWORK_WIFI
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest networkOn(@NetWorkOn int flags) {
        // Flags combine bits: 1 is Wi-Fi, 2 is mobile, and 3 allows either.
        mConfig.networkFlags = flags;
        return this;
    }

    /**
     * 传递下载的文件的总大小
     *
     * @param size 下载的文件的总大小
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest totalSize(long size) {
        mConfig.totalSize = size;
        return this;
    }

    /**
     * 设置回调监听事件
     *
     * @param listener 回调监听事件
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest addListener(BatchDownloadListener listener) {
        // Holds a single listener; a later call replaces the earlier one.
        mConfig.listener = listener;
        return this;
    }

    /**
     * 目标文件存在的时候拒绝启动
     *
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest rejectedWhenFileExists() {
        mConfig.rejectedWhenFileExists = true;
        return this;
    }

    /**
     * 允许断点续传
     *
     * @param allow true,允许; false,不允许
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest allowBreakContinuing(boolean allow) {
        mConfig.allowBreakContinuing = allow;
        return this;
    }

    /**
     * 设置校验器
     *
     * @param verifier 校验回调
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest verifier(BatchDownloadVerifier verifier) {
        mConfig.downloadVerifier = verifier;
        return this;
    }

    /**
     * 保留分隔符的数量
     *
     * @param count 按照 '/' 分隔符，保留url末尾分片的个数
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest keepSeparatorCount(int count) {
        mConfig.keepSeparatorCount = count;
        return this;
    }

    /**
     * 设置单个任务的优先级
     *
     * @param priority 任务优先级
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest priority(@DownloadPriority int priority) {
        mConfig.priority = priority;
        return this;
    }

    /**
     * 最大线程数量
     *
     * @param max 最大线程数量
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest maxConcurrentTask(int max) {
        mConfig.maxConcurrentTask = max;
        return this;
    }

    /**
     * 是否拦截该请求的回调
     *
     * @param intercept 是否拦截该请求的回调
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest intercept(boolean intercept) {
        mConfig.intercept = intercept;
        return this;
    }

    /**
     * 是否支持随机域名请求
     *
     * @param isSupport 是否支持随机域名请求
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest randomHost(boolean isSupport) {
        mConfig.randomHost = isSupport;
        return this;
    }

    /**
     * 事件回调所在的线程
     *
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest callbackOn(Dispatchers dispatchers) {
        mConfig.dispatchers = dispatchers;
        return this;
    }

    /**
     * 前台服务展示下载进度
     *
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest foregroundService(boolean foregroundService) {
        mConfig.foregroundService = foregroundService;
        return this;
    }

    /**
     * 设置通知栏配置
     *
     * @return 链式调用 BatchDownloadRequest
     */
    public BatchDownloadRequest notificationConfig(NotificationConfig config) {
        mConfig.notificationConfig = config;
        return this;
    }

    /**
     * 发起下载：下载的真正执行
     */
    public void execute() {
        // An impl that has already started makes this call log an error and return. Otherwise,
        // including when an earlier impl never started, a new impl is built from the same mConfig
        // object.
        if (mRequest != null && mRequest.isStarted()) {
            Logger.get().error("MultiFileDownloadRequest", "This request has already been started.");
            return;
        }
        mRequest = new BatchDownloadRequestImpl(mConfig);
        mRequest.execute();
    }

    public void cancel() {
        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    /**
     * Before execute, pause, resume and retry return false; after it they return the impl's
     * result.
     */
    public boolean pause() {
        if (mRequest != null) {
            return mRequest.pause();
        }
        return false;
    }

    public boolean resume() {
        if (mRequest != null) {
            return mRequest.resume();
        }
        return false;
    }

    public boolean retry() {
        if (mRequest != null) {
            return mRequest.retry();
        }
        return false;
    }

    public void clear() {
        if (mRequest != null) {
            mRequest.clear();
        }
    }

    public List<String> getCompletedUrls(int size) {
        // Returns null if execute was never called or if size is zero or negative.
        if (mRequest != null && size > 0) {
            return mRequest.getCompletedUrls(size);
        }
        return null;
    }

    @Nullable
    public String getCompletedUrlsFilePath() {
        if (mRequest != null) {
            return mRequest.getCompletedUrlsFilePath();
        }
        return null;
    }

    public static class DownloadItem {

        /**
         * 组合成为path的网络路径与存储路径
         */
        public String path;

        /**
         * 文件大小（可选），单位：byte
         */
        public long size;

        /**
         * 文件md5（可选）
         */
        public String md5;

        /**
         * 附加信息（可选）
         */
        public String extra;

        /**
         * The shorter constructors default size to 0 and md5 and extra to null.
         */
        public DownloadItem(@NonNull String path) {
            this(path, 0, null);
        }

        public DownloadItem(@NonNull String path, long size) {
            this(path, size, null);
        }

        public DownloadItem(@NonNull String path, long size, @Nullable String md5) {
            this(path, size, md5, null);
        }

        public DownloadItem(@NonNull String path, long size, @Nullable String md5, @Nullable String extra) {
            this.path = path;
            this.size = size;
            this.md5 = md5;
            this.extra = extra;
        }
    }
}
