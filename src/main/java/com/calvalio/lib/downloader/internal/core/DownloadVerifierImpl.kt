/*
 * Shared failure paths for verifiers: each helper logs the expected hash, reports the mismatch
 * through a new HighEnergyTracker, then throws InternalVerifierException with its own
 * TaskErrorCode, so a caller never continues past the call.
 */
package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.internal.LoggerOwner
import com.calvalio.lib.downloader.internal.TaskErrorCode
import com.calvalio.lib.downloader.internal.exception.InternalVerifierException
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.trackers.HighEnergyTracker

/**
 * 上报并抛出 MD5 校验错误
 */
internal fun InternalDownloadVerifier.throwMd5VerifyError(spec: TaskSpec) {
    logW("MD5 not matched! expect is ${spec.md5}")
    HighEnergyTracker().trackMd5NotMatch(spec)
    // Thrown only after logging and tracking, so the mismatch is reported even though control
    // leaves here.
    throw InternalVerifierException(TaskErrorCode.FILE_MD5_NOT_MATCH, "Md5 not matched!")
}

/**
 * 上报并抛出 ContentMD5 校验错误
 */
internal fun InternalDownloadVerifier.throwContentMd5VerifyError(spec: TaskSpec) {
    logW("Content-MD5 not matched! expect is ${spec.contentMd5}")
    HighEnergyTracker().trackContentMd5NotMatch(spec)
    throw InternalVerifierException(TaskErrorCode.FILE_CONTENT_MD5_VERIFY_FAILED, "Content-MD5 not matched!")
}
