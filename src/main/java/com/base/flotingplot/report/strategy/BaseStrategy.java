/*
 * Base for report strategies: it is itself a StrategyProvider that forwards each call to the
 * provider handed to init, so a subclass can call report() or registerReportObserve on itself.
 * Until init runs the provider is null, every forward does nothing and initialized() returns
 * false. Each method except init and unInit first goes through PatchProxy.proxy and skips its body
 * when the result isSupported.
 */
package com.base.flotingplot.report.strategy;

import android.util.Log;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;
import com.base.flotingplot.report.cache.Cache;

import java.util.Map;

public class BaseStrategy implements Strategy, StrategyProvider {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Set by init and read by every forwarding method; unInit in this class leaves it in place, so
     * forwards keep working after it.
     */
    protected StrategyProvider strategyProvider;

    @Override
    public void init(StrategyProvider strategyProvider) {
        this.strategyProvider = strategyProvider;
    }

    /**
     * Does nothing here; subclasses call it through super and then undo their own registrations.
     */
    @Override
    public void unInit(StrategyProvider strategyProvider) {

    }

    @Override
    public void installStrategy(Class<? extends Strategy> clazz) {
        if (PatchProxy.proxy(new Object[]{clazz} , this, "com.base.flotingplot.report.strategy.BaseStrategy", false, 10000241, new Class[]{Class.class}, Void.TYPE).isSupported) {
            return;
        }
        // A null provider means init has not run, and the call is ignored.
        if (strategyProvider != null) {
            strategyProvider.installStrategy(clazz);
        }
    }

    @Override
    public void registerReportObserve(Cache.ListObserver listObserver) {
        if (PatchProxy.proxy(new Object[]{listObserver} , this, "com.base.flotingplot.report.strategy.BaseStrategy", false, 10000242, new Class[]{Cache.ListObserver.class}, Void.TYPE).isSupported) {
            return;
        }
        if (strategyProvider != null) {
            strategyProvider.registerReportObserve(listObserver);
        }
    }

    @Override
    public void unRegisterReportObserve(Cache.ListObserver listObserver) {
        if (PatchProxy.proxy(new Object[]{listObserver} , this, "com.base.flotingplot.report.strategy.BaseStrategy", false, 10000243, new Class[]{Cache.ListObserver.class}, Void.TYPE).isSupported) {
            return;
        }
        if (strategyProvider != null) {
            strategyProvider.unRegisterReportObserve(listObserver);
        }
    }

    @Override
    public void addReportItem(Map<String, String> reportItem) {
        if (PatchProxy.proxy(new Object[]{reportItem} , this, "com.base.flotingplot.report.strategy.BaseStrategy", false, 10000244, new Class[]{Map.class}, Void.TYPE).isSupported) {
            return;
        }
        if (strategyProvider != null) {
            strategyProvider.addReportItem(reportItem);
        }
    }

    @Override
    public void report() {
        if (PatchProxy.proxy(new Object[]{} , this, "com.base.flotingplot.report.strategy.BaseStrategy", false, 10000245, new Class[]{}, Void.TYPE).isSupported) {
            return;
        }
        // Forwards only when the provider is set and reports itself initialized, so a trigger that
        // fires before setup is dropped.
        if (strategyProvider != null && initialized()) {
            strategyProvider.report();
            // Logs at warning level after each forwarded report, naming the runtime subclass, such
            // as TimerStrategy, that triggered it.
            Log.w(BaseStrategy.class.getSimpleName(), "report called from:" + getClass().getSimpleName());
        }
    }

    @Override
    public void unInstallStrategy(Class<? extends Strategy> clazz) {
        if (PatchProxy.proxy(new Object[]{clazz} , this, "com.base.flotingplot.report.strategy.BaseStrategy", false, 10000246, new Class[]{Class.class}, Void.TYPE).isSupported) {
            return;
        }
        if (strategyProvider != null) {
            strategyProvider.unInstallStrategy(clazz);
        }
    }

    @Override
    public boolean initialized() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{} , this, "com.base.flotingplot.report.strategy.BaseStrategy", false, 10000240, new Class[]{}, Boolean.TYPE);
        if (proxyResult.isSupported) {
            return (boolean) proxyResult.result;
        }
        // Both checks are needed, because a provider that is set may still answer false, and
        // report() relies on this result.
        return strategyProvider != null && strategyProvider.initialized();
    }
}
