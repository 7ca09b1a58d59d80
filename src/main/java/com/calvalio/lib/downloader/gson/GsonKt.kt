@file:JvmName("GsonKt")

package com.calvalio.lib.downloader.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.Reader
import java.lang.reflect.Modifier

/**
 * 解析 JsonString
 */
val sJsonParse = JsonParser()

/**
 * 全局 Gson
 */
val sGlobalGson = GsonBuilder()
        .excludeFieldsWithModifiers(Modifier.STATIC)
        .create()

/**
 * Builder 模式的 Gson
 */
val sBuilderGson = GsonBuilder()
        .excludeFieldsWithModifiers(Modifier.STATIC)
        .excludeFieldsWithoutExposeAnnotation()
        .create()


/**
 * JsonString 解析为 数据类
 */
inline fun <reified T> Gson.parseJson(json: String): T = fromJson(json, object : TypeToken<T>() {}.type)


/**
 * JsonString 解析为 数据类
 */
inline fun <reified T> Gson.parseJson(json: Reader): T = fromJson(json, object : TypeToken<T>() {}.type)


/**
 * 将当前对象转为 JsonString
 */
fun Any.toJsonString(): String = sGlobalGson.toJson(this)
