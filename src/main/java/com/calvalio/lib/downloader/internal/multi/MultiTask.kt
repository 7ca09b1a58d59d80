package com.calvalio.lib.downloader.internal.multi

/**
 * Log tag for messages about multi-block tasks.
 */
private const val TAG = "MultiTask"
