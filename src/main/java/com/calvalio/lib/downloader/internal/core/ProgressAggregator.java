/*
 * Combines per-file byte counts into one progress view for a multi-file download. Files in flight
 * report their loaded bytes through onTaskLoading, and finished files move their bytes into a
 * completed total through onTaskCompleted. getSnapshot sums both, derives speed from the growth
 * since the previous snapshot, clamps and smooths the result, and feeds the speed to the bandwidth
 * monitor. shouldNotify throttles callers to one notification per second, and
 * getReportInfoIfNeeded picks out every fifth percent for reporting.
 */
package com.calvalio.lib.downloader.internal.core;

import android.os.Handler;
import android.text.TextUtils;

import com.calvalio.lib.downloader.listener.DownloadListener;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

class ProgressAggregator {

    /**
     * Last loaded byte count per in-flight path.
     */
    private final Map<String, Long> mProgressMap = new ConcurrentHashMap<>();

    private final AtomicLong hasCompletedSize = new AtomicLong(0L);

    /**
     * Raw total seen by the previous snapshot; the next speed sample is the growth over this
     * value.
     */
    private final AtomicLong mCurProgress = new AtomicLong(0L);

    /**
     * Recent speed samples, trimmed to five during each snapshot.
     */
    private final Queue<Long> mSpeedQueue = new ArrayDeque<>(6);

    private final AtomicBoolean isNotifying = new AtomicBoolean(false);

    private final long totalSize;

    private final BandwidthMonitor bandwidthMonitor;

    /**
     * Keeps getReportInfoIfNeeded from reporting the same percent twice in a row.
     */
    private int lastReportedProgressPercent = 0;

    /**
     * Highest progress returned so far, so the reported value never goes backwards.
     */
    private long lastProgress = 0;

    /**
     * 已完成检测结果常量
     */
    static final int RESULT_IGNORED = 0;         // 忽略
    static final int RESULT_COMPLETED_FROM_MAP = 1;  // 从映射表移除
    static final int RESULT_COMPLETED_FROM_FILE = 2; // 从本地文件获取大小

    ProgressAggregator(long totalSize, BandwidthMonitor bandwidthMonitor) {
        this.totalSize = totalSize;
        this.bandwidthMonitor = bandwidthMonitor;
    }

    /**
     * The first report for a path also adds its bytes to mCurProgress, so bytes already present
     * when the file starts, such as a resumed partial file of 500 bytes, do not show up as speed
     * in the next snapshot.
     */
    void onTaskLoading(String path, long loadedSize) {
        synchronized (mProgressMap) {
            // 新任务首次上报，累加基础进度
            if (!mProgressMap.containsKey(path)) {
                mCurProgress.addAndGet(loadedSize);
            }
            mProgressMap.put(path, loadedSize);
        }
    }

    /**
     * Moves a path's last reported bytes into the completed total. A path never reported falls
     * back to its file's length on disk, and anything else is ignored and counted nowhere.
     */
    int onTaskCompleted(String path, DownloadListener.DownloadInfo downloadInfo) {
        if (TextUtils.isEmpty(path)) {
            return RESULT_IGNORED;
        }

        synchronized (mProgressMap) {
            // 尝试从映射表移除
            if (mProgressMap.containsKey(path)) {
                long loadedSize = mProgressMap.remove(path);
                hasCompletedSize.addAndGet(loadedSize);
                return RESULT_COMPLETED_FROM_MAP;
            }

            // 映射表没有，尝试从本地文件获取
            if (downloadInfo != null
                    && !TextUtils.isEmpty(downloadInfo.getDir())
                    && !TextUtils.isEmpty(downloadInfo.getFilename())) {
                File file = new File(downloadInfo.getDir(), downloadInfo.getFilename());
                if (file.exists()) {
                    long fileSize = file.length();
                    hasCompletedSize.addAndGet(fileSize);
                    return RESULT_COMPLETED_FROM_FILE;
                }
            }
            return RESULT_IGNORED;
        }
    }

