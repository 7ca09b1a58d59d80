/*
 * Source-only annotation grouping the int codes for a download's lifecycle states, from WAIT (0)
 * to IDLE (9).
 */
package com.calvalio.lib.downloader.internal.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DownloadState {
    int WAIT = 0;

    int START = 1;

    int DOWNLOADING = 2;

    int PAUSE = 3;

    int RETRY = 4;

    int FINISH = 5;
    int CHECK = 6;
    int ERROR = 7;
    int CANCEL = 8;
    int IDLE = 9;
}
