/*
 * Verifier whose call does nothing and never throws, whatever the file or length.
 */
package com.calvalio.lib.downloader.internal.core

import java.io.File

internal class UncheckedDownloadVerifier : InternalDownloadVerifier {

  override fun call(targetFile: File, downloadLength: Long) {
  }
}
