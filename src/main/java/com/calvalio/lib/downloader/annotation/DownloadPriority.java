/*
 * Source-only IntDef that lets lint restrict priority arguments to LOW 1, NORMAL 5 and HIGH 10.
 */
package com.calvalio.lib.downloader.annotation;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({DownloadPriority.LOW, DownloadPriority.NORMAL, DownloadPriority.HIGH})
public @interface DownloadPriority {
    int LOW = 1;
    int NORMAL = 5;
    int HIGH = 10;
}
