/*
 * Source-only IntDef that lets lint restrict a download-type argument to one of five int modes, 0
 * through 4, each named below.
 */
package com.calvalio.lib.downloader.annotation;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 下载类型
 */
@Retention(RetentionPolicy.SOURCE)
@IntDef({TaskType.SINGLE, TaskType.MULTI,
        TaskType.OKIO, TaskType.WORK, TaskType.MULTI_BLOCK})
public @interface TaskType {
    /**
     * 单线程下载
     */
    int SINGLE = 0;

    /**
     * 多线程下载
     */
    int MULTI = 1;

    /**
     * okio
     */
    int OKIO = 2;

    int WORK = 3;

    /**
     * 多线程分段下载
     */
    @SuppressWarnings("SpellCheckingInspection")
    int MULTI_BLOCK = 4;
}
