/*
 * Holds one memory and one disk cache in a single shared instance. `get` gives callers a
 * CacheBuilder for the requested type, and observers registered here hear of every add made
 * through such a builder.
 */
package com.base.flotingplot.report.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cache {

    /**
     * Filled once in the constructor with exactly one cache per CacheType value.
     */
    private Map<ICache.CacheType, ICache> cacheMap = new HashMap<>();

    private Cache() {
        cacheMap.put(ICache.CacheType.MEMORY, new MemoryCache());
        cacheMap.put(ICache.CacheType.DISK, new DiskCache());
    }

    public static volatile Cache instance;
    /**
     * A plain list with no locking. Observers are called in the order they were added.
     */
    private final List<ListObserver> observers = new ArrayList<>();

    public static Cache getInstance() {
        if (instance == null) {
            synchronized (Cache.class) {
                if (instance == null) {
                    instance = new Cache();
                }
            }
        }
        return instance;
    }

    /**
     * 获取缓存构造器
     *
     * @param source 缓存
     * @return 缓存构造器
     */
    public CacheBuilder get(ICache.CacheType source) {
        // Returns a new wrapper on each call. An unmapped type gives a wrapper whose methods do
        // nothing.
        return new CacheBuilder(cacheMap.get(source));
    }

    public void addObserver(ListObserver observer) {
        // Adding an observer that is already registered has no effect.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ListObserver observer) {
        observers.remove(observer);
    }

    /**
     * Package-private, so only code in this package, such as CacheBuilder, sends notifications.
     */
    void notifyItemAdded(ICache.CacheType type, int size) {
        for (ListObserver observer : observers) {
            observer.onItemAdded(type, size);
        }
    }

    // 定义观察者接口
    public interface ListObserver {
        void onItemAdded(ICache.CacheType type, int size);
    }
}
