/*
 * Holds a RandomAccessFile mode string, rwd, which syncs content writes to storage.
 */
package com.calvalio.lib.downloader.internal.util

internal object FileKey {

    const val WRITE_TYPE_RWD = "rwd"

}
