/*
 * Turns a stream of reported download speeds into a recommended concurrency count. reportSpeed
 * keeps a sliding window of the latest ten samples, and once the window is full each report runs
 * adjustConcurrent, which averages the window and maps it to a target between min and max. A
 * change is applied only after three consecutive evaluations point the same way and at least 30
 * seconds have passed since the last applied change. An applied change is logged, sent to
 * DownloadRuntime as a "concurrent_adjusted" event and passed to the listener if one is set.
 */
package com.calvalio.lib.downloader.internal.core;

import com.calvalio.lib.downloader.internal.DownloadRuntime;
import com.calvalio.lib.downloader.internal.Logger;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * 带宽检测器
 * 用于实时监测下载速度并动态调整并发数
 */
public class BandwidthMonitor {

    private static final String TAG = "BandwidthMonitor";

    /** 采样窗口大小 */
    private static final int SPEED_SAMPLE_SIZE = 10;
    /** 调整间隔（毫秒） */
    private static final long ADJUST_INTERVAL_MS = 30000;
    /** 快速网络阈值 - 10MB/s */
    private static final long SPEED_VERY_FAST = 10 * 1024 * 1024L;
    /** 较快网络阈值 - 5MB/s */
    private static final long SPEED_FAST = 5 * 1024 * 1024L;
    /** 中等网络阈值 - 2MB/s */
    private static final long SPEED_MEDIUM = 2 * 1024 * 1024L;
    /** 慢速网络阈值 - 500KB/s */
    private static final long SPEED_SLOW = 500 * 1024L;
    /** 连续触发阈值 */
    private static final int CONSECUTIVE_THRESHOLD = 3;

    /**
     * Called on the thread that reported the speed, and only when a change is applied.
     */
    public interface OnConcurrentChangeListener {
        void onConcurrentChanged(int oldConcurrent, int newConcurrent);
    }

    private final int minConcurrent;
    private final int maxConcurrent;
    /**
     * Volatile so callers of getCurrentConcurrent on other threads read the latest applied value.
     */
    private volatile int currentConcurrent;

    private final Queue<Long> speedSamples = new ArrayDeque<>(SPEED_SAMPLE_SIZE);
    /**
     * Starting at 0 lets the first evaluation pass the interval check at once.
     */
    private long lastAdjustTime = 0;
    private int consecutiveSlowCount = 0;
    private int consecutiveFastCount = 0;

    private OnConcurrentChangeListener listener;

    public BandwidthMonitor(int minConcurrent, int maxConcurrent, int initialConcurrent) {
        // Bounds are normalized so min is at least 1 and max at least min, for example (0, 0)
        // gives 1..1; initialConcurrent is stored as given.
        this.minConcurrent = Math.max(1, minConcurrent);
        this.maxConcurrent = Math.max(this.minConcurrent, maxConcurrent);
        this.currentConcurrent = initialConcurrent;
    }

