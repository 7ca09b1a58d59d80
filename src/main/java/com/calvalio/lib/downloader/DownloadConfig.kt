package com.calvalio.lib.downloader

import com.calvalio.lib.downloader.internal.Logger
import okhttp3.OkHttpClient
import java.util.concurrent.ThreadPoolExecutor

/**
 * download configuration class.
 */
public class DownloadConfig private constructor(builder: Builder) {
    // download thread pool about single thread tasks
    internal val singleThreadExecutor: ThreadPoolExecutor? = builder.singleThreadExecutor

    // download thread pool about multi thread tasks
    internal val multiThreadExecutor: ThreadPoolExecutor? = builder.multiThreadExecutor

    // logger info.
    internal val logger: Logger? = builder.logger

    // okhttp client.
    internal var okHttpClient: OkHttpClient? = builder.okHttpClient

    // storage service.
    internal var storageService: Download.StorageService? = builder.storageService

    // 启用前台服务
    internal val enableForegroundService: Boolean = builder.enableForegroundService

    /**
     * default value
     */
    public companion object {
        /**
         * Placeholder file name.
         */
        public const val DEFAULT_FILE_NAME_PLACEHOLDER = "none.file"
        /**
         * Default download directory name.
         */
        public const val DEFAULT_FILE_DIR = "download"
    }

    /**
     * Every field starts as null, or false for enableForegroundService; a null value means that
     * setting was never given.
     */
    public class Builder {
        // download thread pool about single thread tasks
        internal var singleThreadExecutor: ThreadPoolExecutor? = null

        // download thread pool about multi thread tasks
        internal var multiThreadExecutor: ThreadPoolExecutor? = null

        // logger info.
        internal var logger: Logger? = null

        // okhttp client.
        internal var okHttpClient: OkHttpClient? = null

        // storage service.
        internal var storageService: Download.StorageService? = null

        // 启用前台服务
        internal var enableForegroundService: Boolean = false

        /**
         * @param executor init your single thread pool.
         */
        public fun singleThreadExecutor(executor: ThreadPoolExecutor): Builder {
            // Each setter overwrites the previous value, so the last call wins, and each returns
            // this for chaining.
            singleThreadExecutor = executor
            return this
        }

        /**
         * @param executor init your multi thread pool.
         */
        public fun multiThreadExecutor(executor: ThreadPoolExecutor): Builder {
            multiThreadExecutor = executor
            return this
        }

        /**
         * @param logger logger info.
         */
        public fun logger(logger: Logger): Builder {
            this.logger = logger
            return this
        }

        /**
         * @param okHttpClient okhttp.
         */
        public fun okhttpClient(okHttpClient: OkHttpClient): Builder {
            this.okHttpClient = okHttpClient
            return this
        }

        /**
         * @param service storage service.
         */
        public fun storageService(service: Download.StorageService): Builder {
            this.storageService = service
            return this
        }

        /**
         * @param enable 启用前台服务.
         */
        public fun enableForegroundService(enable: Boolean): Builder {
            this.enableForegroundService = enable
            return this
        }

        /**
         * build [DownloadConfig].
         */
        public fun build(): DownloadConfig {
            // DownloadConfig reads every field once in its constructor, so builder changes made
            // after build never reach that config.
            return DownloadConfig(this)
        }
    }
}
