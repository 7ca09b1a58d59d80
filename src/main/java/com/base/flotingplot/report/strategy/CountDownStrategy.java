/*
 * Triggers a report each time the memory cache grows to a multiple of five entries, by observing
 * cache additions through the provider it registers with on init.
 */
package com.base.flotingplot.report.strategy;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.report.cache.Cache;
import com.base.flotingplot.report.cache.ICache;

public class CountDownStrategy extends BaseStrategy implements Cache.ListObserver {
    public static ChangeQuickRedirect changeQuickRedirect;
    private static final int COUNT_DOWN_THRESHOLD = 5;

    @Override
    public void init(StrategyProvider strategyProvider) {
        if (PatchProxy.proxy(new Object[]{strategyProvider} , this, "com.base.flotingplot.report.strategy.CountDownStrategy", false, 10000247, new Class[]{StrategyProvider.class}, Void.TYPE).isSupported) {
            return;
        }
        super.init(strategyProvider);
        // super.init runs first so the provider field is set before any callback can arrive; the
        // parameter must be non-null or this line throws.
        strategyProvider.registerReportObserve(this);
    }

    @Override
    public void unInit(StrategyProvider strategyProvider) {
        if (PatchProxy.proxy(new Object[]{strategyProvider} , this, "com.base.flotingplot.report.strategy.CountDownStrategy", false, 10000248, new Class[]{StrategyProvider.class}, Void.TYPE).isSupported) {
            return;
        }
        super.unInit(strategyProvider);
        strategyProvider.unRegisterReportObserve(this);
    }

    @Override
    public void onItemAdded(ICache.CacheType cacheType, int size) {
        if (PatchProxy.proxy(new Object[]{cacheType, size} , this, "com.base.flotingplot.report.strategy.CountDownStrategy", false, 10000249, new Class[]{ICache.CacheType.class, Integer.TYPE}, Void.TYPE).isSupported) {
            return;
        }
        // With the threshold of 5, sizes 5, 10 and 15 trigger a report while 0, 4 and 7 do not,
        // and additions to other cache types never do.
        if (cacheType == ICache.CacheType.MEMORY && size > 0 && size % COUNT_DOWN_THRESHOLD == 0) {
            report();
        }
    }
}
