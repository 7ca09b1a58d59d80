package com.calvalio.lib.downloader.listener;

import com.calvalio.lib.downloader.FailRecord;

import java.util.List;

/**
 * Interface definition for callback
 * on some event during batch download
 */

public interface BatchDownloadListener {

    /**
     * Called when the batch download starts
     */
    void onStart();

    /**
     * Called when one task downloads success
     * @param path task path
     * @param targetFile target file
     */
    void onOneTaskSuccess(String path, String targetFile);

    /**
     * Called when one task downloads failed
     * @param path task path
     * @param errorMsg failed message
     */
    void onOneTaskFailed(String path, String errorMsg);

    /**
     * Called during the batch download process
     * @param speed download speed
     * @param totalSize total bytes(size)
     * @param downloadedSize already downloaded bytes(size)
     */
    void onLoading(long speed, long totalSize, long downloadedSize);

    /**
     * Called when error occur
     * @param errorCode error code
     * @param errorMsg error description
     * @param failRecordList the download failed tasks
     * @param failRecordFile the fail record file
     */
    void onError(int errorCode, String errorMsg, List<FailRecord> failRecordList, String failRecordFile);

    /**
     * Called when the task finish
     */
    void onFinish();

}
