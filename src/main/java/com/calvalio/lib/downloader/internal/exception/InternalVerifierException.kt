/*
 * Verification failure built on VerifierException, carrying its own code that defaults to
 * TaskErrorCode.FILE_VERIFY_FAILED; @JvmOverloads gives Java callers constructors for each leading
 * run of code, message and cause.
 */
package com.calvalio.lib.downloader.internal.exception

import com.calvalio.lib.downloader.VerifierException
import com.calvalio.lib.downloader.internal.TaskErrorCode

class InternalVerifierException @JvmOverloads constructor(
    val code: Int = TaskErrorCode.FILE_VERIFY_FAILED,
    message: String? = null,
    cause: Throwable? = null
) : VerifierException(message, cause) {
    override fun toString() = "InternalVerifierException(code=$code, message=$message, cause=$cause)"
}
