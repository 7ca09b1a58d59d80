@file:JvmName("ResultKt")

package com.calvalio.lib.downloader

/**
 * Calls the specified function [block] and returns its encapsulated result if invocation was successful,
 * catching any [Throwable] exception that was thrown from the [block] function execution and encapsulating it as a failure.
 */
inline fun <R> runCatching(block: () -> R): Result<R> {
    // Every Throwable is caught, Errors included, and becomes a Failure without error or HTTP
    // codes.
    return try {
        Result.success(block())
    } catch (e: Throwable) {
        Result.failure(throwable = e)
    }
}
