package com.calvalio.lib.downloader.lifecycle

/**
 * 应用前后台监听接口
 */
interface AppLifecycleListener {
    /**
     * 应用从前台切到后台时触发
     */
    fun onAppBackground()
    /**
     * 应用从后台切回前台时触发
     */
    fun onAppForeground()
}
