/*
 * Callback that checks a finished download file against its downloaded length, throwing
 * VerifierException to reject it.
 */
package com.calvalio.lib.downloader

import java.io.File

public fun interface DownloadVerifier {
    /**
     * 下载任务写入文件完成后的文件校验
     *
     * @param targetFile 返回目标文件
     */
    @Throws(VerifierException::class)
    public fun call(targetFile: File, downloadLength: Long)
}
