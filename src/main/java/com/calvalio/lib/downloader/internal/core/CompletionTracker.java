/*
 * Records the outcome of each downloaded entry. Completed and failed paths are buffered in small
 * in-memory queues and appended in batches to two text files per instance. Failures are also kept
 * as a bounded in-memory list of FailRecord objects and, optionally, as the failed items
 * themselves. Batches of ten are written from trackCompleted and appendFailedUrl, while flush
 * writes whatever is still queued, so it must run before the files are read in full.
 * readCompletedUrls reads the completed file back through one shared RandomAccessFile cursor, and
 * destroy closes every handle and deletes both files.
 */
package com.calvalio.lib.downloader.internal.core;

import android.text.TextUtils;

import com.calvalio.lib.downloader.FailRecord;
import com.calvalio.lib.downloader.internal.DownloadRuntime;
import com.calvalio.lib.downloader.internal.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

class CompletionTracker {

    private static final String TAG = "CompletionTracker";

    /**
     * Upper bound on mFailRecords; trackFailed drops the oldest record to stay within it.
     */
    private static final int MAX_FAIL_RECORDS_SIZE = 100;

    /**
     * Batch sizes: a queue is written to disk once it holds this many paths, and each batched
     * write takes at most this many entries off it.
     */
    private static final int COMPLETED_URLS_CACHE_SIZE = 10;
    private static final int FAILED_URLS_CACHE_SIZE = 10;

    /**
     * Copy-on-write, so callers of getFailRecords can iterate the returned live list while other
     * threads add or remove records.
     */
    private final List<FailRecord> mFailRecords = new CopyOnWriteArrayList<>();

    /**
     * Opened lazily in append mode on the first flush and set back to null after any write error,
     * so the next flush reopens it.
     */
    private BufferedWriter mCompletedUrlsWriter = null;

    private BufferedWriter mFailedUrlsWriter = null;

    /**
     * Paths waiting to be written; both queues are read and changed only inside synchronized
     * methods.
     */
    private final Queue<String> mCompletedUrlsCache = new ArrayDeque<>(COMPLETED_URLS_CACHE_SIZE);

    private final Queue<String> mFailedUrlsCache = new ArrayDeque<>(FAILED_URLS_CACHE_SIZE);

    private String mCompletedUrlsFilePath;

    private String mFailedUrlsFilePath;

    /**
     * When true, trackFailed also keeps each failed item in mFailedItems for getFailedItems.
     */
    private final boolean mUseList;

    private List<DownloadItemInternal> mFailedItems = new ArrayList<>();

    /**
     * Read cursor over the completed file, kept open between readCompletedUrls calls; once it is
     * closed, the next read reopens the file and starts again at its first line.
     */
    private RandomAccessFile randomAccessFile;

    /**
     * Both file names carry the current time, so trackers created at different milliseconds in the
     * same directory get separate files; a failed createNewFile is ignored because the writers
     * open the files with FileOutputStream in append mode, which creates a missing file.
     */
    CompletionTracker(String baseDir, boolean useList) {
        mCompletedUrlsFilePath = baseDir + "/completed_urls_" + System.currentTimeMillis() + ".txt";
        mFailedUrlsFilePath = baseDir + "/failed_urls_" + System.currentTimeMillis() + ".txt";

        mUseList = useList;
        try {
            new File(mCompletedUrlsFilePath).createNewFile();
            new File(mFailedUrlsFilePath).createNewFile();
        } catch (Exception e) {
        }
    }

    /**
     * Queues the path and writes only when the queue reaches ten entries: the first nine calls
     * just enqueue, and the tenth writes all ten lines. Empty paths are ignored.
     */
    synchronized void trackCompleted(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        mCompletedUrlsCache.add(path);
        if (mCompletedUrlsCache.size() < COMPLETED_URLS_CACHE_SIZE) {
            return;
        }
        flushCompletedUrls();
    }

    /**
     * Optionally remembers the item, adds a FailRecord, then queues item.path for the failed file.
     */
    void trackFailed(DownloadItemInternal item, int errorCode, String errorMsg) {
        if (mUseList) {
            mFailedItems.add(item);
        }

        FailRecord record = new FailRecord(item.path, errorCode, errorMsg);

        // The size check and the add run under one lock, so concurrent failures cannot both pass
        // the check; at 100 records the oldest, at index 0, is dropped before the 101st is added.
        synchronized (mFailRecords) {
            if (mFailRecords.size() >= MAX_FAIL_RECORDS_SIZE) {
                mFailRecords.remove(0);
            }
            mFailRecords.add(record);
        }
        appendFailedUrl(item.path);
    }

