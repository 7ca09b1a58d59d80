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
