/*
 * An exception for verification failures whose toString shows both the message and the cause.
 */
package com.calvalio.lib.downloader

open class VerifierException @JvmOverloads constructor(
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause) {
    override fun toString(): String {
        return "VerifierException(message=$message, cause=$cause)"
    }
}
