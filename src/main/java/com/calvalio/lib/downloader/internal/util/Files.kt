/*
 * File helpers for downloads: creating a file along with its directories, quiet deletion, size
 * checks and MD5 hashing. makeNewFile throws DownloadException when the parent directory cannot be
 * made, and contentMd5 returns null on any failure.
 */
package com.calvalio.lib.downloader.internal.util

import android.util.Base64
import com.calvalio.lib.downloader.internal.TaskErrorCode
import com.calvalio.lib.downloader.internal.exception.DownloadException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

@Throws(IOException::class, DownloadException::class)
internal fun File.makeNewFile(): Boolean {
    if (exists()) return true
    parentFile?.mkdirs()
    // mkdirs also returns false when the directory already exists, so isDirectory is the real
    // check.
    if (parentFile?.isDirectory == false) {
        throw DownloadException(TaskErrorCode.FILE_CREATE_DIRECTORY_FAIL, "Directory $parentFile could not be created")
    }
    if (!exists()) {
        createNewFile()
    }
    return exists()
}

internal fun File.deleteWhenExist() {
    runCatching {
        if (exists()) {
            delete()
        }
    }
}

internal fun File.isEmpty(): Boolean {
    return !exists() || length() == 0L
}

internal fun File.md5(): String {
    return Md5Util.md5(this)
}

internal fun File.contentMd5(): String? {
    return try {
        val data = FileInputStream(this).use { it.readBytes() }
        val result = MessageDigest.getInstance("MD5").digest(data)
        // Base64 of the raw digest is the form a Content-MD5 header uses; trim removes the
        // trailing newline that Base64.DEFAULT appends.
        String(Base64.encode(result, Base64.DEFAULT)).trim()
    } catch (ignore: Throwable) {
        null
    }
}

internal fun File.safeLength(): Long {
    return if (!exists()) 0L else length()
}
