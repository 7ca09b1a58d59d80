/*
 * Holds one entry of a download list, parsed from a comma-separated line into path, size, md5 and
 * extra. It also carries per-attempt state: a status, the resolved url, and a host index that
 * nextHostIndex advances and reset clears.
 */
package com.calvalio.lib.downloader.internal.core;

import android.text.TextUtils;

public class DownloadItemInternal {

    public static final int STATUS_EXECUTED = 1;

    public static final int STATUS_PAUSED = 2;

    public final String path;

    public long size;

    public String md5;

    public String extra;

    public int status;

    private static final String SEPARATOR = ",";

    private int switchLineNum = 0;

    public String url;

    private int curHostIndex;

    public DownloadItemInternal(String path) {
        this.path = path;
    }

    public DownloadItemInternal(String path, long size, String md5) {
        this.path = path;
        this.size = size;
        this.md5 = md5;
    }

    public DownloadItemInternal(String path, long size, String md5, String extra) {
        this.path = path;
        this.size = size;
        this.md5 = md5;
        this.extra = extra;
    }

    /**
     * Splits into at most four fields, so extra may itself contain commas: "a.zip, 1024
     * ,abc,k=1,v=2" gives path "a.zip", size 1024, md5 "abc" and extra "k=1,v=2". A blank path
     * yields null, and an unparsable size leaves size at 0.
     */
    public static DownloadItemInternal parseLine(String line) {
        if (line == null || line.isEmpty()) {
            return null;
        }
        String[] items = line.split(SEPARATOR, 4);
        if (items.length == 0 || TextUtils.isEmpty(items[0].trim())) {
            return null;
        }
        DownloadItemInternal item = new DownloadItemInternal(items[0].trim());
        if (items.length >= 2) {
            try {
                if (!TextUtils.isEmpty(items[1])) {
                    item.size = Long.parseLong(items[1].trim());
                }
            } catch (Exception ignore) {
            }
        }
        if (items.length >= 3 && !TextUtils.isEmpty(items[2])) {
            item.md5 = items[2].trim();
        }
        if (items.length >= 4 && !TextUtils.isEmpty(items[3])) {
            item.extra = items[3].trim();
        }
        return item;
    }

    public int hostIndex() {
        return curHostIndex;
    }

    /**
     * Each move to the next host also counts as one line switch.
     */
    public void nextHostIndex() {
        switchLineNum++;
        curHostIndex++;
    }

    public int switchLineNum() {
        return switchLineNum;
    }

    /**
     * Clears the per-attempt state for a fresh run; path, size, md5 and extra are kept.
     */
    public void reset() {
        switchLineNum = 0;
        curHostIndex = 0;
        url = null;
        status = 0;
    }
}
