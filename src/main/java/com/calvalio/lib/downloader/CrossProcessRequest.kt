/*
 * Request form whose build produces an AsyncableTask, as returned by
 * DownloadRequest.asCrossProcess.
 */
package com.calvalio.lib.downloader

public interface CrossProcessRequest {
    public fun build(): AsyncableTask
}
