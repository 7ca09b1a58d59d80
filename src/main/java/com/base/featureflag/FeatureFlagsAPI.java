/*
 * Holds remote feature flags as string key-value pairs, which are fetched by an HTTP GET and
 * mirrored to a disk cache. getInstance hands out a single instance, and its constructor reads the
 * last saved response from disk into featureMapCache. init later fills featureMap from the
 * network, or from the disk copy when the request fails or the reply cannot be parsed. Lookups
 * prefer featureMap and use featureMapCache only while featureMap is empty, so flags can be read
 * before init has produced anything. The caller's finish callback is posted to the UI thread when
 * the HTTP layer reports the request finished.
 */
package com.base.featureflag;

import android.app.Application;
import android.text.TextUtils;

import com.base.cachelib.CacheHelper;
import com.base.commonlib.device.DeviceUtil;
import com.http.lib.HttpClientUtils;
import com.http.lib.callback.StringCallback;
import com.http.lib.exception.HttpException;
import com.http.lib.utils.HttpUtils;

import com.calvalio.lib.downloader.gson.GsonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;

public class FeatureFlagsAPI {

    public static FeatureFlagsAPI INSTANCE;

    /**
     * Flags from the latest network fetch or from init's disk fallback; they are cleared and
     * refilled only when a non-empty map arrives, so an empty reply keeps the previous flags.
     */
    public Map<String, String> featureMap = new HashMap<>();
    /**
     * Snapshot of the disk config taken in the constructor and not reloaded by any method here, so
     * a response saved by init appears in it only for a newly built instance.
     */
    public Map<String, String> featureMapCache = new HashMap<>();

    public FeatureFlagsAPI() {
        featureMapCache = getCache();
    }

    public static FeatureFlagsAPI getInstance() {

        // The lock covers both the null check and the creation, so concurrent first calls build
        // one instance; every call takes the lock.
        synchronized (FeatureFlagsAPI.class) {
            if (INSTANCE == null) {
                INSTANCE = new FeatureFlagsAPI();
            }
        }

        return INSTANCE;
    }

    /**
     * Returns the flag value for the key from the fetched config, falling back to the cached config.
     *
     * @param key          feature flag key
     * @param defaultValue value returned when the key is empty or not found
     * @return the flag value, or defaultValue
     */
    public String getFeatureFlagByKey(String key, String defaultValue) {

        if (TextUtils.isEmpty(key))
            return defaultValue;

        // featureMapCache is consulted only when featureMap is empty: with featureMap {a=1} and
        // featureMapCache {b=2}, key b returns defaultValue, not 2.
        if (featureMap != null && !featureMap.isEmpty()) {
            return featureMap.get(key) != null ? featureMap.get(key) : defaultValue;
        } else if (featureMapCache != null && !featureMapCache.isEmpty()) {
            return featureMapCache.get(key) != null ? featureMapCache.get(key) : defaultValue;
        }
        return defaultValue;
    }

    /**
     * Returns the flag value for the key from the config cached on disk when this instance was created.
     *
     * @param key          feature flag key
     * @param defaultValue value returned when the key is empty or not found
     * @return the flag value, or defaultValue
     */
    public String getCacheFeatureFlagByKey(String key, String defaultValue) {

        if (TextUtils.isEmpty(key))
            return defaultValue;

        if (featureMapCache != null && !featureMapCache.isEmpty()) {
            return featureMapCache.get(key) != null ? featureMapCache.get(key) : defaultValue;
        }
        return defaultValue;
    }

    /**
     * Returns the live featureMap itself when it has entries, so a caller that changes it alters
     * what lookups see. Otherwise it parses the disk config again, not featureMapCache, and
     * returns that data map, or null when nothing is stored or the stored JSON has no data map.
     */
    public Map<String, String> getAllFeature() {
        if (featureMap != null && featureMap.size() > 0)
            return featureMap;
        else {
            String config = getConfig();
            if (!TextUtils.isEmpty(config)) {
                FeatureResponse featureRemoteConfig = GsonUtils.parse(config, FeatureResponse.class);
                if (featureRemoteConfig.getData() != null && featureRemoteConfig.getData().getDataMap() != null) {
                    return featureRemoteConfig.getData().getDataMap();
                }
            }
        }
        return null;
    }

