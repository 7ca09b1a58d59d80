/*
 * Static helpers over the Gson returned by GsonKt.getSGlobalGson(): parse overloads turn JSON text
 * into an untyped tree, a reflected Type or a class, and the getAs helpers read a JsonElement
 * while mapping a null element to null or 0.
 */
package com.calvalio.lib.downloader.gson;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class GsonUtils {

    public static Object parse(String content) {
        // Parsing to Object yields Gson's generic tree of maps, lists, strings, numbers and
        // booleans.
        return GsonKt.getSGlobalGson().fromJson(content, Object.class);
    }

    public static <T> T parse(String content, Type type) {
        return GsonKt.getSGlobalGson().fromJson(content, type);
    }

    public static <T> T parse(String content, Class<T> aClass) {
        return parse(content, aClass, false);
    }

    public static <T> T parse(String content, Class<T> aClass, boolean dropNullField) {
        Gson gson = GsonKt.getSGlobalGson();
        // Null or empty content returns null without calling Gson.
        if (TextUtils.isEmpty(content)){
            return  null;
        }
        return gson.fromJson(content, aClass);
    }


    /**
     * 兼容jsonElement 为空的情况
     */
    public static String getAsString(JsonElement jsonElement){
        return jsonElement != null ? jsonElement.getAsString() : null;
    }

    public static int getAsInt(JsonElement jsonElement){
        // A missing element and a JSON value of 0 both come back as 0.
        return jsonElement != null ? jsonElement.getAsInt() : 0;
    }

    public static JsonObject getAsJsonObject(JsonElement jsonElement){
        return jsonElement != null ? jsonElement.getAsJsonObject() : null;
    }
}
