package com.calvalio.lib.downloader.gson

class Gson {
    /**
     * Both getters return the same top-level instances; nothing is built per call.
     */
    companion object {

        /**
         * 获取全局配置的 Gson
         */
        @JvmStatic
        fun get(): com.google.gson.Gson = sGlobalGson

        /**
         * 获取 Builder 模式的 Gson
         */
        fun getSBuilderGson(): com.google.gson.Gson = sBuilderGson

    }
}
