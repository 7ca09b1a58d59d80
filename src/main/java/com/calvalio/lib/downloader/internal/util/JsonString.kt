package com.calvalio.lib.downloader.internal.util

import org.json.JSONArray
import org.json.JSONObject

@JvmInline
value class JsonString internal constructor(val value: String) {

    /**
     * Null when the value is not valid JSON of that shape.
     */
    fun getJsonArrayOrNull(): JSONArray? {
        return runCatching { JSONArray(value) }.getOrNull()
    }

    fun getJsonObjectOrNull(): JSONObject? {
        return runCatching { JSONObject(value) }.getOrNull()
    }
}
