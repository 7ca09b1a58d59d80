@file:JvmName("DownloadDatabaseKt")

package com.calvalio.lib.downloader.internal.db

/**
 * Schema version; raising it needs a migration the builder doesn't add.
 */
internal const val VERSION_1 = 1
