package com.calvalio.lib.downloader.internal.process

/**
 * One shared empty array, so callers need not allocate their own.
 */
private val EMPTY_ARG_ARRAY = arrayOf<String>()
