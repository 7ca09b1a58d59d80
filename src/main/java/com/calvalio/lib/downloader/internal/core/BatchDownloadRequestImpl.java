/*
 * Runs one batch download of many files into a single target directory: it validates the
 * configuration, starts a worker thread that enqueues a first slice of items, and keeps a changing
 * number of per-file tasks in flight. Items come either from an in-memory list or, line by line,
 * from a manifest file. The per-file tasks call back into this object, which verifies each file,
 * records completions and failures, tries the next host when a task fails, and pulls the next item
 * whenever a slot frees up. Shared state is an atomic state value, the map of running tasks keyed
 * by task id, and a pending list used while paused. A handler thread runs two delayed checks: a
 * completion fallback and a network recheck.
 */
package com.calvalio.lib.downloader.internal.core;

import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.calvalio.lib.downloader.BatchDownloadVerifier;
import com.calvalio.lib.downloader.Dispatchers;
import com.calvalio.lib.downloader.DownloadVerifierV2;
import com.calvalio.lib.downloader.GscDownloader;
import com.calvalio.lib.downloader.Task;
import com.calvalio.lib.downloader.VerifierException;
import com.calvalio.lib.downloader.annotation.NetWorkOn;
import com.calvalio.lib.downloader.internal.DownloadRuntime;
import com.calvalio.lib.downloader.internal.Logger;
import com.calvalio.lib.downloader.internal.TaskErrorCode;
import com.calvalio.lib.downloader.internal.exception.InternalVerifierException;
import com.calvalio.lib.downloader.internal.util.Md5Util;
import com.calvalio.lib.downloader.listener.BatchDownloadListener;
import com.calvalio.lib.downloader.listener.DefaultBatchDownloadListener;
import com.calvalio.lib.downloader.listener.DownloadErrorInfo;
import com.calvalio.lib.downloader.listener.DownloadListener;
import com.calvalio.lib.downloader.listener.SimpleDownloadListener;
import com.calvalio.lib.downloader.notification.NotificationConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each per-file task it creates uses this object both as its listener and as its verifier, so
 * every per-file callback and every size or MD5 check passes through here.
 */
public class BatchDownloadRequestImpl extends SimpleDownloadListener implements DownloadVerifierV2 {

    // ==================== 常量定义 ====================
    private static final String TAG = "BatchDownloadRequest";
    /**
     * Delay before the completion fallback runs. checkAllTaskComplete posts it when every item has
     * been handed out but tasks are still running, and any progress, pause, check or retry
     * callback removes it again.
     */
    private static final long COMPLETE_FALLBACK_TIMEOUT_MS = 10_000L;
    /**
     * Delay between a network-not-allowed or unconnected error and the recheck that may move the
     * batch to FAILED.
     */
    private static final long NET_NOT_ALLOWED_RECHECK_DELAY_MS = 60_000L;

    // 状态常量
    private static final int STATE_INIT = 0;
    /**
     * The order of these values matters: execute() rejects any state above INIT, and isStarted()
     * treats every value from RUNNING upward as started.
     */
    private static final int STATE_RUNNING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_CANCELED = 3;
    private static final int STATE_SUCCEEDED = 4;
    /**
     * 失败但可重试（已暂停，等待用户操作）
     */
    private static final int STATE_FAILED = 5;
    /**
     * 致命错误，不可恢复
     */
    private static final int STATE_ERROR = 6;
    /**
     * Shared with the builder that creates it. execute() and retry() write defaults and new
     * sources back into it, such as the listener, the dispatchers, the manifest path and the item
     * list.
     */
    private final Config mConfig;
    /**
     * 通知是否已经回调
     */
    private final AtomicBoolean hasCallOnStart = new AtomicBoolean(false);
    /**
     * Written from user calls and from per-file callbacks on other threads, so it is atomic. Most
     * transitions happen inside synchronized methods.
     */
    private final AtomicInteger mState = new AtomicInteger(STATE_INIT);
    /**
     * Set by next() once no further item can be produced. Together with mInitialDispatchDone it
     * gates the final success or failure report, and it is cleared only when retry() re-runs the
     * failed items.
     */
    private final AtomicBoolean noMoreUrl = new AtomicBoolean(false);
    /**
     * 初始下载任务是否已全部分发完成，用于防止 checkAllTaskComplete 过早触发完成/失败
     */
    private final AtomicBoolean mInitialDispatchDone = new AtomicBoolean(false);
    // 管理器
    private final Map<String, DownloadItemInternal> mRunningTasks = new ConcurrentHashMap<>();
    /**
     * Holds the items of tasks that pause() stopped, and tasks that switched host while paused.
     * resume() and retry() recreate these items and then clear the list.
     */
    private final List<DownloadItemInternal> mPendingTask = new CopyOnWriteArrayList<>();
    /**
     * Picks a starting host when randomHost is set. It is used only for an item's first attempt.
     */
    private final Random random = new Random();
    // 进度相关
    private ProgressAggregator mProgressAggregator;
    // 完成记录
    private CompletionTracker mCompletionTracker;
    // 任务列表
    private int mCurConcurrentTask;
    /**
     * True when items come from the in-memory list in Config, false when they are read from the
     * manifest file.
     */
    private boolean mUseList = false;
    /**
     * Kept open between readInitialBatch and later nextDownloadItem calls, so each manifest line
     * is read once. It is closed and set to null at end of file, on retry and on destroy.
     */
    private BufferedReader reader = null;
    /**
     * Count of items handed out, reported as path_count when the batch finishes. A retry of failed
     * items resets it, so it then counts only the retried items.
     */
    private int mLineNum;
    // 下载资源
    private Handler mHandler;

    // 带宽监控
    private BandwidthMonitor mBandwidthMonitor;

    // 前台服务
    private ForegroundServiceController mServiceController;

    /**
     * When a foreground service is requested without notification settings, defaults are filled in
     * here so that execute() can always pass a configuration to the service controller.
     */
    BatchDownloadRequestImpl(Config config) {
        this.mConfig = config;
        if (mConfig.foregroundService && mConfig.notificationConfig == null) {
            mConfig.notificationConfig = new NotificationConfig();
        }
    }

    /**
     * 完成兜底 Runnable：所有地址已分发但仍有运行中的任务时，若超时内没有新的进度回调，
     * 由此强制结束剩余任务并触发 checkAllTaskComplete。
     */
    private final Runnable mCompleteFallbackRunnable = this::handleCompleteFallbackTimeout;

