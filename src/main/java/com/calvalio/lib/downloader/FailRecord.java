/*
 * Immutable record of one failed download: the URL, its numeric error code and a message.
 */
package com.calvalio.lib.downloader;

public class FailRecord {
    public final int errorCode;
    public final String errorMsg;
    public final String url;

    public FailRecord(String url, int errorCode, String errorMsg) {
        this.url = url;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
