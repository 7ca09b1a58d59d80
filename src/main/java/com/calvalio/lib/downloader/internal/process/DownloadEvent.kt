/*
 * Defines the integer event codes that the download service sends across processes and that
 * DownloadClient.onEvent switches on; as an annotation it marks the Int parameters that carry
 * them.
 */
package com.calvalio.lib.downloader.internal.process

@Retention(AnnotationRetention.RUNTIME)
annotation class DownloadEvent {
    companion object {
        // 排队中
        const val ON_WAIT = 1
        // 下载中
        const val ON_START = 2
        // 加载中
        const val ON_LOADING = 3
        // 停止队列
        const val ON_PAUSE = 4
        // 取消下载
        const val ON_CANCEL = 5
        // 校验中
        const val ON_CHECK = 6
        // 自动尝试重新下载
        const val ON_RETRY = 7
        // 下载完成
        const val ON_FINISH = 8
        // 下载失败
        const val ON_ERROR = 9
        // 安装完成
        const val ON_COMPLETED = 10
    }
}