    /**
     * 执行多文件下载
     */
    public void execute() {
        // A second call is ignored. Because the state becomes RUNNING before validation, even a
        // call that failed validation cannot be repeated.
        if (mState.get() > STATE_INIT) {
            Logger.get().debug(TAG, "task has already been executed");
            return;
        }
        mState.set(STATE_RUNNING);
        // 默认监听器
        if (mConfig.listener == null) {
            // Set before any validation because notifyOnError delivers errors through the
            // listener.
            mConfig.listener = new DefaultBatchDownloadListener();
        }
        // 检查 Context
        if (DownloadRuntime.INSTANCE.getContext() == null) {
            Logger.get().error(TAG, "context is empty, please call GscDownloader.initialize(...) first");
            notifyOnError(TaskErrorCode.PARAM_ERROR, "context is null, please call GscDownloader.initialize(...) first");
            return;
        }

        // Every URL is built from a host in this list, so an empty list can never produce a
        // download.
        if (mConfig.hostList.isEmpty()) {
            Logger.get().error(TAG, "host list is empty, please check");
            notifyOnError(TaskErrorCode.PARAM_ERROR, "host list is empty, please check");
            return;
        }
        if (mConfig.downloadItems == null && TextUtils.isEmpty(mConfig.downloadListFile)) {
            Logger.get().error(TAG, "download manifest file and download items are both null, please check");
            notifyOnError(TaskErrorCode.PARAM_ERROR, "download manifest file and download items are both null, please check");
            return;
        }
        // Rejects the case where the list is empty and the manifest path is unset or missing on
        // disk. The earlier check catches only the case where both are unset.
        if ((mConfig.downloadItems == null || mConfig.downloadItems.isEmpty())
                && (TextUtils.isEmpty(mConfig.downloadListFile) || !new File(mConfig.downloadListFile).exists())) {
            Logger.get().error(TAG, "download manifest file and download items are both null, please check");
            notifyOnError(TaskErrorCode.PARAM_ERROR, "download manifest file and download items are not content");
            return;
        }
        // A non-empty in-memory list takes precedence. The manifest file is used only when the
        // list is null or empty.
        if (mConfig.downloadItems == null || mConfig.downloadItems.isEmpty()) {
            mUseList = false;
            if (TextUtils.isEmpty(mConfig.downloadListFile) || !new File(mConfig.downloadListFile).exists()) {
                notifyOnError(TaskErrorCode.PARAM_ERROR, "download manifest file is null or not exists");
                return;
            }
        } else {
            mUseList = true;
        }

        File targetDir = new File(mConfig.targetDir);

        // An existing path that is a regular file is rejected. A missing directory is created
        // together with its parents.
        if (targetDir.exists() && !targetDir.isDirectory()) {
            Logger.get().error(TAG, " target dir is not directory, please check");
            notifyOnError(TaskErrorCode.PARAM_ERROR, " target dir is not directory, please check");
            return;
        }
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            Log.e("GscDownloadManager", "target dir create failed, please check");
            notifyOnError(TaskErrorCode.PARAM_ERROR, " target dir create failed, please check");
            return;
        }

        // Must be positive because the disk check needs it and because it is reported to the
        // listener as the batch total.
        if (mConfig.totalSize <= 0) {
            Logger.get().error(TAG, " total size is invalid, please check");
            notifyOnError(TaskErrorCode.PARAM_ERROR, " total size is invalid, please check");
            return;
        }
        // 初始化进度
        mCompletionTracker = new CompletionTracker(targetDir.getAbsolutePath(), mUseList);
        // 初始化资源
        HandlerThread handlerThread = new HandlerThread("MultiFileDownloadRequest");
        // The handler thread hosts only the delayed fallback and network-recheck runnables.
        // destroy() quits its looper.
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
        //初始并发数
        mCurConcurrentTask = (int) (mConfig.maxConcurrentTask * 0.6);
        // Must run before the aggregator is built, because the aggregator receives this monitor.
        initBandwidthMonitor();
        mProgressAggregator = new ProgressAggregator(mConfig.totalSize, mBandwidthMonitor);
        // 注册前台服务
        mServiceController = new ForegroundServiceController(
                mConfig.foregroundService,
                mConfig.notificationConfig,
                mConfig.priority,
                mConfig.intercept
        );
        // The service is registered before the network and disk checks, so when a check fails it
        // has to be unregistered again below.
        mServiceController.register();

        // Set before the network and disk checks because their failure path posts the error
        // through these dispatchers.
        if (mConfig.dispatchers == null) {
            mConfig.dispatchers = Dispatchers.UNCONFINED;
        }

        // 检查网络和磁盘空间
        if (!checkNetworkAvailable() || !checkDiskSpace()) {
            mServiceController.unregister();
            return;
        }

        // Reading the manifest and enqueuing the first batch happen off the caller's thread. The
        // analytics event below is sent without waiting for it.
        new Thread(null, this::executeInternal, "MultiFileDownload-Thread").start();

