/*
 * Gives every BatchDownloadListener callback an empty body, so a caller can subclass it and
 * override only the events it needs; each method returns at once and ignores its arguments.
 */
package com.calvalio.lib.downloader.listener;

import com.calvalio.lib.downloader.FailRecord;

import java.util.List;

/**
 * Default implementation of {@link BatchDownloadListener},
 * which do nothing on each event
 */

public class DefaultBatchDownloadListener implements BatchDownloadListener {

    @Override
    public void onStart() {

    }

    @Override
    public void onOneTaskSuccess(String path, String targetFile) {

    }

    @Override
    public void onOneTaskFailed(String path, String errorMsg) {

    }

    @Override
    public void onLoading(long speed, long totalSize, long downloadedSize) {

    }

    @Override
    public void onError(int errorCode, String errorMsg, List<FailRecord> failRecordList, String failRecordFile) {

    }

    @Override
    public void onFinish() {

    }
}
