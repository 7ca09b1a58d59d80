/*
 * Reports a storage problem; its code is always TaskErrorCode.DISK_IS_FULLY, so handlers that
 * branch on code treat it as a full disk.
 */
package com.calvalio.lib.downloader.internal.exception

import com.calvalio.lib.downloader.internal.TaskErrorCode

class IllegalStorageException(message: String) : DownloadException(
    code = TaskErrorCode.DISK_IS_FULLY,
    message = message
) {
    override fun toString() = "IllegalStorageException($message)"
}
