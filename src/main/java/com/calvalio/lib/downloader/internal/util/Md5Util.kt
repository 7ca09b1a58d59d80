/*
 * Both overloads feed bytes to one MessageDigest and format its 16-byte result through toHex,
 * giving 32 characters.
 */
package com.calvalio.lib.downloader.internal.util

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Lower-case hex MD5 of a text (UTF-8) or of a file's content. A file that can't be read gives "".
 */
object Md5Util {

    @JvmStatic
    fun md5(text: String): String = toHex(MessageDigest.getInstance("MD5").digest(text.toByteArray()))

    @JvmStatic
    fun md5(file: File): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            // The file is read in 64 KiB chunks, so memory use does not grow with file size. use
            // closes the stream even when read throws.
            FileInputStream(file).use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Only the first read bytes of the buffer are hashed, since the last chunk is
                    // usually shorter than the buffer.
                    digest.update(buffer, 0, read)
                }
            }
            toHex(digest.digest())
        } catch (e: Exception) {
            ""
        }
    }

    private fun toHex(bytes: ByteArray): String {
        val hex = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // The high nibble comes first. The byte 0xA5 is -91 as an Int; shr 4 sign-extends it
            // to 0xFFFFFFFA, and masking with 0xF keeps 0xA. The two digits are therefore "a" then
            // "5", lower-case from forDigit.
            hex.append(Character.forDigit((b.toInt() shr 4) and 0xF, 16))
            hex.append(Character.forDigit(b.toInt() and 0xF, 16))
        }
        return hex.toString()
    }
}
