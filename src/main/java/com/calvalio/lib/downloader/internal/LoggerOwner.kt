package com.calvalio.lib.downloader.internal

/**
 * Gives a class log helpers under its own [logTag], which defaults to the class's simple name.
 */
interface LoggerOwner {

    val logTag: String
        get() = javaClass.simpleName

    fun logV(msg: String) = Logger.get().verbose(logTag, msg)

    fun logI(msg: String) = Logger.get().info(logTag, msg)

    fun logW(msg: String, t: Throwable? = null) = Logger.get().warning(logTag, msg, t)

    fun logE(msg: String, t: Throwable? = null) = Logger.get().error(logTag, msg, t)
}