    public void init(Application application, String baseUrl, String requestPath,
                     String udid, String brand, String deviceModel,
                     String osVersion, String uid, String gameId, String channelId, String productId,
                     String sdkVersion, OnFinish onFinish) {

        // A null application throws IllegalArgumentException before any device setup or request is
        // made.
        checkParams(application);
        DeviceUtil.getInstance().init(application);

        Map<String, Object> params = new HashMap<>();
        // Each init call sends a fresh random requestId; the other parameters are put in as given.
        params.put("requestId", UUID.randomUUID().toString());
        params.put("userId", uid);
        params.put("deviceId", udid);
        params.put("gameId", gameId);
        params.put("channelId", channelId);
        params.put("sdkVersion", sdkVersion);
        params.put("deviceBrand", brand);
        params.put("deviceModel", deviceModel);
        params.put("os", "android");
        params.put("productId", productId);
        params.put("osVersion", osVersion);

        // GET to baseUrl with requestPath and the params above; the outcome is handled by the
        // StringCallback methods below.
        HttpClientUtils.doGet(baseUrl).
                setRequestPath(requestPath)
                .setParams(params).execute(new StringCallback() {
                    @Override
                    public void onSuccess(Request originRequest, String response) {
                        super.onSuccess(originRequest, response);
                        // An empty body leaves featureMap unchanged and also skips the disk
                        // fallback.
                        if (!TextUtils.isEmpty(response)) {
                            FeatureResponse featureRemoteConfig = null;
                            try {
                                featureRemoteConfig = GsonUtils.parse(response, FeatureResponse.class);
                            } catch (Exception e) {
                                // an unparsable response falls back to the cached config below
                            }

                            // A parsed reply that lacks data or a data map changes nothing and is
                            // not saved; only replies carrying a data map reach the disk cache.
                            if (featureRemoteConfig != null) {
                                if (featureRemoteConfig.getData() != null &&
                                        featureRemoteConfig.getData().getDataMap() != null) {
                                    Map<String, String> configMap =
                                            featureRemoteConfig.getData().getDataMap();
                                    // keep the raw response as the disk cache
                                    saveConfig(response);
                                    // The raw reply is saved even when its map is empty, but
                                    // featureMap is replaced only by a non-empty map, so an empty
                                    // remote config keeps the flags already in memory.
                                    if (configMap != null && !configMap.isEmpty()) {
                                        featureMap.clear();
                                        featureMap.putAll(configMap);
                                    }
                                }

                            } else {
                                // Reached when the body could not be parsed: the last saved
                                // response is reloaded from disk into featureMap.
                                String config = getConfig();
                                if (!TextUtils.isEmpty(config)) {
                                    FeatureResponse cachedResponse = GsonUtils.parse(config, FeatureResponse.class);
                                    if (cachedResponse.getData() != null && cachedResponse.getData().getDataMap() != null) {
                                        Map<String, String> configMap =
                                                cachedResponse.getData().getDataMap();
                                        if (configMap != null && !configMap.isEmpty()) {
                                            featureMap.clear();
                                            featureMap.putAll(configMap);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Request originRequest, HttpException e) {
                        super.onError(originRequest, e);
                        // On a network or HTTP failure the same disk fallback runs, and featureMap
                        // stays unchanged when nothing usable is cached.
                        String config = getConfig();
                        if (!TextUtils.isEmpty(config)) {
                            FeatureResponse featureRemoteConfig = GsonUtils.parse(config, FeatureResponse.class);
                            if (featureRemoteConfig.getData() != null && featureRemoteConfig.getData().getDataMap() != null) {
                                Map<String, String> configMap =
                                        featureRemoteConfig.getData().getDataMap();

                                if (configMap != null && !configMap.isEmpty()) {
                                    featureMap.clear();
                                    featureMap.putAll(configMap);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // The caller's onFinish is delivered through HttpUtils.runOnUiThread, and
                        // a null callback is ignored.
                        HttpUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (onFinish != null) onFinish.onFinish();
                            }
                        });
                    }
                });
    }

    private void checkParams(Application application) {
        if (application == null) throw new IllegalArgumentException(
                "param "
                        + Application.class.getSimpleName()
                        + " is null");
    }

    /**
     * Returns an empty map rather than null when no config is stored or it has no data map, so
     * featureMapCache starts out non-null.
     */
    private Map<String, String> getCache() {
        String config = getConfig();
        if (!TextUtils.isEmpty(config)) {
            FeatureResponse featureRemoteConfig = GsonUtils.parse(config, FeatureResponse.class);
            if (featureRemoteConfig.getData() != null && featureRemoteConfig.getData().getDataMap() != null) {
                return featureRemoteConfig.getData().getDataMap();
            }
        }
        return new HashMap<>();
    }

    private void saveConfig(String config) {
        if (TextUtils.isEmpty(config)) return;
        // Stores the response under the same FEATURE_FLAG_CONFIG key that getConfig reads back as
        // a String.
        CacheHelper.getInstance().putDiskCache(Constants.FEATURE_FLAG_CONFIG, config, -1, null);
    }

    private String getConfig() {
        return CacheHelper.getInstance().getDiskCache(Constants.FEATURE_FLAG_CONFIG, String.class);
    }

    public String gameId;

    public OnFinish onFinish;

    public interface OnFinish {
        void onFinish();
    }
}
