/*
 * Stand-in for the HTTP lib's error: a failed call or a non-2xx answer (code -1 when none came).
 */
package com.http.lib.exception;

public class HttpException extends Exception {
    public final int code;

    public HttpException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
