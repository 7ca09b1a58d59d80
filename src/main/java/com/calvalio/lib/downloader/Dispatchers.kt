/*
 * Executors that choose where a runnable runs: posted to the main handler thread, queued on
 * AsyncTask's shared serial executor, or run directly on the caller.
 */
package com.calvalio.lib.downloader

import android.os.AsyncTask
import com.calvalio.lib.downloader.thread.HandlerThreads
import java.util.concurrent.Executor

public enum class Dispatchers : Executor {
    UI {
        override fun execute(runnable: Runnable) {
            HandlerThreads.runOn(HandlerThreads.MAIN, runnable)
        }
    },

    SERIAL {
        override fun execute(runnable: Runnable) {
            AsyncTask.SERIAL_EXECUTOR.execute(runnable)
        }
    },

    UNCONFINED {
        override fun execute(runnable: Runnable) {
            // Runs synchronously, so exceptions reach the caller.
            runnable.run()
        }
    }
}
