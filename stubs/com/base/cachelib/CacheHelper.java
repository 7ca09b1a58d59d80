/*
 * Stand-in for the cache lib's disk cache: one file per key under the application's files dir,
 * its first line the expiry time in ms (-1 never), the rest the value (a String as it is, any
 * other value as JSON).
 */
package com.base.cachelib;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CacheHelper {
    private static final CacheHelper INSTANCE = new CacheHelper();
    private final Gson gson = new Gson();

    public static CacheHelper getInstance() {
        return INSTANCE;
    }

    /**
     * @param saveTimeSeconds how long the value stays, -1 for ever
     * @param onSaved         run after the value is written, may be null
     */
    public void putDiskCache(String key, Object value, int saveTimeSeconds, Runnable onSaved) {
        long expiry = saveTimeSeconds < 0 ? -1 : System.currentTimeMillis() + saveTimeSeconds * 1000L;
        String text = value instanceof String ? (String) value : gson.toJson(value);
        try {
            File file = file(key);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (expiry + "\n" + text).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;
        }
        if (onSaved != null) {
            onSaved.run();
        }
    }

    public <T> T getDiskCache(String key, Class<T> type) {
        File file = file(key);
        if (!file.isFile()) {
            return null;
        }
        try {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            int newline = content.indexOf('\n');
            long expiry = Long.parseLong(content.substring(0, newline));
            if (expiry >= 0 && expiry < System.currentTimeMillis()) {
                file.delete();
                return null;
            }
            String text = content.substring(newline + 1);
            return type == String.class ? type.cast(text) : gson.fromJson(text, type);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private File file(String key) {
        return new File(new File(application().getFilesDir(), "disk_cache"), Integer.toHexString(key.hashCode()));
    }

    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
