/*
 * Process-wide log sink: callers fetch the current instance through get. Each method of the
 * default instance forwards to the android.util.Log call of the same level.
 */
package com.calvalio.lib.downloader.internal;

import android.util.Log;

/**
 * The downloader's log. By default it writes to android.util.Log; a host can replace it through
 * DownloadConfig.Builder.logger, which GscDownloader.initialize hands to setLogger.
 */
public class Logger {

    /**
     * Volatile, so a logger set on one thread is seen by get on others. It starts as the default,
     * so get never returns null.
     */
    private static volatile Logger sLogger = new Logger();

    public static Logger get() {
        return sLogger;
    }

    public static void setLogger(Logger logger) {
        // A null argument is ignored and the current logger stays.
        if (logger != null) {
            sLogger = logger;
        }
    }

    public void verbose(String tag, String msg) {
        // String.valueOf turns a null msg into the text "null".
        Log.v(tag, String.valueOf(msg));
    }

    public void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public void warning(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public void warning(String tag, Throwable t) {
        Log.w(tag, t);
    }

    public void warning(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public void error(String tag, Throwable t) {
        // Given only a Throwable, its toString becomes the message.
        Log.e(tag, String.valueOf(t), t);
    }

    public void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
