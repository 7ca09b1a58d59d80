@file:JvmName("DownloadControllerKt")

package com.calvalio.lib.downloader.internal.core

/**
 * Holds 1000, the same value as a request's default progress interval.
 */
private const val INTERVAL_TIME: Long = 1000
