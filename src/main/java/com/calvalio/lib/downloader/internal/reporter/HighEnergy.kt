/*
 * Lists the unusual download events that trackEvent reports; each constant carries the numeric
 * code and description text that ReleaseReporter sends as the event and description parameters.
 */
package com.calvalio.lib.downloader.internal.reporter

enum class HighEnergy(val event: Int, val msg: String) {
    TOO_MANY_RETRIES(1, "More than 20 retries"),
    MOBILE_DATA_CONSUMED(2, "Download more than 100M under mobile network"),
    TASK_ADDED_FREQUENTLY(3, "A task is repeatedly added 10 times+"),
    TASK_URL_EMPTY(4, "Invalid download task, url is empty"),
    TASK_COPIED(5, "Duplicate resources are copied"),
    MD5_NOT_MATCHED(6, "Resource md5 not matched"),
    CONTENT_MD5_NOT_MATCHED(7, "Content-MD5 not matched"),
    SIZE_NOT_MATCHED(8, "Size not matched"),
    FREEDATA_EXCEPTION(9, "freedata_exception");
}