    List<FailRecord> getFailRecords() {
        return mFailRecords;
    }

    boolean hasFailures() {
        return !mFailRecords.isEmpty();
    }

    /**
     * Clears only the in-memory failure lists; lines already written to the failed file stay.
     */
    void clearFailRecords() {
        mFailRecords.clear();
        mFailedItems.clear();
    }

    String getFailedUrlsFilePath() {
        return mFailedUrlsFilePath;
    }

    String getCompletedUrlsFilePath() {
        return mCompletedUrlsFilePath;
    }

    /**
     * Closes the old writer first so its buffer is flushed into the old file, then switches to a
     * new timestamped path. Still-queued failed paths are discarded rather than carried into the
     * new file, and the old file is left on disk.
     */
    synchronized void resetFailedFile(String baseDir) {
        closeFailedUrlsWriter();

        mFailedUrlsFilePath = baseDir + "/failed_urls_" + System.currentTimeMillis() + ".txt";
        try {
            new File(mFailedUrlsFilePath).createNewFile();
        } catch (Exception e) {
        }

        mFailedUrlsCache.clear();
    }

    /**
     * Returns up to count lines from the completed file, continuing from where the previous call
     * stopped. Returns null for count <= 0, after destroy, or when the file cannot be opened, and
     * a shorter list when the file ends or a read fails. Only lines already flushed to disk are
     * visible.
     */
    List<String> readCompletedUrls(int count) {
        if (count <= 0 || TextUtils.isEmpty(mCompletedUrlsFilePath)) {
            return null;
        }

        if (randomAccessFile == null) {
            try {
                randomAccessFile = new RandomAccessFile(mCompletedUrlsFilePath, "rw");
                randomAccessFile.seek(0);
            } catch (Exception e) {
                closeRandomAccessFile();
                Logger.get().error(TAG, "getCompletedUrls open file error: " + e.getMessage());

                Map<String, String> params = new HashMap<>();
                params.put("error", e.getMessage());
                report("get_completed_urls_error", params);
                return null;
            }
        }

        // The capacity is only a sizing hint; the list still grows to count entries if needed.
        List<String> result = new ArrayList<>(count / 2);
        for (int i = 0; i < count; i++) {
            try {
                String line = randomAccessFile.readLine();
                if (line == null) {
                    break;
                }
                // readLine maps each byte to one char, so the UTF-8 bytes are decoded here.
                result.add(new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Dropping the cursor means the next call reopens the file at its first line.
                closeRandomAccessFile();

                Map<String, String> params = new HashMap<>();
                params.put("error", e.getMessage());
                report("get_completed_urls_error", params);

                Logger.get().error(TAG, "getCompletedUrls read line error: " + e.getMessage());
                return result;
            }
        }
        return result;
    }

    /**
     * Writes every queued completed and failed path regardless of batch size; without it, partial
     * batches stay in memory and are absent from the files.
     */
    void flush() {
        flushAllCompletedUrls();
        flushAllFailedUrls();
    }

    /**
     * Closes the writers and the read cursor before deleting the files; nulling the paths makes
     * readCompletedUrls return null afterwards.
     */
    void destroy() {
        closeCompletedUrlsWriter();
        closeFailedUrlsWriter();
        closeRandomAccessFile();

        // 删除临时文件
        if (!TextUtils.isEmpty(mCompletedUrlsFilePath)) {
            new File(mCompletedUrlsFilePath).delete();
            mCompletedUrlsFilePath = null;
        }
        if (!TextUtils.isEmpty(mFailedUrlsFilePath)) {
            new File(mFailedUrlsFilePath).delete();
            mFailedUrlsFilePath = null;
        }
    }


    private synchronized void appendFailedUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        mFailedUrlsCache.add(url);
        if (mFailedUrlsCache.size() < FAILED_URLS_CACHE_SIZE) {
            return;
        }

        flushFailedUrls();
    }

