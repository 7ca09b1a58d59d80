/*
 * Verifies a finished file against the spec's Content-MD5 alone, with no size or plain-MD5 check.
 * The file's MD5 digest is computed block by block and then Base64-encoded. It is compared with
 * spec.contentMd5, and a mismatch goes to throwContentMd5VerifyError. An empty expected value
 * passes with only a log line.
 */
package com.calvalio.lib.downloader.internal.core

import android.text.TextUtils
import android.util.Base64
import com.calvalio.lib.downloader.internal.exception.InternalVerifierException
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import java.io.File
import java.security.MessageDigest

internal class ContentMd5OnlyVerifier(val spec: TaskSpec) : InternalDownloadVerifier {
    @Throws(InternalVerifierException::class)
    override fun call(targetFile: File, downloadLength: Long) {
        var match = true
        val contentMd5 = spec.contentMd5
        if (!TextUtils.isEmpty(contentMd5)) {
            // The flag is set before the comparison, so it stays true even when verification then
            // fails.
            spec.useContentMD5 = true
            // Base64 of the file's MD5 digest, read in blocks; null if the file can't be read
            val act = try {
                val digest = MessageDigest.getInstance("MD5")
                // forEachBlock feeds the digest in chunks, so the whole file is never held in
                // memory.
                targetFile.forEachBlock { buffer, read -> digest.update(buffer, 0, read) }
                String(
                        Base64.encode(digest.digest(), Base64.DEFAULT),
                        Charsets.UTF_8
                ).trim()
            } catch (ignore: Throwable) {
                // A read failure yields null. Because the expected value is non-empty here, null
                // then counts as a mismatch.
                null
            }
            // A 16-byte MD5 digest encodes to 24 Base64 characters plus the trailing newline that
            // Base64.DEFAULT adds. The trim removes that newline so an exact string comparison can
            // match.
            match = TextUtils.equals(contentMd5, act)
        } else {
            logI("Content-MD5 not supported!")
        }

        if (!match) {
            throwContentMd5VerifyError(spec)
        }
    }
}
