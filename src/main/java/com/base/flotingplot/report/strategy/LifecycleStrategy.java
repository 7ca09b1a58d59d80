/*
 * Reports whenever the host moves between foreground and background, by registering itself with
 * the SceneLifecycle singleton on init and removing itself on unInit. Resume and stop callbacks
 * are received but ignored.
 */
package com.base.flotingplot.report.strategy;

import android.app.Activity;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.lifecycle.SceneLifecycle;
import com.base.flotingplot.lifecycle.SceneLifecycleCallback;

public class LifecycleStrategy extends BaseStrategy implements SceneLifecycleCallback {
    public static ChangeQuickRedirect changeQuickRedirect;

    @Override
    public void onHostEnterForeground() {
        if (PatchProxy.proxy(new Object[]{} , this, "com.base.flotingplot.report.strategy.LifecycleStrategy", false, 10000250, new Class[]{}, Void.TYPE).isSupported) {
            return;
        }
        // report() does nothing until the provider is initialized, so an early foreground event
        // sends nothing.
        report();
    }

    @Override
    public void onHostEnterBackground() {
        if (PatchProxy.proxy(new Object[]{} , this, "com.base.flotingplot.report.strategy.LifecycleStrategy", false, 10000251, new Class[]{}, Void.TYPE).isSupported) {
            return;
        }
        report();
    }

    /**
     * Per-activity events do not trigger a report; only the host-level foreground and background
     * changes do.
     */
    @Override
    public void onHostResumed(Activity hostActivity) {

    }

    @Override
    public void onHostStopped(Activity hostActivity) {

    }

    @Override
    public void init(StrategyProvider strategyProvider) {
        if (PatchProxy.proxy(new Object[]{strategyProvider} , this, "com.base.flotingplot.report.strategy.LifecycleStrategy", false, 10000252, new Class[]{StrategyProvider.class}, Void.TYPE).isSupported) {
            return;
        }
        super.init(strategyProvider);
        // Registration comes after super.init so the provider is set before any lifecycle callback
        // can call report().
        SceneLifecycle.getInstance().addLifecycleCallbacks(this);
        this.strategyProvider = strategyProvider;
    }

    @Override
    public void unInit(StrategyProvider strategyProvider) {
        if (PatchProxy.proxy(new Object[]{strategyProvider} , this, "com.base.flotingplot.report.strategy.LifecycleStrategy", false, 10000253, new Class[]{StrategyProvider.class}, Void.TYPE).isSupported) {
            return;
        }
        super.unInit(strategyProvider);
        // Without this removal the singleton would keep this strategy and go on triggering
        // reports.
        SceneLifecycle.getInstance().removeLifecycleCallbacks(this);
    }
}
