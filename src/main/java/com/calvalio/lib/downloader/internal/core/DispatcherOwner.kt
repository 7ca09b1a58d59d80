package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.Dispatchers

/**
 * 调度器持有者
 */
internal interface DispatcherOwner {

    /**
     * 调度器
     */
    val dispatcher: Dispatchers
}
