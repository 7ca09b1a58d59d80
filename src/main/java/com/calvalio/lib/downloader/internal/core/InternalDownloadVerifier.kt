/*
 * Gives every internal verifier LoggerOwner logging under the fixed tag Verifier, which the throw
 * helpers use.
 */
package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.DownloadVerifier
import com.calvalio.lib.downloader.internal.LoggerOwner

/**
 *
 * 扩展 [DownloadVerifier] 添加 [logTag] 属性
 */
internal interface InternalDownloadVerifier : DownloadVerifier, LoggerOwner {

    override val logTag: String
        get() = "Verifier"
}