    ProgressSnapshot getSnapshot() {
        long loadingSize = 0;
        synchronized (mProgressMap) {
            for (Map.Entry<String, Long> entry : mProgressMap.entrySet()) {
                loadingSize += entry.getValue();
            }
        }

        long progress = loadingSize + hasCompletedSize.get();

        long curBytesProgress = mCurProgress.get();
        if (progress > curBytesProgress) {
            synchronized (mSpeedQueue) {
                // 计算两次进度差值作为速度基础
                mSpeedQueue.add(progress - curBytesProgress);
            }
        }

        // The raw, unclamped total is kept as the baseline for the next speed sample.
        mCurProgress.set(progress);
        // Over-counts are capped just below the total, e.g. total 1000 and progress 1200 give 999,
        // so the percent derived below tops out at 99.
        if (progress > totalSize) {
            progress = (long) (totalSize * 0.999f);
        }

        // Never lets the returned progress fall below that of an earlier snapshot, e.g. after
        // reset lowers mCurProgress.
        if (progress < lastProgress) {
            progress = lastProgress;
        } else {
            lastProgress = progress;
        }

        long speedValue = 0;
        synchronized (mSpeedQueue) {
            // 滑动平均计算瞬时速度
            if (mSpeedQueue.size() > 5) {
                // Each snapshot adds at most one sample, so one poll keeps the window at five:
                // with six samples the oldest is dropped.
                mSpeedQueue.poll();
            }

            long speedSum = 0;
            for (Long speed : mSpeedQueue) {
                speedSum += speed;
            }
            // 总和非零时计算平均值
            speedValue = speedSum != 0 ? (speedSum / mSpeedQueue.size()) : 0;
        }

        if (bandwidthMonitor != null) {
            bandwidthMonitor.reportSpeed(speedValue);
        }

        // 计算进度百分比（0-100的整数）
        float progressFloat = 1.0f * progress / (totalSize * 0.01f);
        // E.g. 999 bytes of 1000 gives 99.9, which floors to 99.
        int progressInt = (int) Math.floor(progressFloat);

        ProgressSnapshot snapshot = new ProgressSnapshot();
        snapshot.downloadedSize = progress;
        snapshot.totalSize = totalSize;
        snapshot.speed = speedValue;
        snapshot.percent = progressInt;
        snapshot.percentFloat = progressFloat;
        return snapshot;
    }

    boolean shouldNotify(Handler handler) {
        // getAndSet lets exactly one caller through until the delayed reset runs 1000 ms later on
        // the given handler; other callers get false in between.
        if (isNotifying.getAndSet(true)) {
            return false; // 节流期间内不再通知
        }

        handler.postDelayed(() -> isNotifying.set(false), 1000);

        return true;
    }

    /**
     * Only multiples of 5 from 5 to 95 qualify, and each only until a different one is reported:
     * 10 reports, a second 10 or an 11 returns null, and 15 reports again.
     */
    ReportInfo getReportInfoIfNeeded(ProgressSnapshot snapshot) {
        int progressInt = snapshot.percent;
        if (progressInt > 0
                && progressInt != 100
                && progressInt % 5 == 0
                && progressInt != lastReportedProgressPercent) {
            lastReportedProgressPercent = progressInt;

            ReportInfo info = new ReportInfo();
            info.progressPercent = progressInt;
            info.progressPercentFloat = snapshot.percentFloat;
            info.speed = snapshot.speed;
            return info;
        }
        return null;
    }

    /**
     * Re-bases speed tracking on the completed bytes and forgets in-flight files, so a file
     * reporting again counts as new and its bytes are not taken as speed; lastProgress is kept, so
     * shown progress does not drop.
     */
    void reset() {
        // 重置当前进度为已完成大小
        mCurProgress.set(hasCompletedSize.get());
        mProgressMap.clear();
        synchronized (mSpeedQueue) {
            mSpeedQueue.clear();
        }
        isNotifying.set(false);
    }

    long getHasCompletedSize() {
        return hasCompletedSize.get();
    }

    /**
     * Lets the next shouldNotify succeed at once; a delayed reset already posted still runs later.
     */
    void clearNotifyFlag() {
        isNotifying.set(false);
    }

    /**
     * Values computed by one getSnapshot call.
     */
    static class ProgressSnapshot {
        long downloadedSize;
        long totalSize;
        long speed;
        int percent;
        float percentFloat;
    }

    static class ReportInfo {
        int progressPercent;
        float progressPercentFloat;
        long speed;
    }
}
