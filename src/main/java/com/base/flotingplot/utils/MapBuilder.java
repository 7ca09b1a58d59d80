/*
 * Builds a String-to-String map in fluent style: create() gives a fresh builder, each put() stores
 * the value's text form and returns the same builder, and build() hands back the map itself.
 */
package com.base.flotingplot.utils;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * A HashMap, so the built map keeps no insertion order and a repeated key keeps only its last
     * value.
     */
    private final Map<String, String> internalMap = new HashMap<>();

    private MapBuilder() {
    }

    public static MapBuilder create() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], null, "com.base.flotingplot.utils.MapBuilder", true,
                10000260, new Class[0], MapBuilder.class);
        if (result.isSupported) {
            return (MapBuilder) result.result;
        }
        return new MapBuilder();
    }

    public MapBuilder put(String key, Object value) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{key, value}, this,
                "com.base.flotingplot.utils.MapBuilder", false, 10000261, new Class[]{String.class, Object.class},
                MapBuilder.class);
        if (result.isSupported) {
            return (MapBuilder) result.result;
        }
        // A null key is skipped without error, while a null value is stored as the text "null" by
        // String.valueOf.
        if (key == null) {
            return this;
        }
        try {
            internalMap.put(key, String.valueOf(value));
        } catch (Throwable e) {
        }
        return this;
    }

    /**
     * Returns the live map rather than a snapshot, so later put() calls on this builder show up in
     * it.
     */
    public Map<String, String> build() {
        return internalMap;
    }
}
