/*
 * Defines the downloader's numeric error codes and turns each into a short English message. The
 * codes are plain int constants, so callers can pass any int and the lookup never throws.
 */
package com.calvalio.lib.downloader;

public class DownloadErrorInfoHelper {
    /**
     * The codes run 1 through 9 with no gaps; they are declared in name order, not numeric order.
     */
    public static final int ERROR_CODE_CALL_SYSTEM_ENQUEUE_FAIL = 2;
    public static final int ERROR_CODE_INSUFFICIENT_STORE = 7;
    public static final int ERROR_CODE_LOCAL_TARGET_FILE_NOT_EXIST = 5;
    public static final int ERROR_CODE_NETWORK_UNCONNECTED = 8;
    public static final int ERROR_CODE_OPEN_FILE_FAIL = 9;
    public static final int ERROR_CODE_PARAM_ILLEGAL = 1;
    public static final int ERROR_CODE_SOME_FILE_DOWNLOAD_FAIL = 6;
    public static final int ERROR_CODE_SYSTEM_DOWNLOAD_FAIL = 4;
    public static final int ERROR_CODE_VERIFY_FAIL = 3;

    /**
     * Codes 1 to 9 each have their own text. Any other value yields "unknown error".
     */
    public static String getErrorInfo(int errorCode) {
        // For example, getErrorInfo(6) returns "some files failed to be downloaded", while 0 or 10
        // falls to the default branch.
        switch (errorCode) {
            case ERROR_CODE_PARAM_ILLEGAL:
                return "params illegal";
            case ERROR_CODE_CALL_SYSTEM_ENQUEUE_FAIL:
                return "call system enqueue method failed";
            case ERROR_CODE_VERIFY_FAIL:
                return "verify failed";
            case ERROR_CODE_SYSTEM_DOWNLOAD_FAIL:
                return "system download failed";
            case ERROR_CODE_LOCAL_TARGET_FILE_NOT_EXIST:
                return "local target file not exist";
            case ERROR_CODE_SOME_FILE_DOWNLOAD_FAIL:
                return "some files failed to be downloaded";
            case ERROR_CODE_INSUFFICIENT_STORE:
                return "insufficient storage";
            case ERROR_CODE_NETWORK_UNCONNECTED:
                return "network unconnected";
            case ERROR_CODE_OPEN_FILE_FAIL:
                return "open file failed";
            default:
                return "unknown error";
        }
    }
}