    /**
     * Writes at most one batch of ten paths; entries polled before an exception are not requeued.
     * On any error the writer is closed and reset so the next flush reopens the file, and the
     * error is logged and reported.
     */
    private synchronized void flushCompletedUrls() {
        try {
            if (mCompletedUrlsWriter == null) {
                mCompletedUrlsWriter = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(mCompletedUrlsFilePath, true),
                                StandardCharsets.UTF_8));
            }
            for (int i = 0; i < COMPLETED_URLS_CACHE_SIZE; i++) {
                String path = mCompletedUrlsCache.poll();
                if (!TextUtils.isEmpty(path)) {
                    mCompletedUrlsWriter.write(path);
                    mCompletedUrlsWriter.newLine();
                }
            }
            mCompletedUrlsWriter.flush();
        } catch (Exception e) {
            closeCompletedUrlsWriter();
            Logger.get().error(TAG, "appendCompletedUrl error: " + e.getMessage());

            Map<String, String> params = new HashMap<>();
            params.put("error", e.getMessage());
            report("append_completed_url_error", params);
        }
    }

    /**
     * Like flushCompletedUrls, but drains the whole queue however many entries it holds.
     */
    private synchronized void flushAllCompletedUrls() {
        try {
            if (mCompletedUrlsWriter == null) {
                mCompletedUrlsWriter = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(mCompletedUrlsFilePath, true),
                                StandardCharsets.UTF_8));
            }
            while (!mCompletedUrlsCache.isEmpty()) {
                String path = mCompletedUrlsCache.poll();
                if (!TextUtils.isEmpty(path)) {
                    mCompletedUrlsWriter.write(path);
                    mCompletedUrlsWriter.newLine();
                }
            }
            mCompletedUrlsWriter.flush();
        } catch (Exception e) {
            closeCompletedUrlsWriter();
            Logger.get().error(TAG, "appendCompletedUrl error: " + e.getMessage());

            Map<String, String> params = new HashMap<>();
            params.put("error", e.getMessage());
            report("append_completed_url_error", params);
        }
    }

    /**
     * Failed-file counterpart of flushCompletedUrls, writing at most one batch of ten.
     */
    private synchronized void flushFailedUrls() {
        try {
            if (mFailedUrlsWriter == null) {
                mFailedUrlsWriter = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(mFailedUrlsFilePath, true), StandardCharsets.UTF_8));
            }
            for (int i = 0; i < FAILED_URLS_CACHE_SIZE; i++) {
                String path = mFailedUrlsCache.poll();
                if (!TextUtils.isEmpty(path)) {
                    mFailedUrlsWriter.write(path);
                    mFailedUrlsWriter.newLine();
                }
            }
            mFailedUrlsWriter.flush();
        } catch (Exception e) {
            closeFailedUrlsWriter();
            Logger.get().error(TAG, "appendFailedUrl error: " + e.getMessage());

            Map<String, String> params = new HashMap<>();
            params.put("error", e.getMessage());
            report("append_failed_url_error", params);
        }
    }

    /**
     * Drains the whole failed queue; called from flush.
     */
    private synchronized void flushAllFailedUrls() {
        try {
            if (mFailedUrlsWriter == null) {
                mFailedUrlsWriter = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(mFailedUrlsFilePath, true), StandardCharsets.UTF_8));
            }
            while (!mFailedUrlsCache.isEmpty()) {
                String path = mFailedUrlsCache.poll();
                if (!TextUtils.isEmpty(path)) {
                    mFailedUrlsWriter.write(path);
                    mFailedUrlsWriter.newLine();
                }
            }
            mFailedUrlsWriter.flush();
        } catch (Exception e) {
            closeFailedUrlsWriter();
            Logger.get().error(TAG, "appendFailedUrl error: " + e.getMessage());

            Map<String, String> params = new HashMap<>();
            params.put("error", e.getMessage());
            report("append_failed_url_error", params);
        }
    }

    /**
     * Flushes before closing so buffered lines reach the file; close errors are ignored, and the
     * field is nulled so a later write reopens the file in append mode.
     */
    private void closeCompletedUrlsWriter() {
        if (mCompletedUrlsWriter != null) {
            try {
                mCompletedUrlsWriter.flush();
                mCompletedUrlsWriter.close();
            } catch (Exception e) {
            }
            mCompletedUrlsWriter = null;
        }
    }

    private void closeFailedUrlsWriter() {
        if (mFailedUrlsWriter != null) {
            try {
                mFailedUrlsWriter.flush();
                mFailedUrlsWriter.close();
            } catch (Exception e) {
            }
            mFailedUrlsWriter = null;
        }
    }

    private void closeRandomAccessFile() {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (Exception e) {
            }
            randomAccessFile = null;
        }
    }

    /**
     * Every event from this class goes out under the multi_file_download category, with the
     * exception message as its error parameter.
     */
    private void report(String eventName, Map<String, String> params) {
        DownloadRuntime.INSTANCE.reportEvent("multi_file_download", eventName, params);
    }

    /**
     * Live list of failed items; it stays empty unless the tracker was built with useList true.
     */
    public List<DownloadItemInternal> getFailedItems() {
        return mFailedItems;
    }

}
