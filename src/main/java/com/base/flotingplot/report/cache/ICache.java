/*
 * Common contract for the memory and disk report caches: add, remove and read string maps in bulk
 * or one at a time, clear everything, and report the cache's type and size.
 */
package com.base.flotingplot.report.cache;

import java.util.List;
import java.util.Map;

public interface ICache {

    /**
     * 缓存类型
     */
    enum CacheType {
        MEMORY,
        DISK
    }


    void add(Map<String, String> data);

    void addAll(List<Map<String, String>> data);

    // 移除单条数据
    void remove(Map<String, String> data);

    /**
     * Removes each listed item. How items are matched depends on the implementation.
     */
    void removeAll(List<Map<String, String>> map);

    // 清空所有数据
    void clear();

    // 获取所有数据
    List<Map<String, String>> getAll();

    // 获取缓存类型
    CacheType getCacheType();

    // 获取缓存个数
    int size();


}
