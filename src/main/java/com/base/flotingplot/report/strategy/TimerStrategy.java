/*
 * Reports on a fixed five-minute period by posting itself to a handler on the main looper; each
 * run reports and schedules the next.
 */
package com.base.flotingplot.report.strategy;

import android.os.Looper;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.utils.SafetyHandler;

public class TimerStrategy extends BaseStrategy implements Runnable {
    public static ChangeQuickRedirect changeQuickRedirect;
    private final SafetyHandler timerHandler = new SafetyHandler(Looper.getMainLooper());
    /**
     * 5 * 60 * 1000 = 300000 milliseconds between runs.
     */
    private static final int REPORT_INTERVAL = 5 * 60 * 1000;   // 5分钟

    @Override
    public void init(StrategyProvider strategyProvider) {
        if (PatchProxy.proxy(new Object[]{strategyProvider} , this, "com.base.flotingplot.report.strategy.TimerStrategy", false, 10000254, new Class[]{StrategyProvider.class}, Void.TYPE).isSupported) {
            return;
        }
        super.init(strategyProvider);
        // The first report comes one full interval after init, not immediately.
        timerHandler.postDelayed(this, REPORT_INTERVAL);
    }

    @Override
    public void unInit(StrategyProvider strategyProvider) {
        if (PatchProxy.proxy(new Object[]{strategyProvider} , this, "com.base.flotingplot.report.strategy.TimerStrategy", false, 10000255, new Class[]{StrategyProvider.class}, Void.TYPE).isSupported) {
            return;
        }
        super.unInit(strategyProvider);
        // A null token removes every pending callback and message, ending the chain that run keeps
        // re-posting.
        timerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void run() {
        if (PatchProxy.proxy(new Object[]{} , this, "com.base.flotingplot.report.strategy.TimerStrategy", false, 10000256, new Class[]{}, Void.TYPE).isSupported) {
            return;
        }
        report();
        // Rescheduled even when report() did nothing because the provider was not yet initialized,
        // so the timer keeps trying.
        timerHandler.postDelayed(this, REPORT_INTERVAL);
    }
}
