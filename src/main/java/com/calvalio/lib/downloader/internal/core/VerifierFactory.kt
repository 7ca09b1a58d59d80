/*
 * Picks a DownloadVerifier for a task spec from a numeric method code: 0 to 3 select no check,
 * MD5, content MD5, or both, and any other code, null included, selects DefaultDownloadVerifier.
 */
package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.DownloadVerifier
import com.calvalio.lib.downloader.internal.spec.TaskSpec

internal interface VerifierFactory {

  fun create(spec: TaskSpec): DownloadVerifier

  companion object : VerifierFactory {

    private const val VERIFY_NONE = 0

    private const val VERIFY_MD5 = 1

    private const val VERIFY_CONTENT_MD5 = 2

    private const val VERIFY_CONTENT_MD5_AND_MD5 = 3

    override fun create(spec: TaskSpec): DownloadVerifier {
      // The fixed code 10 matches no constant, so create always returns a DefaultDownloadVerifier.
      return createInternal(spec, 10)
    }

    private fun createInternal(spec: TaskSpec, method: Int?): DownloadVerifier {
      return when (method) {
        VERIFY_NONE -> UncheckedDownloadVerifier()
        VERIFY_MD5 -> Md5OnlyVerifier(spec)
        VERIFY_CONTENT_MD5 -> ContentMd5OnlyVerifier(spec)
        VERIFY_CONTENT_MD5_AND_MD5 -> Md5ContentMd5Verifier(spec)
        else -> DefaultDownloadVerifier(spec)
      }
    }
  }
}
