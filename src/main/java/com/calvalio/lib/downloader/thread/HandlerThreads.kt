package com.calvalio.lib.downloader.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * Runs work on one of the downloader's threads: [MAIN] is the main looper, [BACKGROUND] a shared
 * background thread and [DATABASE] the thread that all database work goes through, one at a time.
 */
object HandlerThreads {
    const val MAIN = 0
    const val BACKGROUND = 2
    const val DATABASE = 3

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val backgroundHandler by lazy { newHandler("gsc-download-background") }
    private val databaseHandler by lazy { newHandler("gsc-download-database") }

    @JvmStatic
    fun runOn(thread: Int, runnable: Runnable) {
        val handler = when (thread) {
            MAIN -> mainHandler
            BACKGROUND -> backgroundHandler
            DATABASE -> databaseHandler
            else -> throw IllegalArgumentException("Unknown thread $thread")
        }
        handler.post(runnable)
    }

    private fun newHandler(name: String): Handler {
        val thread = HandlerThread(name)
        thread.start()
        return Handler(thread.looper)
    }
}
