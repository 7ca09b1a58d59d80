/*
 * Operations a strategy can invoke on its host: observing cache additions, adding items,
 * reporting, checking readiness, and installing or removing strategies by class.
 */
package com.base.flotingplot.report.strategy;

import com.base.flotingplot.report.cache.Cache;

import java.util.Map;

public interface StrategyProvider {
    void registerReportObserve(Cache.ListObserver listObserver);

    void unRegisterReportObserve(Cache.ListObserver listObserver);

    void addReportItem(Map<String, String> reportItem);

    void report();

    boolean initialized();

    void unInstallStrategy(Class<? extends Strategy> clazz);

    void installStrategy(Class<? extends Strategy> clazz);
}
