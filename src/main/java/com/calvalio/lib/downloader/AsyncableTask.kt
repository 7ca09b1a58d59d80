/*
 * Describes a task identified by a string id that callers can enqueue.
 */
package com.calvalio.lib.downloader

public interface AsyncableTask {
    public val taskId: String

    public fun enqueue()
}
