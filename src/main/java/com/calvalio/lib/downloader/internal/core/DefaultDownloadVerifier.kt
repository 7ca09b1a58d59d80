package com.calvalio.lib.downloader.internal.core

import android.text.TextUtils
import android.util.Base64
import com.calvalio.lib.downloader.internal.Logger
import com.calvalio.lib.downloader.internal.TaskErrorCode
import com.calvalio.lib.downloader.internal.exception.InternalVerifierException
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.trackers.HighEnergyTracker
import com.calvalio.lib.downloader.internal.util.Md5Util
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Checks a finished file in a fixed order. First, a known total size must equal the downloaded
 * length. Then the file must match the MD5 when one is given, or else the Content-MD5. Each
 * failure is tracked through HighEnergyTracker and thrown as an InternalVerifierException with its
 * own TaskErrorCode, and the MD5 failures are also logged.
 */
internal class DefaultDownloadVerifier(val taskSpec: TaskSpec) : InternalDownloadVerifier {
    companion object {
        private const val TAG = "DefaultDownloadVerifier"
    }

    @Throws(InternalVerifierException::class)
    override fun call(targetFile: File, downloadLength: Long) {
        // A totalSize of 0 skips the size check. For example, totalSize 1000 with 999 bytes
        // downloaded fails with FILE_SIZE_COMPARE_ERROR before any hashing.
        if (taskSpec.totalSize != 0L && taskSpec.totalSize != downloadLength) {
            // 记录大小不匹配
            HighEnergyTracker().trackSizeNotMatch(taskSpec)
            throw InternalVerifierException(TaskErrorCode.FILE_SIZE_COMPARE_ERROR)
        }

        // MD5 takes priority; Content-MD5 is checked only when md5 is empty.
        if (!TextUtils.isEmpty(taskSpec.md5)) {
            // The comparison is an exact, case-sensitive equals against Md5Util.md5's result.
            if (!taskSpec.md5.equals(Md5Util.md5(targetFile))) {
                // 记录md5不匹配
                HighEnergyTracker().trackMd5NotMatch(taskSpec)
                Logger.get().warning(TAG, "MD5 not matched! expect is ${taskSpec.md5}")
                throw InternalVerifierException(TaskErrorCode.FILE_MD5_NOT_MATCH, "Md5 not matched!")
            }
        } else if (!TextUtils.isEmpty(taskSpec.contentMd5)) {
            // Base64 of the file's MD5 digest; null if the file can't be read
            val actual = try {
                // The whole file is read into memory at once before hashing.
                val bytes = FileInputStream(targetFile).use { it.readBytes() }
                String(
                        Base64.encode(MessageDigest.getInstance("MD5").digest(bytes), Base64.DEFAULT),
                        Charsets.UTF_8
                ).trim()
            } catch (ignore: Throwable) {
                // A read failure yields null, which never equals the non-empty expected value, so
                // it is reported as a mismatch.
                null
            }
            if (!TextUtils.equals(taskSpec.contentMd5, actual)) {
                // 记录ContentMd5不匹配
                HighEnergyTracker().trackContentMd5NotMatch(taskSpec)
                Logger.get().warning(TAG,
                        "Content-MD5 not matched! expect is ${taskSpec.contentMd5}, but was $actual")
                throw InternalVerifierException(TaskErrorCode.FILE_CONTENT_MD5_VERIFY_FAILED, "Content-MD5 not matched!")
            }
            // Set only after a successful match, unlike ContentMd5OnlyVerifier, which sets it
            // before comparing.
            taskSpec.useContentMD5 = true
            Logger.get().info(TAG, "Content-MD5 check success!")
        } else {
            // When there is no MD5 of either kind, the file passes on the size check alone.
            Logger.get().info(TAG, "Content-MD5 not supported!")
        }
    }

}
