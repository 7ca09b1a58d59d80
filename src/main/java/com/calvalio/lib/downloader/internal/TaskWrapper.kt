/*
 * Describes a Task that also exposes an inner TaskInternal through wrapped.
 */
package com.calvalio.lib.downloader.internal

import com.calvalio.lib.downloader.Task

interface TaskWrapper : Task {

    val wrapped: TaskInternal
}
