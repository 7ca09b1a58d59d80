/*
 * Lifecycle contract: a strategy attaches to a provider, later detaches.
 */
package com.base.flotingplot.report.strategy;

public interface Strategy {

    void init(StrategyProvider strategyProvider);

    void unInit(StrategyProvider strategyProvider);
}
