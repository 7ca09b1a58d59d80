/*
 * Turns any JSON element back into its JSON text for String targets: an object stays raw JSON, and
 * a string value keeps its quotes.
 */
package com.calvalio.lib.downloader.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * 将对象直接转换成 String 的 Gson Parser
 */
class JsonInStringParser : JsonDeserializer<String> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): String = json.toString()

}
