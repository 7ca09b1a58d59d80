/*
 * Extends DownloadVerifier with an overload that also receives the task id of the finished
 * download.
 */
package com.calvalio.lib.downloader

import java.io.File

public interface DownloadVerifierV2 : DownloadVerifier {
    /**
     * 下载任务写入文件完成后的文件校验
     *
     * @param targetFile 返回目标文件
     */
    @Throws(VerifierException::class)
    public fun call(taskId: String, targetFile: File, downloadLength: Long)
}
