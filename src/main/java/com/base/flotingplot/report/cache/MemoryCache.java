/*
 * Keeps report entries, each a string-to-string map, in an in-memory list and gives its cache type
 * as MEMORY. The list is a CopyOnWriteArrayList, so several threads can read and change it without
 * outside locking, at the cost of copying the backing array on every write. Every method but
 * getCacheType first offers its call to PatchProxy.proxy. When the returned result isSupported,
 * the method skips its own body and returns that result where it has one.
 */
package com.base.flotingplot.report.cache;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MemoryCache implements ICache {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Entries are kept in insertion order and duplicates stay. add rejects a null or empty map,
     * while addAll rejects only a null or empty list and copies its elements as they are.
     */
    private List<Map<String, String>> cache;

    public MemoryCache() {
        this.cache = new CopyOnWriteArrayList<>();
    }

    @Override
    public void add(Map<String, String> data) {
        if (PatchProxy.proxy(new Object[]{data} , this, "com.base.flotingplot.report.cache.MemoryCache", false, 10000233, new Class[]{Map.class}, Void.TYPE).isSupported) {
            return;
        }
        if (data == null || data.isEmpty()) {
            return;
        }
        cache.add(data);
    }

    @Override
    public void addAll(List<Map<String, String>> data) {
        if (PatchProxy.proxy(new Object[]{data} , this, "com.base.flotingplot.report.cache.MemoryCache", false, 10000234, new Class[]{List.class}, Void.TYPE).isSupported) {
            return;
        }
        if (data == null || data.isEmpty()) {
            return;
        }
        cache.addAll(data);
    }

    @Override
    public void remove(Map<String, String> data) {
        if (PatchProxy.proxy(new Object[]{data} , this, "com.base.flotingplot.report.cache.MemoryCache", false, 10000235, new Class[]{Map.class}, Void.TYPE).isSupported) {
            return;
        }
        if (data == null || data.isEmpty()) {
            return;
        }
        // Removes only the first entry equal to data by Map.equals, so one of two identical
        // entries stays in the list.
        cache.remove(data);
    }

    @Override
    public void removeAll(List<Map<String, String>> data) {
        if (PatchProxy.proxy(new Object[]{data} , this, "com.base.flotingplot.report.cache.MemoryCache", false, 10000236, new Class[]{List.class}, Void.TYPE).isSupported) {
            return;
        }
        if (data == null || data.isEmpty()) {
            return;
        }
        // Unlike remove, this drops every entry equal to any map in data.
        cache.removeAll(data);
    }

    @Override
    public void clear() {
        if (PatchProxy.proxy(new Object[]{} , this, "com.base.flotingplot.report.cache.MemoryCache", false, 10000237, new Class[]{}, Void.TYPE).isSupported) {
            return;
        }
        cache.clear();
    }

    @Override
    public List<Map<String, String>> getAll() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{} , this, "com.base.flotingplot.report.cache.MemoryCache", false, 10000238, new Class[]{}, List.class);
        if (proxyResult.isSupported) {
            return (List) proxyResult.result;
        }

        // Returns a fresh ArrayList snapshot, so callers can change or iterate it without touching
        // the cache.
        return new ArrayList<>(cache);
    }

    @Override
    public CacheType getCacheType() {
        return CacheType.MEMORY;
    }

    @Override
    public int size() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{} , this, "com.base.flotingplot.report.cache.MemoryCache", false, 10000239, new Class[]{}, Integer.TYPE);
        if (proxyResult.isSupported) {
            return (int) proxyResult.result;
        }
        return cache.size();
    }
}
