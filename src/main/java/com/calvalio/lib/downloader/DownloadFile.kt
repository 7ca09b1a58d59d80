/*
 * Finds cache files in one directory whose names start with a given name and end with a suffix
 * (the temp suffix by default), then sums their sizes, tests them for content, or deletes them.
 * The matching list is computed on first use and reused, so files created or removed afterward are
 * not seen by later calls on the same instance.
 */
package com.calvalio.lib.downloader

import com.calvalio.lib.downloader.internal.spec.FILE_SUFFIX_TEMP
import java.io.File

/**
 * to operate downloaded cache files.
 */
public class DownloadFile private constructor(
    private val dir      : String,
    private val fileName : String,
    private val suffix   : String = FILE_SUFFIX_TEMP
) {
    public companion object {
        @JvmStatic
        public fun create(
            dir: String,
            fileName: String
        ): DownloadFile = DownloadFile(dir, fileName)

        @JvmStatic
        public fun create(
            dir: String,
            fileName: String,
            suffix: String
        ): DownloadFile = DownloadFile(dir, fileName, suffix)
    }

    private val mFiles: Array<File> by lazy {
        loadFiles()
    }

    private fun loadFiles(): Array<File> {
        val file = File(dir)

        return if (!file.exists() || !file.isDirectory) {
            EMPTY_FILE_ARRAY
        } else {
            var files: Array<File>? = file.listFiles { _: File?, s ->
                         s.startsWith(fileName) && s.endsWith(suffix)
                   }

            // listFiles returns null on an I/O error; treated as no matching files.
            if (files == null)
               files =  EMPTY_FILE_ARRAY

            files
        }
    }

    public val length: Long
        get() {
            var len : Long = 0

            for (file in mFiles) {
                len += file.length()
            }

            return len
        }

    /**
     * @return whether the cache files is empty.
     */
    public fun  isEmpty(): Boolean {
        if (mFiles.isEmpty())
            return true

        // Also true when every match has zero bytes, e.g. a lone 0-byte temp file.
        var pureEmptyFiles = true

        for (mFile in mFiles) {
            if (mFile.length() > 0) {
                pureEmptyFiles = false
                break
            }
        }

        return pureEmptyFiles
    }

    /**
     * remove cache files.
     */
    public fun delete(): Boolean {
        for (file in mFiles) {
            // Stops at the first file that still exists and cannot be removed, leaving later ones
            // in place; files already gone count as success.
            if (file.exists() && !file.delete()) {
                return false
            }
        }

        return true
    }
}

private val EMPTY_FILE_ARRAY = emptyArray<File>()