    public void setOnConcurrentChangeListener(OnConcurrentChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 报告当前速度
     * @param speed 速度 (bytes/second)
     */
    public void reportSpeed(long speed) {
        synchronized (speedSamples) {
            speedSamples.add(speed);
            // Caps the window at ten entries: the eleventh sample evicts the oldest.
            if (speedSamples.size() > SPEED_SAMPLE_SIZE) {
                speedSamples.poll();
            }
        }

        // No evaluation happens until ten samples have been collected.
        if (speedSamples.size() < SPEED_SAMPLE_SIZE) {
            return;
        }

        adjustConcurrent();
    }

    public long getAverageSpeed() {
        synchronized (speedSamples) {
            if (speedSamples.isEmpty()) {
                return 0;
            }
            long sum = 0;
            for (Long s : speedSamples) {
                sum += s;
            }
            // Integer division truncates the mean, for example samples summing to 15 over 10 give
            // 1.
            return sum / speedSamples.size();
        }
    }

    public int getCurrentConcurrent() {
        return currentConcurrent;
    }

    private void adjustConcurrent() {
        long now = System.currentTimeMillis();
        // Evaluations inside the 30-second gap return here, before the streak counters are
        // touched.
        if (now - lastAdjustTime < ADJUST_INTERVAL_MS) {
            return;
        }

        long avgSpeed = getAverageSpeed();
        if (avgSpeed <= 0) {
            return;
        }

        int oldConcurrent = currentConcurrent;
        int newConcurrent = calculateOptimalConcurrent(avgSpeed);

        // Example: current 2 and a target of 4 on three evaluations in a row applies 4; an
        // evaluation whose target equals the current count resets both streaks.
        if (newConcurrent > currentConcurrent) {
            consecutiveFastCount++;
            consecutiveSlowCount = 0;
            if (consecutiveFastCount < CONSECUTIVE_THRESHOLD) {
                return;
            }
        } else if (newConcurrent < currentConcurrent) {
            consecutiveSlowCount++;
            consecutiveFastCount = 0;
            if (consecutiveSlowCount < CONSECUTIVE_THRESHOLD) {
                return;
            }
        } else {
            consecutiveFastCount = 0;
            consecutiveSlowCount = 0;
            return;
        }

        // lastAdjustTime is set only here, so the 30-second gap follows each applied change, not
        // each evaluation.
        currentConcurrent = newConcurrent;
        lastAdjustTime = now;
        consecutiveFastCount = 0;
        consecutiveSlowCount = 0;

        Logger.get().debug(TAG, "Concurrent adjusted: " + oldConcurrent + " -> " + newConcurrent
                + ", avgSpeed: " + formatSpeed(avgSpeed));

        Map<String, String> params = new HashMap<>();
        params.put("old_concurrent", String.valueOf(oldConcurrent));
        params.put("new_concurrent", String.valueOf(newConcurrent));
        params.put("avg_speed", formatSpeed(avgSpeed));
        DownloadRuntime.INSTANCE.reportEvent("multi_file_download", "concurrent_adjusted", params);

        if (listener != null) {
            listener.onConcurrentChanged(oldConcurrent, newConcurrent);
        }
    }

    /**
     * 根据平均速度计算最优并发数
     *
     * 算法逻辑：
     * - 速度 >= 10MB/s：使用最大并发
     * - 速度 >= 5MB/s：使用 80% 最大并发
     * - 速度 >= 2MB/s：使用 60% 最大并发
     * - 速度 >= 500KB/s：使用 40% 最大并发
     * - 速度 < 500KB/s：使用最小并发
     *
     * @param avgSpeed 平均速度 (bytes/second)
     * @return 最优并发数
     */
    private int calculateOptimalConcurrent(long avgSpeed) {
        // Example with max 8: 6 MB/s gives 8*0.8=6.4, truncated to 6; 3 MB/s gives 4.8, so 4; 1
        // MB/s gives 3.2, so 3; under 500 KB/s gives min.
        int targetConcurrent;

        if (avgSpeed >= SPEED_VERY_FAST) {
            targetConcurrent = maxConcurrent;
        } else if (avgSpeed >= SPEED_FAST) {
            targetConcurrent = (int) (maxConcurrent * 0.8);
        } else if (avgSpeed >= SPEED_MEDIUM) {
            targetConcurrent = (int) (maxConcurrent * 0.6);
        } else if (avgSpeed >= SPEED_SLOW) {
            targetConcurrent = (int) (maxConcurrent * 0.4);
        } else {
            targetConcurrent = minConcurrent;
        }

        // The clamp covers truncation to zero, for example max 2 at 1 MB/s gives 0.8, cast to 0
        // and raised to min.
        return Math.max(minConcurrent, Math.min(maxConcurrent, targetConcurrent));
    }

    private String formatSpeed(long speed) {
        // Example: 1572864 gives "1.50 MB/s", 2048 gives "2.00 KB/s" and 500 gives "500 B/s".
        if (speed >= 1024 * 1024) {
            return String.format("%.2f MB/s", speed / (1024.0 * 1024));
        } else if (speed >= 1024) {
            return String.format("%.2f KB/s", speed / 1024.0);
        }
        return speed + " B/s";
    }

    /**
     * 重置监测器状态
     */
    public void reset() {
        synchronized (speedSamples) {
            speedSamples.clear();
        }
        consecutiveFastCount = 0;
        consecutiveSlowCount = 0;
        lastAdjustTime = 0;
        // Resets to the midpoint, for example min 1 and max 6 give 3; the listener is not
        // notified.
        currentConcurrent = (minConcurrent + maxConcurrent) / 2;
    }
}
