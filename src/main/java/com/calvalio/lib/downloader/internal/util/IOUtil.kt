/*
 * Closes resources while ignoring IOException, and runs an action after trying for an exclusive
 * lock on a RandomAccessFile's channel.
 */
package com.calvalio.lib.downloader.internal.util

import java.io.Closeable
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException

internal fun Closeable?.closeQuietly() {
    if (this != null) {
        try {
            close()
        } catch (ignore: IOException) {
            /* ignored */
        }
    }
}

internal inline fun <T> RandomAccessFile?.withFileLock(action: () -> T): T {
    this ?: return action()
    try {
        // tryLock returns null when another program holds the lock, and the action still runs in
        // that case.
        channel.tryLock()
        return action()
    }
    catch (ignore: OverlappingFileLockException) {
        // lock already held within this process
        return action()
    }
}
