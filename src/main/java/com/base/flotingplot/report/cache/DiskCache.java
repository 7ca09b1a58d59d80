/*
 * Keeps report items in SharedPreferences as a set of JSON strings, one per map, under a single
 * key. The in-memory set mirrors what was last written. Each change builds a new set, saves it
 * with apply and then swaps it in. If no Application is available when the cache is constructed,
 * every method does nothing or returns empty or zero.
 */
package com.base.flotingplot.report.cache;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.base.flotingplot.StageOn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DiskCache implements ICache {

    private static final String UMAV_REPORT_CACHE = "umav_report_cache";

    private static final String REPORT_CACHE_KEY = "report_cache_set";

    private SharedPreferences preferences;

    /**
     * Stays false when the Application was null at construction. It is never set later, so such an
     * instance remains inert.
     */
    private boolean isInited = false;

    /**
     * Because this is a set of strings, two maps that serialize to the same JSON are stored as one
     * entry.
     */
    private Set<String> set = new HashSet<>();

    public DiskCache() {
        Application application = StageOn.getInstance().app;
        if (application != null) {
            preferences = application.getSharedPreferences(UMAV_REPORT_CACHE, Context.MODE_PRIVATE);
            // Loads the entries persisted by earlier sessions.
            set = preferences.getStringSet(REPORT_CACHE_KEY, new HashSet<>());
            isInited = true;
        }
    }

    @Override
    public void add(Map<String, String> data) {
        try {
            if (!isInited) {
                return;
            }
            if (data == null || data.isEmpty()) {
                return;
            }
            // The set is copied rather than changed in place, so the set read from preferences is
            // never modified and the stored value is replaced as a whole.
            Set<String> newSets = new HashSet<>(set);
            String json = mapToJsonString(data);
            if (TextUtils.isEmpty(json)) {
                return;
            }
            newSets.add(json);
            // apply writes asynchronously, and the in-memory set is updated right after, so reads
            // see the change at once.
            preferences.edit().putStringSet(REPORT_CACHE_KEY, newSets ).apply();
            this.set = newSets;
        } catch (Throwable e) {
            e.printStackTrace();
        }


    }

    @Override
    public void addAll(List<Map<String, String>> map) {
        if (!isInited) {
            return;
        }
        if (map == null || map.isEmpty()) {
            return;
        }
        // Entries whose JSON comes out empty are skipped, but the set is saved even if nothing was
        // added.
        Set<String> newSets = new HashSet<>(set);
        for (Map<String, String> objectMap : map) {
            String json =  mapToJsonString(objectMap);
            if (!TextUtils.isEmpty(json)) {
                newSets.add(json);
            }
        }
        preferences.edit().putStringSet(REPORT_CACHE_KEY, newSets ).apply();
        this.set = newSets;
    }

    @Override
    public void remove(Map<String, String> map) {
        try {
            if (!isInited) {
                return;
            }
            if (map == null || map.isEmpty()) {
                return;
            }
            String json = mapToJsonString(map);
            if (TextUtils.isEmpty(json)) {
                return;
            }
            Set<String> newSets = new HashSet<>(set);
            newSets.remove(json);
            preferences.edit().putStringSet(REPORT_CACHE_KEY, newSets ).apply();
            this.set = newSets;
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Removal works by string equality, so a map must produce the same JSON, with the same key
     * order, as the string it was stored under.
     */
    private String mapToJsonString(Map<String, String> map) {
        if (!isInited) {
            return null;
        }
        if (map == null || map.isEmpty()) {
            return null;
        }
        // 将Map转换为JSONObject
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }

    private Map<String, String> stringToMap(String jsonString) {
        if (!isInited) {
            return null;
        }
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }

        try {
            // 创建一个JSONObject对象
            JSONObject jsonObject = new JSONObject(jsonString);

            // 将JSONObject的键值对转换为Map
            Map<String, String> map = new LinkedHashMap<>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The keys keep their stored order, so the map serializes back to the same string.
                String value = jsonObject.optString(key, null);
                map.put(key, value);
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void removeAll(List<Map<String, String>> map) {
        if (!isInited) {
            return;
        }
        if (map == null || map.isEmpty()) {
            return;
        }
        // Maps returned by getAll keep the stored key order, so removing them here matches their
        // stored strings.
        Set<String> newSets = new HashSet<>(set);
        for (Map<String, String> objectMap : map) {
            String json =  mapToJsonString(objectMap);
            if (!TextUtils.isEmpty(json)) {
                newSets.remove(json);
            }
        }
        preferences.edit().putStringSet(REPORT_CACHE_KEY, newSets).apply();
        this.set = newSets;
    }

    @Override
    public void clear() {
        if (!isInited) {
            return;
        }
        // The in-memory set is replaced by an empty one as well, so getAll and size agree with
        // storage.
        set = new HashSet<>();
        preferences.edit().remove(REPORT_CACHE_KEY).apply();
    }

    @Override
    public List<Map<String, String>> getAll() {
        if (!isInited) {
            return Collections.emptyList();
        }
        // Entries that fail to parse or parse to an empty map are left out of the list but stay in
        // the set.
        if (set == null || set.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (String s : set) {
            Map<String,String> item = stringToMap(s);
            if (item != null && !item.isEmpty()) {
                list.add(item);
            }
        }
        return list;
    }

    @Override
    public CacheType getCacheType() {
        return CacheType.DISK;
    }

    @Override
    public int size() {
        if (!isInited) {
            return 0;
        }
        return set.size();
    }

}
