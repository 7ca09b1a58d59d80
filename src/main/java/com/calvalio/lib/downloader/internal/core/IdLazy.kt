package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.internal.spec.BlockSpec
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.util.HttpKey
import com.calvalio.lib.downloader.internal.util.Md5Util

/**
 * 由 url 与 Range 头计算任务 id，首次计算后缓存
 */
class IdLazy(private val task: DownloadTask<*>): Lazy<String> {
    /**
     * Not synchronized. Concurrent first reads may each compute the id.
     */
    private var cached: String? = null
    override fun isInitialized(): Boolean {
        return cached != null
    }

    override val value: String
        get() = cached ?: task.inputData.run {
            // A missing Range header adds nothing. A block spec gets "_index" appended, for
            // example "<md5>_3".
            val text = url + (headers?.get(HttpKey.RANGE) ?: "")
            (if (this is BlockSpec) {
                Md5Util.md5(text) + "_" + this.index
            } else {
                Md5Util.md5(text)
            }).apply {
                cached = this

            }
        }
}
