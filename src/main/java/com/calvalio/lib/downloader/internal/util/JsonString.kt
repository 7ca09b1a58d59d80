/*
 * Wraps raw JSON text in a value class, with lenient conversions to org.json objects, Gson-typed
 * values, a string list and a string-to-int map. Most conversions turn parse errors into null or
 * an empty result, but toMap lets Gson exceptions propagate.
 */
package com.calvalio.lib.downloader.internal.util

import com.calvalio.lib.downloader.gson.sGlobalGson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject

@JvmInline
value class JsonString internal constructor(val value: String) {

    fun getJsonArrayOrNull(): JSONArray? {
        return runCatching { JSONArray(value) }.getOrNull()
    }

    fun getJsonObjectOrNull(): JSONObject? {
        return runCatching { JSONObject(value) }.getOrNull()
    }
}

internal fun String.asJson(): JsonString {
    return JsonString(this)
}

/**
 * @return A nullable object of type T corresponding to the json string based on the token type
 */
internal inline fun <reified T> JsonString.asTypeOrNull(): T? {
    return runCatching {
        // The anonymous subclass captures T's full generic type, which reified T makes available
        // at runtime.
        val type = object : TypeToken<T>() {}.type
        sGlobalGson.fromJson<T>(value, type)
    }.getOrNull()
}

fun JsonString.toList(): List<String> {
    val jsonArray = getJsonArrayOrNull()
    return if (jsonArray == null) emptyList()
    else {
        mutableListOf<String>().apply {
            for (index in 0 until jsonArray.length()) {
                // optString converts numbers and booleans to text, so [1,true] yields "1" and
                // "true".
                add(jsonArray.optString(index))
            }
        }
    }
}

fun JsonString.toMap(): Map<String, @JvmSuppressWildcards Int> {
    return sGlobalGson.fromJson<Map<String, Int>>(
        value,
        object : TypeToken<Map<String, Int>>() {}.type
    ).orEmpty()
}
