/*
 * Wraps one ICache, which may be null, and forwards each call to it. A null cache turns every call
 * into a no-op with a neutral return value. After add and addAll it notifies Cache's observers
 * with the wrapped cache's type and new size, while removals notify no one.
 */
package com.base.flotingplot.report.cache;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CacheBuilder implements ICache {

    private final ICache currentCache;

    public CacheBuilder(ICache currentCache) {
        this.currentCache = currentCache;
    }

    @Override
    public void add(Map<String, String> parameters) {
        if (currentCache != null ){
            currentCache.add(parameters);
            // The size is read after the add, so observers see the count that includes the new
            // item.
            Cache.getInstance().notifyItemAdded(currentCache.getCacheType(), currentCache.size());
        }

    }

    @Override
    public void addAll(List<Map<String, String>> parameters) {
        if (currentCache != null ){
            currentCache.addAll(parameters);
            // Notifies once for the whole list, not once per item.
            Cache.getInstance().notifyItemAdded(currentCache.getCacheType(), currentCache.size());
        }

    }

    /**
     * Removals and clear do not notify observers.
     */
    @Override
    public void remove(Map<String, String> parameters) {
        if (currentCache != null ){
            currentCache.remove(parameters);
        }
    }

    @Override
    public void removeAll(List<Map<String, String>> parameters) {
        if (currentCache != null ){
            currentCache.removeAll(parameters);
        }

    }

    @Override
    public void clear() {
        if (currentCache != null ){
            currentCache.clear();
        }
    }

    @Override
    public List<Map<String, String>> getAll() {
        if (currentCache != null ){
            return currentCache.getAll();
        }
        // An empty result when there is no cache keeps callers such as Report.run from having to
        // check for null.
        return Collections.emptyList();
    }

    @Override
    public CacheType getCacheType() {
        if (currentCache != null ){
            return currentCache.getCacheType();
        }
        // With no wrapped cache, MEMORY is reported as the type.
        return CacheType.MEMORY;
    }

    @Override
    public int size() {
        if (currentCache != null ){
            return currentCache.size();
        }
        return 0;
    }
}
