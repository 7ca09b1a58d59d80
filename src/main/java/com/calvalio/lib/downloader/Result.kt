package com.calvalio.lib.downloader

/**
 * value is the success value for Success, the cause for Retry and the throwable for Failure.
 */
sealed class Result<out T>(
    internal val value: Any?
) {
    val isSuccess: Boolean get() = this is Success
    private val isFailure: Boolean get() = this is Failure
    internal val isRetry: Boolean get() = this is Retry

    class Success<T>(value: T) : Result<T>(value)
    class Retry<T>(val cause: Throwable?) : Result<T>(cause)
    class Failure<T>(
        internal val throwable: Throwable?,
        val errorCodes: List<Int>? = null,
        val httpCodes: List<Int>? = null
    ) : Result<T>(throwable)

    /**
     * Only Failure carries codes. Success and Retry always give null.
     */
    fun errorCodesOrNull(): List<Int>? = if (isFailure) (this as Failure).errorCodes else null
    fun httpCodesOrNull(): List<Int>? = if (isFailure) (this as Failure).httpCodes else null

    /**
     * Success gives null even when its value is itself a Throwable.
     */
    internal fun exceptionOrNull(): Throwable? = when {
        isRetry -> (this as Retry).cause
        isFailure -> (this as Failure).throwable
        else -> null
    }

    companion object {
        fun <T> success(value: T): Result<T> = Success(value)
        fun <T> failure(
            throwable: Throwable? = null,
            errorCodes: List<Int>? = null,
            httpCodes: List<Int>? = null
        ): Result<T> = Failure(throwable, errorCodes, httpCodes)
        fun <T> retry(cause: Throwable? = null): Result<T> = Retry(cause)
    }
}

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
