package com.calvalio.lib.downloader.internal.process

const val ACTION_DOWNLOAD_PROCESS_BOOT_UP = ".action.download.process.boot.up"
private const val MAX_RECONNECT_COUNT = 10

/**
 * Reads the element at [index] converted to [T] (Long, Int or String), or null when it is out of range.
 */
private inline fun <reified T> Array<String?>?.valueOf(index: Int): T? {
    // A null array or an out-of-range index gives null instead of throwing.
    if (index < 0 || this == null || index >= size) return null
    val value: Any? = when (T::class) {
        // Only the range is checked; non-numeric text makes toLong or toInt throw.
        Long::class -> this[index]?.toLong()
        Int::class -> this[index]?.toInt()
        String::class -> this[index]
        else -> null
    }
    return value as? T
}
