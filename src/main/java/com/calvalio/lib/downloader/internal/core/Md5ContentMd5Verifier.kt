/*
 * Accepts a file when either its MD5 or its Content-MD5 matches the spec, trying MD5 first and
 * Content-MD5 second.
 */
package com.calvalio.lib.downloader.internal.core

import android.text.TextUtils
import android.util.Base64
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.util.Md5Util
import java.io.File
import java.security.MessageDigest

/**
 * 同时检查 md5 和 ContentMd5
 */
internal class Md5ContentMd5Verifier(val spec: TaskSpec) : InternalDownloadVerifier {
    /**
     * An empty expected value skips that check, so with both empty the file passes. When both
     * fail, the MD5 error is thrown, since its helper throws before the Content-MD5 one is
     * reached.
     */
    override fun call(targetFile: File, downloadLength: Long) {
        var md5NotMatch = false
        // 先校验 md5
        if (!TextUtils.isEmpty(spec.md5)) {
            if (spec.md5 == Md5Util.md5(targetFile)) {
                logI("MD5 check success!")
                return
            } else {
                md5NotMatch = true
            }
        }
        var contentMd5NotMatch = false
        // The spec is marked as using Content-MD5 whenever the MD5 check has not already passed.
        spec.useContentMD5 = true
        // 再校验 contentMD5
        if (!TextUtils.isEmpty(spec.contentMd5)) {
            // Reads the file in blocks. A read failure gives null, which counts as a mismatch.
            if (TextUtils.equals(spec.contentMd5, targetFile.runCatching {
                    val digest = MessageDigest.getInstance("MD5")
                    forEachBlock { buffer, read -> digest.update(buffer, 0, read) }
                    // Content-MD5 is the Base64 of the raw digest, trimmed because Base64.DEFAULT
                    // ends with a line break.
                    Base64.encode(digest.digest(), Base64.DEFAULT).toString(Charsets.UTF_8).trim()
                }.getOrNull())) {
                logI("Content-MD5 check success!")
                return
            } else {
                contentMd5NotMatch = true
            }
        }
        if (md5NotMatch) {
            throwMd5VerifyError(spec)
        }
        if (contentMd5NotMatch) {
            throwContentMd5VerifyError(spec)
        }
    }
}