        Map<String, String> map = new HashMap<>();
        map.put("ts", String.valueOf(System.currentTimeMillis()));
        map.put("max_concurrent_task", String.valueOf(mConfig.maxConcurrentTask));
        map.put("min_concurrent_task", String.valueOf(mConfig.minConcurrentTask));
        map.put("foreground_service", mConfig.foregroundService ? "1" : "0");
        map.put("host_count", String.valueOf(mConfig.hostList.size()));
        map.put("total_size", String.valueOf(mConfig.totalSize));
        map.put("random_host", String.valueOf(mConfig.randomHost));
        map.put("intercept", String.valueOf(mConfig.intercept));
        map.put("priority", String.valueOf(mConfig.priority));
        NetworkInfo networkInfo = DownloadRuntime.INSTANCE.getNetworkMonitor().getNetworkInfo();
        map.put("net_type", networkInfo != null ? networkInfo.getTypeName() : "unknown");
        map.put("cpu_core_count", String.valueOf(Runtime.getRuntime().availableProcessors()));
        report("execute", map);
    }

    /**
     * 检查任务是否已经启动
     */
    public boolean isStarted() {
        // True for every state from RUNNING upward, including paused, failed and the terminal
        // states.
        return mState.get() >= STATE_RUNNING;
    }

    /**
     * 检查任务是否正在运行
     */
    private boolean isRunning() {
        return mState.get() == STATE_RUNNING;
    }

    /**
     * 检查任务是否为终态
     */
    private boolean isTerminal() {
        // FAILED is not terminal: it is the state from which retry() is allowed.
        final int state = mState.get();
        return state == STATE_SUCCEEDED || state == STATE_CANCELED || state == STATE_ERROR;
    }

    /**
     * 检查任务是否已经暂停
     */
    private boolean isPaused() {
        return mState.get() == STATE_PAUSED;
    }

    /**
     * 检查任务是否已经取消
     */
    private boolean isCanceled() {
        return mState.get() == STATE_CANCELED;
    }

    /**
     * 检查任务是否已经可恢复失败
     */
    private boolean isFailed() {
        return mState.get() == STATE_FAILED;
    }

    /**
     * 取消多文件下载任务
     */
    public synchronized void cancel() {
        Logger.get().debug(TAG, "cancel()");
        if (isCanceled()) {
            Logger.get().debug(TAG, "canceled already");
            return;
        }
        // 取消兜底
        if (mHandler != null) {
            // Removed first so a pending fallback cannot fail the remaining tasks while
            // cancellation is under way.
            mHandler.removeCallbacks(mCompleteFallbackRunnable);
        }

        // 停掉任务
        mState.set(STATE_CANCELED);
        // The state is already CANCELED before the per-file cancels are sent, so any onFinish that
        // arrives late returns early.
        for (String taskId : mRunningTasks.keySet()) {
            GscDownloader.getInstance(DownloadRuntime.INSTANCE.getContext()).cancel(taskId);
        }
        mRunningTasks.clear();

        // Closes the manifest reader, ends the tracker and quits the handler thread. After this
        // the object cannot run again.
        destroy();
        // 取消前台服务
        if (mServiceController != null) {
            mServiceController.onStop();
        }

        Map<String, String> map = new HashMap<>(2);
        map.put("ts", String.valueOf(System.currentTimeMillis()));
        report("cancel", map);
    }

    /**
     * 清理资源
     */
    public void clear() {
        // Releases the service and the resources without cancelling running per-file tasks or
        // changing the state.
        Logger.get().debug(TAG, "clear()");
        // 取消前台服务
        if (mServiceController != null) {
            mServiceController.onStop();
        }
        destroy();
    }

    /**
     * 暂停多文件下载任务
     */
    public synchronized boolean pause() {
        Logger.get().debug(TAG, "pause()");
        // Only a RUNNING batch can pause. A failed or finished batch returns false.
        if (!isRunning()) {
            Logger.get().debug(TAG, "current state: " + getStateString() + ", cannot pause");
            return false;
        }
        // 取消兜底
        if (mHandler != null) {
            mHandler.removeCallbacks(mCompleteFallbackRunnable);
        }
        // 停掉任务
        mState.set(STATE_PAUSED);
        // Each running task is paused and its item moves to the pending list as STATUS_PAUSED, so
        // that createTask keeps its existing URL when it is recreated.
        for (String path : mRunningTasks.keySet()) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            GscDownloader.getInstance(DownloadRuntime.INSTANCE.getContext()).pause(path);
            DownloadItemInternal downloadItemInternal = mRunningTasks.get(path);
            if (downloadItemInternal == null) {
                continue;
            }
            downloadItemInternal.status = DownloadItemInternal.STATUS_PAUSED;
            mPendingTask.add(mRunningTasks.get(path));
        }
        mRunningTasks.clear();
        // Running tasks are gone, so progress collected for their task ids is dropped. Recreated
        // tasks report again under new task ids.
        mProgressAggregator.reset();
        // 暂停服务
        mServiceController.onPause();

        Map<String, String> map = new HashMap<>(2);
        map.put("ts", String.valueOf(System.currentTimeMillis()));
        report("pause", map);

        return true;
    }

    /**
     * 继续多文件下载任务
     */
    public synchronized boolean resume() {
        Logger.get().debug(TAG, "resume()");
        if (!isPaused()) {
            Logger.get().debug(TAG, "current state: " + getStateString() + ", cannot resume");
            return false;
        }
        // 更新状态
        mState.set(STATE_RUNNING);
        // 启动前台服务
        mServiceController.onResume();

        Map<String, String> map = new HashMap<>(2);
        map.put("ts", String.valueOf(System.currentTimeMillis()));
        report("resume", map);

        // 恢复下载
        mProgressAggregator.clearNotifyFlag();
        // Free slots are computed before the pending items are recreated. For example, with 10
        // slots and 6 paused items, the 6 are recreated and next() is called 4 times. If more
        // items are pending than there are slots, all of them are still recreated.
        int leftNum = mCurConcurrentTask - mPendingTask.size();
        for (DownloadItemInternal task : mPendingTask) {
            createTask(task);
        }
        mPendingTask.clear();
        if (leftNum > 0) {
            for (int i = 0; i < leftNum; i++) {
                next();
            }
        }
        return true;
    }

    /**
     * 重试下载任务
     * <p>
     * 支持两种场景：
     * 1. 任务中断（仍有未分发的文件）：从中断处续传，只重试未完成的任务
     * 2. 任务失败（部分文件下载失败）：只重新下载失败的文件
     * <p>
     * 注意：只有 FAILED 状态才允许重试
     */
    public synchronized boolean retry() {
        // Allowed only from FAILED, which is reached through a retryable error or a completed run
        // with failures. Cancelled and fatal-error batches return false.
        Logger.get().debug(TAG, "retry()");

        Map<String, String> map = new HashMap<>();
        map.put("ts", String.valueOf(System.currentTimeMillis()));
        // 检查状态：只有 FAILED 状态才允许调用 retry
        if (!isFailed()) {
            Logger.get().debug(TAG, "current state: " + getStateString() + ", cannot retry (only FAILED state allows retry)");
            map.put("current_state", getStateString());
            map.put("reason", "current state does not allow retry");
            report("retry_fail", map);
            return false;
        }

        // 检查网络和磁盘空间
        if (!checkNetworkAvailable()) {
            // The network and disk checks put the batch back into FAILED through
            // notifyRetryableError, so a failed check leaves retry available.
            map.put("reason", "network unavailable or disk space insufficient");
            report("retry_fail", map);
            return false;
        }
        if (!checkDiskSpace()) {
            map.put("reason", "network unavailable or disk space insufficient");
            report("retry_fail", map);
            return false;
        }

        // 启动前台服务
        mServiceController.onResume();

        // 重置进度聚合器的通知标记
        mProgressAggregator.clearNotifyFlag();

        // 检查是否是从暂停处续传还是重试失败的URL; items parked by a pause are resumed either way
        if (!noMoreUrl.get() || !mPendingTask.isEmpty()) {
            // 情况1：从中断处续传 - 只重试未完成的任务
            Logger.get().debug(TAG, "retry: resume from interruption");
            // This branch covers a run that stopped while items were still unread or paused, for
            // example after a disk-full pause or a network recheck failure.
            mState.set(STATE_RUNNING);
            map.put("type", "resume");
            report("retry", map);

            // execute() stopped at its network or disk check, so the initial batch was never sent.
            if (!mInitialDispatchDone.get()) {
                // The first batch is read and enqueued by the same path that execute() would have
                // used. That path also sets mInitialDispatchDone.
                new Thread(null, this::executeInternal, "MultiFileDownload-Thread").start();
                return true;
            }

            // 恢复下载 - 重新创建待处理的任务
            for (DownloadItemInternal task : mPendingTask) {
                createTask(task);
            }
            mPendingTask.clear();

            // Here the count uses the running map after recreation, so pending items already count
            // toward the free slots.
            int leftNum = mCurConcurrentTask - mRunningTasks.size();
            for (int i = 0; i < leftNum; i++) {
                next();
            }
            return true;

        } else {
            // 情况2：重试失败的URL
            Logger.get().debug(TAG, "retry: retry failed urls");

            // 重置状态
            mLineNum = 0;

            // 从失败记录中重试
            if (mUseList) {
                // List模式：从失败记录获取失败项
                for (DownloadItemInternal task : mCompletionTracker.getFailedItems()) {
                    // Each failed item is reset and appended to the in-memory list, so
                    // readInitialBatch and next() pick it up like any other item.
                    if (task != null && !TextUtils.isEmpty(task.path)) {
                        task.reset();
                        mConfig.downloadItems.add(task);
                    }
                }
            } else {
                // 文件模式：刷新失败URL文件并切换到它
                mCompletionTracker.flush();
                // The tracker is flushed so that the failed-URL file is complete before it becomes
                // the new manifest. The old reader is closed so that getReader opens the new path.
                closeInputStream();
                // 切换到失败URL文件
                mConfig.downloadListFile = mCompletionTracker.getFailedUrlsFilePath();
            }

            // 重新执行下载
            mState.set(STATE_RUNNING);
            // noMoreUrl is reset so next() reads from the new source, and mInitialDispatchDone
            // until the retry thread has created the initial batch.
            noMoreUrl.set(false);
            // Cleared again so that checkAllTaskComplete cannot report until the retry thread has
            // enqueued its first batch.
            mInitialDispatchDone.set(false);
            // Old failure records are dropped so that the next completion report counts only
            // failures from this retry.
            mCompletionTracker.clearFailRecords();
            mCompletionTracker.resetFailedFile(mConfig.targetDir);

            new Thread(null, this::executeInternal, "MultiFileDownload-Retry-Thread").start();
            map.put("type", "retry-failed");
            report("retry", map);
            return true;
        }
    }

    /**
     * 获取指定数量的已完成URL列表（用于断点续传）
     *
     * @param count 需要获取的URL数量
     * @return 已完成的 URL 列表，尚未开始执行时返回 null
     */
    public List<String> getCompletedUrls(int count) {
        // The tracker exists only after execute() has passed validation, so before that this
        // returns null instead of a list.
        if (mCompletionTracker == null) {
            return null;
        }
        return mCompletionTracker.readCompletedUrls(count);
    }

    // ------ 下载回调 ------

    @Override
    public void onStart(String taskId) {
        // Only the first task to start triggers the batch-level onStart. Later starts of other
        // tasks are ignored.
        if (hasCallOnStart.getAndSet(true)) {
            return;
        }
        Map<String, String> map = new HashMap<>(2);
        map.put("ts", String.valueOf(System.currentTimeMillis()));
        report("start", map);

        try {
            mConfig.listener.onStart();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onLoading(String taskId, long speed, long totalSize, long loadedSize, int progress) {
        // Every per-file progress update feeds the aggregate. Any progress also cancels the
        // completion fallback, because it shows that running tasks are still alive.
        mProgressAggregator.onTaskLoading(taskId, loadedSize);
        notifyProgress();
        // 有新进度，取消兜底
        if (mHandler != null) {
            mHandler.removeCallbacks(mCompleteFallbackRunnable);
        }
    }

    @Override
    public void onCancel(String taskId) {

    }

    @Override
    public synchronized void onFinish(String taskId, DownloadListener.DownloadInfo info) {
        // 如果已经取消，但是仍然触发了回调，则忽略回调
        if (isCanceled()) {
            return;
        }
        // onStart 通知
        if (!hasCallOnStart.get()) {
            onStart(taskId);
        }

        DownloadItemInternal item = null;
        if (!TextUtils.isEmpty(taskId)) {
            // The aggregator may reject a completion, for example a repeated one. In that case the
            // item stays out of the tracker and no further task is started.
            int taskCompleteResult = mProgressAggregator.onTaskCompleted(taskId, info);
            if (taskCompleteResult == ProgressAggregator.RESULT_IGNORED) {
                return;
            }
            if (taskCompleteResult == ProgressAggregator.RESULT_COMPLETED_FROM_FILE) {
                // 通知进度
                notifyProgress();
            }
            // The item is removed before next() is called, so the slot it held counts as free.
            item = mRunningTasks.remove(taskId);
            // 记录完成进度（用于断点续传）
            if (item != null) {
                mCompletionTracker.trackCompleted(item.path);
            }
        }

        // 回调完成的结果
        try {
            // An item that is no longer mapped is still reported, with a null source path.
            mConfig.listener.onOneTaskSuccess(item != null ? item.path : null, info != null ? info.getPath() : null);
        } catch (Throwable ignore) {
        }

        // 如果已经暂停，则不继续下载
        if (isPaused()) {
            return;
        }
        // 下载下一个文件
        next();
        // Called after next(), so that when next() finds no more items and sets noMoreUrl, this
        // call can detect the end of the batch.
        checkAllTaskComplete();
    }

    @Override
    public synchronized void onError(String taskId, DownloadErrorInfo errorInfo) {
        // Errors that arrive after cancellation, success or a fatal error, or while already
        // FAILED, are dropped so that the final state is not overwritten.
        if (isTerminal()) {
            return;
        }
        if (isFailed()) {
            return;
        }
        if (errorInfo != null) {
            // 1. 磁盘空间不足 - 暂停所有任务，等待用户手动重试
            if (errorInfo.getErrorCode() == TaskErrorCode.DISK_IS_FULLY) {
                Logger.get().error(TAG, "disk space insufficient, pause all tasks, retry when space is available");
                // pause() parks every running task, including this one, in the pending list. A
                // later retry() resumes them from where they stopped.
                pause();
                Map<String, String> map = new HashMap<>(2);
                try {
                    StatFs stat = new StatFs(mConfig.targetDir);
                    String format = String.format("%.2fKB", (stat.getAvailableBytes() / 1024.0));
                    map.put("available", format);
                } catch (Exception e) {
                    map.put("error", e.getMessage());
                    map.put("available", "unknown");
                }
                mServiceController.onDiskSpaceNotEnough();
                report("insufficient_storage_during_download", map);
                notifyRetryableError(TaskErrorCode.DISK_IS_FULLY, "disk space insufficient");
                return;
            }

            // 2. 网络不允许下载或未连接，延迟复查
            if (errorInfo.getErrorCode() == TaskErrorCode.NET_NOT_ALLOWED || errorInfo.getErrorCode() == TaskErrorCode.NET_UNCONNECTED) {
                if (mHandler != null) {
                    // The task stays in the running map. The recheck either does nothing, when the
                    // network became allowed, or moves the batch to FAILED.
                    mHandler.postDelayed(this::handleNetNotAllowedRecheck, NET_NOT_ALLOWED_RECHECK_DELAY_MS);
                }
                return;
            }
        }
        if (!TextUtils.isEmpty(taskId) && mRunningTasks.containsKey(taskId)) {
            DownloadItemInternal downloadItemInternal = mRunningTasks.get(taskId);
            if (downloadItemInternal != null) {
                // 更新端点
                if (downloadItemInternal.switchLineNum() < mConfig.hostList.size() - 1) {
                    downloadItemInternal.nextHostIndex();
                    Map<String, String> map = new HashMap<>(2);
                    map.put("old_url", downloadItemInternal.url);
                    report("switch_line", map);
                    if (isPaused()) {
                        mPendingTask.add(downloadItemInternal);
                    } else {
                        // createTask maps the item under the new task id, and the old id is
                        // removed just after. The item is therefore in the map twice for a moment,
                        // but never missing from it.
                        createTask(downloadItemInternal);
                    }
                    mRunningTasks.remove(taskId);
                    return;
                }
                final String failMessage = errorInfo.getThrowable().getMessage();
                // 记录失败进度
                mCompletionTracker.trackFailed(downloadItemInternal, errorInfo.getErrorCode(), failMessage);
                report("one_task_failed", new HashMap<String, String>() {
                    {
                        put("path", downloadItemInternal.path);
                        put("reason", failMessage);
                    }
                });
                try {
                    mConfig.listener.onOneTaskFailed(downloadItemInternal.path, failMessage);
                } catch (Exception ex) {
                }
                mRunningTasks.remove(taskId);
            }
        } else {
            Logger.get().debug(TAG, "onError: taskId not found " + taskId);
        }

        // 如果已经暂停，则不继续下载
        if (isPaused()) {
            return;
        }
        // 下载下一个文件
        next();
        checkAllTaskComplete();
    }

    @Override
    public void onPause(String taskId, long totalSize, long loadedSize) {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCompleteFallbackRunnable);
        }
    }

    @Override
    public void onCheck(String key) {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCompleteFallbackRunnable);
        }
    }

    @Override
    public void onRetry(String key, int nextRetryIn) {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCompleteFallbackRunnable);
        }
    }

    @Override
    public void call(String taskId, File file, long fileLen) throws VerifierException {
        // The item is looked up by task id, so it is null once the task has left the running map.
        // In that case the size and MD5 checks are skipped and the custom verifier receives null
        // path and extra.
        DownloadItemInternal item = mRunningTasks.get(taskId);
        // 步骤0: 大小校验（无论是否配置自定义校验器，都需要校验大小）
        if (item != null && (item.size > 0 && fileLen != item.size)) {
            throw new InternalVerifierException(TaskErrorCode.FILE_SIZE_COMPARE_ERROR);
        }
        // 步骤1: MD5校验
        if (item != null && !TextUtils.isEmpty(item.md5)) {
            String md5 = Md5Util.md5(file);
            // The comparison ignores case, so an upper-case hex digest in the item matches a
            // lower-case computed one.
            if (!item.md5.equalsIgnoreCase(md5)) {
                throw new InternalVerifierException(TaskErrorCode.FILE_MD5_NOT_MATCH, "Md5 not matched!");
            }
        }
        if (mConfig.downloadVerifier != null) {
            try {
                mConfig.downloadVerifier.call(file, fileLen, item != null ? item.path : null, item != null ? item.extra : null);
            } catch (VerifierException e) {
                throw e;
            } catch (Throwable e) {
                // Failures in the custom verifier other than VerifierException are wrapped as a
                // VerifierException carrying the original message.
                throw new VerifierException("call custom verifier function exception: " + e.getMessage());
            }
        }
    }

    /**
     * 多文件下载不支持了，使用 call(String, File, long) 替代
     */
    @Override
    public void call(File file, long fileLen) throws VerifierException {
        // The batch verifier needs a task id to find the item, so the overload without one always
        // throws.
        throw new UnsupportedOperationException("please use the call method with taskId for batch download");
    }


    // ==================== 私有方法 ====================

    /**
     * 通过文件名查找 item（线性遍历 mRunningTasks）
     */
    private DownloadItemInternal findItemByFile(File targetFile) {
        if (targetFile == null) {
            return null;
        }
        for (DownloadItemInternal item : mRunningTasks.values()) {
            // Matches by file-name suffix, so the first running item whose path ends with the name
            // is returned, even when several share that ending.
            if (item != null && item.path.endsWith(targetFile.getName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * 执行主流程
     */
    private void executeInternal() {
        int initialCount = 0;
        try {
            List<DownloadItemInternal> initialItems = readInitialBatch();
            // The size is captured before the tasks are created, so the finally block still sees
            // the count when createTask throws partway through.
            initialCount = initialItems.size();
            mLineNum += initialItems.size();
            for (DownloadItemInternal item : initialItems) {
                createTask(item);
            }
        } catch (Exception e) {
            Map<String, String> map = new HashMap<>();
            map.put("error", e.getMessage());
            this.report("execute_internal_error", map);
        } finally {
            // 标记初始分发完成
            mInitialDispatchDone.set(true);

            // 如果没有任何任務，直接失败
            if (initialCount == 0) {
                // An empty first batch ends the run with a fatal PARAM_ERROR. For a manifest this
                // includes a file whose lines are all blank or unparsable, or a reader that could
                // not be opened.
                notifyOnError(TaskErrorCode.PARAM_ERROR,
                        mUseList ? "download list is empty" : "download manifest file content is empty");
                mServiceController.onStop();
                destroy();
            } else {
                // 检查是否所有任務都快速完成了（例如大量文件已存在）
                checkAllTaskComplete();
            }
        }
    }

    /**
     * 读取初始并发任务
     */
    private List<DownloadItemInternal> readInitialBatch() {
        List<DownloadItemInternal> items = new ArrayList<>(mCurConcurrentTask);
        if (mUseList) {
            // List mode removes items from the head of the configured list, so the same list
            // shrinks as work is handed out and next() continues from where this stops.
            int endLine = Math.min(mCurConcurrentTask, mConfig.downloadItems.size());
            for (int i = 0; i < endLine; i++) {
                DownloadItemInternal downloadItem = mConfig.downloadItems.remove(0);
                items.add(downloadItem);
            }
        } else {
            try {
                reader = getReader();
                if (reader == null) {
                    return items;
                }
                String line;
                // Blank lines and lines that parseLine rejects are skipped, and reading stops once
                // the batch reaches mCurConcurrentTask items. The reader stays open for next().
                while ((line = reader.readLine()) != null) {
                    if (TextUtils.isEmpty(line)) {
                        continue;
                    }
                    DownloadItemInternal downloadItem = DownloadItemInternal.parseLine(line.trim());
                    if (downloadItem == null) {
                        continue;
                    }
                    items.add(downloadItem);
                    if (items.size() >= mCurConcurrentTask) {
                        break;
                    }
                }
            } catch (Exception e) {
                Map<String, String> map = new HashMap<>();
                map.put("error", e.getMessage());
                this.report("read_initial_batch_error", map);
            }
        }
        return items;
    }

    /**
     * 加载下一个文件
     */
    private void createTask(DownloadItemInternal item) {
        Logger.get().debug(TAG, "createTask(), path: " + item.path);
        // 刷新url（已暂停且已有 url 的任务保留原 url）
        if (item.status != DownloadItemInternal.STATUS_PAUSED || TextUtils.isEmpty(item.url)) {
            int hostIndex = 0;
            if (mConfig.hostList.size() > 1) {
                // Random host choice applies only before any host switch. After a switch, the
                // item's own host index is used so that the host sequence moves forward.
                if (mConfig.randomHost && item.switchLineNum() == 0) {
                    // 随机策略，取下标为 随机数 % hostList.size()
                    hostIndex = random.nextInt(mConfig.hostList.size());
                } else {
                    // 按当前线路取下标
                    hostIndex = item.hostIndex();
                }
            }
            // The modulo keeps the index inside the list even when the item's index has passed the
            // list size.
            String host = mConfig.hostList.get(hostIndex % mConfig.hostList.size());

            // path 以 "/" 开头时直接拼接，否则补上 "/"
            if (item.path.startsWith("/")) {
                item.url = host + item.path;
            } else {
                item.url = host + "/" + item.path;
            }
        }
        item.status = DownloadItemInternal.STATUS_EXECUTED;

        // 策略：大于 30MB 直接走多线程下载
        DownloadRequestImpl downloadRequest;
        // Files above 31457280 bytes use the multi request from createMulti; all others use
        // createOkio.
        if (item.size > 31457280L) {
            downloadRequest = (DownloadRequestImpl) GscDownloader.get(DownloadRuntime.INSTANCE.getContext()).createMulti(item.url);
        } else {
            downloadRequest = (DownloadRequestImpl) GscDownloader.get(DownloadRuntime.INSTANCE.getContext()).createOkio(item.url);
        }
        downloadRequest.into(mConfig.targetDir);
        String[] fileNames = item.path.split("/");
        // Only the last keepSeparatorCount path segments are kept, with a leading slash. For
        // example, "a/b/c.apk" becomes "/c.apk" with the default of 1, or "/b/c.apk" with 2. A
        // path with no more segments than that is used unchanged.
        if (fileNames.length > mConfig.keepSeparatorCount) {
            StringBuilder fileNameBuilder = new StringBuilder();
            fileNameBuilder.append("/");
            for (int i = fileNames.length - mConfig.keepSeparatorCount; i < fileNames.length; i++) {
                fileNameBuilder.append(fileNames[i]);
                if (i != fileNames.length - 1) {
                    fileNameBuilder.append("/");
                }
            }
            downloadRequest.fileName(fileNameBuilder.toString());
        } else {
            downloadRequest.fileName(item.path);
        }
        downloadRequest.totalSize(item.size);
        downloadRequest.md5(item.md5);
        downloadRequest.verifier(this);
        downloadRequest.addListener(this);
        downloadRequest.priority(mConfig.priority);
        downloadRequest.intercept(mConfig.intercept);
        downloadRequest.retryTime(mConfig.retryNum);
        downloadRequest.networkOn(mConfig.networkFlags);
        // Per-file callbacks run unconfined. Batch-level listener calls are posted to
        // mConfig.dispatchers.
        downloadRequest.callbackOn(Dispatchers.UNCONFINED);
        downloadRequest.allowBreakContinuing(mConfig.allowBreakContinuing);
        downloadRequest.isBatch(true);
        if (mConfig.rejectedWhenFileExists) {
            downloadRequest.rejectedWhenFileExists();
        }
        Task task = downloadRequest.build();
        // The item is mapped before enqueue so that the verifier and the callbacks can always look
        // it up by this task id.
        mRunningTasks.put(task.getTaskId(), item);
        task.enqueue();
    }

    /**
     * 获取下一个下载项
     */
    private synchronized DownloadItemInternal nextDownloadItem() {
        // 文件列表为空时直接返回 null，表示没有下一个
        if (mUseList) {
            if (mConfig.downloadItems.isEmpty()) {
                return null;
            }
            // Same head-removal as readInitialBatch, so the two methods never hand out the same
            // item twice.
            return mConfig.downloadItems.remove(0);
        } else {
            try {
                reader = getReader();
                if (reader == null) {
                    return null;
                }
                String line;
                DownloadItemInternal downloadItem = null;
                // Blank and unparsable lines parse to null and are skipped, as in readInitialBatch.
                while (downloadItem == null && (line = reader.readLine()) != null) {
                    downloadItem = DownloadItemInternal.parseLine(line.trim());
                }
                // Reaching end of file closes the reader, and the null result makes next() set
                // noMoreUrl.
                if (downloadItem == null) {
                    // 自然读完
                    Logger.get().debug(TAG, "no more download item");
                    closeInputStream();
                    return null;
                }
                return downloadItem;
            } catch (Exception e) {
                Map<String, String> map = new HashMap<>();
                map.put("error", e.getMessage());
                this.report("next_download_item_error", map);
                // A read error also returns null, which next() treats as the end of the items.
                return null;
            }
        }
    }

    /**
     * 下载下一个文件
     */
    private synchronized void next() {
        // 1、已经下次完所有文件，跳过下一个文件
        if (noMoreUrl.get()) {
            return;
        }
        // 2、任务数达到最大并发任务数
        if (mRunningTasks.size() >= mCurConcurrentTask) {
            Logger.get().debug(TAG, "running tasks has reached max concurrent count: " + mCurConcurrentTask);
            return;
        }
        // 3、获取下一个文件
        DownloadItemInternal downloadItem = nextDownloadItem();
        if (downloadItem == null) {
            noMoreUrl.set(true);
            return;
        }
        mLineNum += 1;
        createTask(downloadItem);
    }

    /**
     * 通知进度
     */
    private void notifyProgress() {
        // Progress is sent only while RUNNING, and it is checked again before the listener is
        // called because the state can change in between.
        if (!isRunning()) {
            return;
        }
        // 只有允许通知时，才回调进度
        if (!mProgressAggregator.shouldNotify(mHandler)) {
            return;
        }
        // 上报
        ProgressAggregator.ProgressSnapshot progressSnapshot = mProgressAggregator.getSnapshot();
        // The analytics report comes back null when none is due.
        ProgressAggregator.ReportInfo reportInfo = mProgressAggregator.getReportInfoIfNeeded(progressSnapshot);
        if (reportInfo != null) {
            Map<String, String> map = new HashMap<>(2);
            map.put("progress", String.valueOf(reportInfo.progressPercent));
            map.put("progressFloat", String.valueOf(reportInfo.progressPercentFloat));
            map.put("ts", String.valueOf(System.currentTimeMillis()));
            map.put("speed", String.valueOf(reportInfo.speed));
            report("progress", map);
        }
        //notification常驻通知提示框
        mServiceController.updateProgress(
                mServiceController.getLoadingTitle(),
                mServiceController.getLoadingContent(),
                progressSnapshot.percent
        );
        if (mConfig.listener == null || !isRunning()) {
            return;
        }
        if (mConfig.dispatchers == null) {
            return;
        }
        final long downloadedSize = progressSnapshot.downloadedSize;
        final long speed = progressSnapshot.speed;

        // Speed and size are captured first, so the posted callback sends the values of this
        // snapshot even if later updates arrive before it runs.
        mConfig.dispatchers.execute(() -> {
            try {
                mConfig.listener.onLoading(speed, mConfig.totalSize, downloadedSize);
            } catch (Exception ex) {
            }
        });
    }

    /**
     * 检查是否所有任务都完成
     */
    private void checkAllTaskComplete() {
        // 初始下载任务尚未全部分发，不允许触发完成/失败回调
        if (!mInitialDispatchDone.get()) {
            // Both flags are required. Without the first, a task that completes while the first
            // batch is still being enqueued could end the batch while items remain.
            return;
        }
        if (!noMoreUrl.get()) {
            return;
        }

        // 取消完成兜底
        if (mHandler != null) {
            mHandler.removeCallbacks(mCompleteFallbackRunnable);
        }

        // An empty map after the last item means every task has finished or failed. Otherwise the
        // fallback timer is armed.
        if (mRunningTasks.isEmpty()) {
            mCompletionTracker.flush();
            boolean fail = mCompletionTracker.hasFailures();
            // 通知前台服务结束
            mServiceController.onFinish(fail);
            // 刷新 batch event
            DownloadRuntime.INSTANCE.flushBatchEvent();

            Map<String, String> map = new HashMap<>(4);
            map.put("ts", String.valueOf(System.currentTimeMillis()));
            map.put("path_count", String.valueOf(mLineNum));


            try {
                if (!fail) {
                    // SUCCEEDED is set before the callbacks are posted. The final 100 percent
                    // progress is posted before onFinish on the same dispatcher, so listeners see
                    // them in that order.
                    mState.set(STATE_SUCCEEDED);
                    // 到这里说明已经没有需要下发的进度，补发一次 onLoading(100%, speed=0)
                    mConfig.dispatchers.execute(() -> {
                        try {
                            mConfig.listener.onLoading(0L, mConfig.totalSize, mConfig.totalSize);
                        } catch (Exception ex) {
                        }
                    });
                    report("finish", map);
                    mConfig.dispatchers.execute(() -> {
                        try {
                            mConfig.listener.onFinish();
                        } catch (Exception ex) {
                        }
                    });
                } else {
                    // FAILED, not ERROR, so that retry() can re-run only the failed items.
                    mState.set(STATE_FAILED);
                    // 失败场景也补发一次进度，然后再回调 onError
                    final long hasCompletedSize = mProgressAggregator.getHasCompletedSize();
                    mConfig.dispatchers.execute(() -> {
                        try {
                            mConfig.listener.onLoading(0L, mConfig.totalSize, hasCompletedSize);
                        } catch (Exception ex) {
                        }
                    });
                    final List failRecords = mCompletionTracker.getFailRecords();
                    map.put("fail_count", String.valueOf(failRecords.size()));
                    map.put("error_code", String.valueOf(TaskErrorCode.TASK_FAIL));
                    map.put("reason", "some files download fail");
                    report("fail", map);
                    // 回调在 Dispatchers 上执行，与进度回调保持顺序
                    mConfig.dispatchers.execute(() -> {
                        try {
                            mConfig.listener.onError(TaskErrorCode.TASK_FAIL, "some files download fail",
                                    failRecords, mCompletionTracker != null ? mCompletionTracker.getFailedUrlsFilePath() : null);
                        } catch (Exception ex) {
                        }
                    });
                }
            } catch (Exception ignore) {
            }

        } else {
            // mRunningTasks 尚未清空，启动兜底定时器：若超时后仍未收到新进度，强制结束
            if (mHandler != null) {
                // Posted again on every check while tasks remain. Any progress callback removes
                // it, so it fires only after a full quiet period.
                mHandler.postDelayed(mCompleteFallbackRunnable, COMPLETE_FALLBACK_TIMEOUT_MS);
            }
        }
    }

    /**
     * 完成兜底：所有地址已分发但仍有正在运行的任务，且超时未收到进度回调时，
     * 将剩余任务标记为失败并走 checkAllTaskComplete。
     */
    private synchronized void handleCompleteFallbackTimeout() {
        Logger.get().debug(TAG, "handleCompleteFallbackTimeout(), noMoreUrl: " + noMoreUrl.get()
                + ", mRunningTasks: " + mRunningTasks.size());
        // Re-checked because the situation may have changed between posting and running, for
        // example after a retry set noMoreUrl back to false.
        if (!noMoreUrl.get() || mRunningTasks.isEmpty()) {
            return;
        }
        // 已暂停或已结束的任务不再处理
        if (isPaused() || isTerminal()) {
            return;
        }
        report("fallback_timeout", new HashMap<String, String>() {
            {
                put("running_count", String.valueOf(mRunningTasks.size()));
            }
        });
        // 取消仍在运行的任务
        Iterator<Map.Entry<String, DownloadItemInternal>> entries = mRunningTasks.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, DownloadItemInternal> entry = entries.next();
            final String taskId = entry.getKey();
            final DownloadItemInternal task = entry.getValue();
            if (!TextUtils.isEmpty(taskId)) {
                GscDownloader.getInstance(DownloadRuntime.INSTANCE.getContext()).cancel(taskId);
            }
            // 超时任务标记为失败
            if (task != null) {
                // Each stuck task is recorded as failed with INTERRUPT_EXCEPTION, so the check
                // below ends the batch as FAILED and retry() can download these items again.
                mCompletionTracker.trackFailed(task, TaskErrorCode.INTERRUPT_EXCEPTION, "fallback timeout");
            }
        }
        mRunningTasks.clear();
        checkAllTaskComplete();
    }

    /**
     * 复查网络是否允许下载
     * 不进行重试，要求用户手动触发
     */
    private synchronized void handleNetNotAllowedRecheck() {
        // 如果任务不在运行中，不进行网络异常处理
        if (!isRunning()) {
            return;
        }
        // 如果当前网络是允许的，不进行网络异常处理
        boolean allowed = DownloadRuntime.INSTANCE.getNetworkMonitor().isNetworkAllowed(mConfig.networkFlags);
        // If the network has become allowed by the time the recheck runs, nothing changes.
        if (allowed) {
            return;
        }
        boolean connected = DownloadRuntime.INSTANCE.getNetworkMonitor().isConnected();
        // 网络已连接但不允许下载，或网络未连接
        if (connected) {
            mServiceController.onNetworkError("当前网络不允许下载，请检查网络");
            notifyRetryableError(TaskErrorCode.NET_NOT_ALLOWED, "Network not allowed");
        } else {
            mServiceController.onNetworkError("网络未连接，请检查网络");
            notifyRetryableError(TaskErrorCode.NET_UNCONNECTED, "Network unconnected");
        }
    }

    /**
     * 检查网络是否可用，返回检查结果
     */
    private boolean checkNetworkAvailable() {
        boolean connected = DownloadRuntime.INSTANCE.getNetworkMonitor().isConnected();
        if (!connected) {
            Map<String, String> map = new HashMap<>();
            NetworkInfo networkInfo = DownloadRuntime.INSTANCE.getNetworkMonitor().getNetworkInfo();
            map.put("networkInfo", networkInfo != null ? networkInfo.toString() : "null");
            this.report("network_unconnected", map);
            notifyRetryableError(TaskErrorCode.NET_UNCONNECTED, "Network unconnected");
            return false;
        }
        return true;
    }

    /**
     * 检查磁盘空间，返回检查结果
     */
    private boolean checkDiskSpace() {
        try {
            StatFs stat = new StatFs(mConfig.targetDir);
            long availableSize = stat.getAvailableBytes();
            long redundantSize = 50 * 1024 * 1024L; // 预留50MB
            // The check requires the batch total plus 50 MB. For example, a 1 GB batch needs at
            // least 1 GB + 50 MB free. It compares against the full total even when part of it is
            // already on disk.
            if (availableSize < mConfig.totalSize + redundantSize) {
                Logger.get().error(TAG, "insufficient storage, available: " + availableSize
                        + ", required: " + mConfig.totalSize);
                this.report("insufficient_storage", new HashMap<String, String>() {
                    {
                        put("available", String.format("%.2fGB", (availableSize / 1024.0 / 1024.0 / 1024.0)));
                    }
                });
                notifyRetryableError(TaskErrorCode.DISK_IS_FULLY, "insufficient storage");
                return false;
            }
        } catch (Exception e) {
            // When free space cannot be read, the check passes and the run goes ahead.
            Logger.get().error(TAG, "check storage failed: " + e.getMessage());
            this.report("check_storage_failed", new HashMap<String, String>() {
                {
                    put("error", e.getMessage());
                }
            });
        }
        return true;
    }

    /**
     * 通知多文件下载异常
     */
    private void notifyOnError(int errorCode, String reason) {
        // ERROR is terminal: retry() refuses it, and onError ignores later per-file errors.
        mState.set(STATE_ERROR);
        this.report("fail", new HashMap<String, String>() {
            {
                put("reason", reason);
                put("error_code", String.valueOf(errorCode));
            }
        });

        mConfig.dispatchers.execute(() -> {
            try {
                mConfig.listener.onError(errorCode, reason, null, null);
            } catch (Exception ex) {
            }
        });
    }

    /**
     * 通知可重试的多文件下载异常（如磁盘空间不足、网络异常等，可暂停后重试）
     */
    private void notifyRetryableError(int errorCode, String reason) {
        // FAILED leaves retry() available. The fail records passed here are whatever the tracker
        // holds at this moment, which is null when it was never created.
        mState.set(STATE_FAILED);
        mServiceController.onPause();
        this.report("fail", new HashMap<String, String>() {
            {
                put("reason", reason);
                put("error_code", String.valueOf(errorCode));
            }
        });
        final List failRecords = mCompletionTracker != null ? mCompletionTracker.getFailRecords() : null;
        // 回调在 Dispatchers 上执行，与进度回调保持顺序
        mConfig.dispatchers.execute(() -> {
            try {
                mConfig.listener.onError(errorCode, reason, failRecords,
                        mCompletionTracker != null ? mCompletionTracker.getFailedUrlsFilePath() : null);
            } catch (Exception ex) {
            }
        });
    }

    /**
     * 初始化带宽监控
     */
    private void initBandwidthMonitor() {
        mBandwidthMonitor = new BandwidthMonitor(
                mConfig.minConcurrentTask,
                mConfig.maxConcurrentTask,
                mCurConcurrentTask
        );

        // Called with a suggested concurrency. An increase starts next() once for each new slot,
        // while a decrease only lowers the limit and lets running tasks finish.
        mBandwidthMonitor.setOnConcurrentChangeListener((oldConcurrent, newConcurrent) -> {
            Logger.get().debug(TAG, "bandwidth monitor suggest concurrent: " + newConcurrent);
            // 非运行状态不调整并发数
            if (!isRunning()) {
                return;
            }
            mCurConcurrentTask = newConcurrent;
            int curTaskCount = mRunningTasks.size();
            // 补充任务
            for (int i = 0; i < newConcurrent - curTaskCount; i++) {
                next();
            }
        });
    }

    /**
     * Returns the cached reader if one is open, and otherwise opens mConfig.downloadListFile.
     * Callers store the result in reader, so the same stream is used across calls.
     */
    private BufferedReader getReader() {
        if (reader != null) {
            return reader;
        }
        try {
            return new BufferedReader(new InputStreamReader(new FileInputStream(mConfig.downloadListFile)));
        } catch (Exception e) {
            Map<String, String> map = new HashMap<>();
            map.put("error", e.getMessage());
            this.report("get_reader_error", map);
            return null;
        }
    }

    private void closeInputStream() {
        Logger.get().debug(TAG, "closeInputStream()");
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception ignore) {
            } finally {
                // Cleared in finally so the next getReader opens a fresh stream even when close
                // failed.
                reader = null;
            }
        }
    }

    /**
     * 释放资源
     */
    private void destroy() {
        Logger.get().debug(TAG, "destroy()");
        closeInputStream();
        // 结束tracker
        if (mCompletionTracker != null) {
            mCompletionTracker.destroy();
        }
        if (mHandler != null) {
            // Quitting the looper drops pending fallback and recheck runnables. Setting the
            // handler to null makes the null checks elsewhere skip any new posts.
            mHandler.getLooper().quit();
            mHandler = null;
        }
    }

    private String getStateString() {
        switch (mState.get()) {
            case STATE_INIT:
                return "INIT";
            case STATE_RUNNING:
                return "RUNNING";
            case STATE_PAUSED:
                return "PAUSED";
            case STATE_CANCELED:
                return "CANCELED";
            case STATE_SUCCEEDED:
                return "SUCCEEDED";
            case STATE_FAILED:
                return "FAILED";
            case STATE_ERROR:
                return "ERROR";
            default:
                return "UNKNOWN";
        }
    }

    private void report(String stage, Map<String, String> params) {
        // Every event from this class shares one event name and differs only in its stage string
        // and parameters.
        DownloadRuntime.INSTANCE.reportEvent("multi_file_download", stage, params);
    }

    public String getCompletedUrlsFilePath() {
        // Null until execute() has passed validation and created the tracker.
        if (mCompletionTracker != null) {
            return mCompletionTracker.getCompletedUrlsFilePath();
        }
        return null;
    }

    static class Config {
        // 监听器
        BatchDownloadListener listener;
        BatchDownloadVerifier downloadVerifier;
        // 文件列表
        List<DownloadItemInternal> downloadItems = new ArrayList<>();
        // 多文件下载相关
        String downloadListFile;
        String targetDir;
        long totalSize;
        List<String> hostList = new ArrayList<>(2);
        int retryNum = 3;
        int priority = Thread.NORM_PRIORITY;
        int networkFlags = NetWorkOn.NETWORK_WIFI;
        boolean rejectedWhenFileExists;
        /**
         * Number of trailing path segments kept in the saved file name. With 1, only the file name
         * is kept and the files land directly in the target directory.
         */
        int keepSeparatorCount = 1;
        // 最大最小下载并发数
        int maxConcurrentTask = Runtime.getRuntime().availableProcessors() * 4;
        int minConcurrentTask = Runtime.getRuntime().availableProcessors() * 2;
        public boolean intercept;
        // 前台服务
        boolean foregroundService;
        boolean randomHost;
        NotificationConfig notificationConfig;
        boolean allowBreakContinuing = true;
        /**
         * Batch-level callbacks go to the UI dispatcher by default. execute() replaces a null
         * value with UNCONFINED.
         */
        Dispatchers dispatchers = Dispatchers.UI;
    }
}
