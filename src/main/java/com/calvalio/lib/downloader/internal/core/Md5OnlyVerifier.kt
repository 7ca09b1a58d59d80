/*
 * Checks only the MD5: an empty expected value passes any file, a match returns, and a mismatch is
 * logged, reported and thrown.
 */
package com.calvalio.lib.downloader.internal.core

import android.text.TextUtils
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.util.Md5Util
import java.io.File

/**
 * 只检查 md5
 */
internal class Md5OnlyVerifier(val spec: TaskSpec) : InternalDownloadVerifier {
    override fun call(targetFile: File, downloadLength: Long) {
        if (TextUtils.isEmpty(spec.md5)) {
            return
        }
        if (spec.md5 == Md5Util.md5(targetFile)) {
            return
        }
        throwMd5VerifyError(spec)
    }
}
