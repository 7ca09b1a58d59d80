/*
 * Holds one download task's settings as a mutable row of the task table, plus a separate id and a
 * check that the required text fields are filled in.
 */
package com.calvalio.lib.downloader.internal.db

import com.calvalio.lib.downloader.Dispatchers

/**
 * 表结构字段
 */
data class TaskSpecEntity(
    var taskId: String,
    var url: String,
    var size: Long = 0,
    var md5: String?,
    var filePath: String,
    var fileName: String,
    var retryTimes: Int,
    var rid: String,
    var networkOn: Int = 0,
    var netLimit: Int = 0,
    var interrupt: Boolean = false,
    var priority: Int = 1,
    var taskType: Int = 0,
    var sourceType: Int = 0,
    var callbackOn: Int = Dispatchers.UI.ordinal,
    var tag: String? = null,
    var rejectedWhenFileExists: Boolean = false,
    var flag: Int = 0,
    var headers: String? = null,
    var sourceFileSuffix: String? = null
) {
    /**
     * Declared outside the constructor, so it starts at 0 and data-class equals, hashCode, copy
     * and toString ignore it.
     */
    var id: Long = 0

    /**
     * True if taskId, url, filePath or fileName is an empty string; null-free fields like rid are
     * not checked.
     */
    fun isInvalid(): Boolean {
        return taskId.isEmpty() || url.isEmpty() || filePath.isEmpty() || fileName.isEmpty()
    }
}
