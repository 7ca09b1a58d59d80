@file:JvmName("DownloadExceptionKt")

package com.calvalio.lib.downloader.internal.exception

import kotlin.LazyThreadSafetyMode.PUBLICATION

/**
 * Built once on first access; under PUBLICATION racing threads may both build it, first published
 * wins.
 */
internal val unknownException: Throwable by lazy(PUBLICATION) { Throwable("Unknown") }
