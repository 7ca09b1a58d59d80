package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.Result
import com.calvalio.lib.downloader.internal.Logger
import com.calvalio.lib.downloader.internal.db.TaskRecordDaoHelper
import com.calvalio.lib.downloader.internal.db.TaskRecordEntity
import com.calvalio.lib.downloader.internal.trackers.HighEnergyTracker
import com.calvalio.lib.downloader.internal.util.Md5Util
import java.io.File

/**
 * Wraps a download task so that an earlier download of the same URL can be copied into place
 * before it runs. beforeExecute looks up a stored record by URL and checks that the recorded file
 * still exists with the recorded MD5. If so, it copies that file to destFile and tracks the copy.
 * afterExecute stores a record for a successful main task, so later tasks for the same URL can
 * reuse its file.
 */
internal class CopyOnExistsDownloadTask(
        private val recordDaoHelper: TaskRecordDaoHelper?,
        task: DownloadTask<*>
) : SchedulerTask(task) {

    companion object {
        private const val TAG = "CopyOnExistsDownloadTask"
    }

    override fun beforeExecute() {
        // Without a DAO helper there is no cache, so the task runs unchanged.
        if (recordDaoHelper == null) return
        val record = recordDaoHelper.queryByUrl(task.inputData.url)
        if (record == null || record.isInvalid()) return
        // The path is built the same way afterExecute stores it, so records written by this class
        // compare equal for the same target.
        if (record.filePath == "${task.inputData.dir}${File.separator}${task.inputData.fileName}") {
            // 文件本身
            return
        }
        val sourceFile = File(record.filePath)
        // A stale record is skipped: the file is missing, is not a regular file, or its MD5 no
        // longer equals the stored one.
        if (!sourceFile.exists() || !sourceFile.isFile || Md5Util.md5(sourceFile) != record.md5) {
            return
        }

        try {
            // An existing destFile is overwritten. A failed copy is only logged, and the download
            // still proceeds.
            sourceFile.copyTo(task.inputData.destFile, true)
        } catch (t: Throwable) {
            Logger.get().error(TAG, "copyFileToTarget", t)
        }

        // Tracked whether or not the copy succeeded; the length is 0 when destFile does not exist
        // after a failed copy.
        HighEnergyTracker().trackCopiedTask(
                task.inputData,
                task.inputData.destFile.length().takeIf {
                    task.inputData.destFile.exists()
                } ?: 0L
        )
    }

    override fun afterExecute(result: Result<Boolean>) {
        if (result.isSuccess) {
            // Only the main task records a cache entry, so sub-tasks sharing the main task add
            // nothing.
            if (task.mainTaskId == task.taskId) {
                // 新增缓存
                val record = TaskRecordEntity(
                        url = task.inputData.url,
                        md5 = task.inputData.md5 ?: "",
                        filePath = "${task.inputData.dir}${File.separator}${task.inputData.fileName}"
                )
                // An invalid record is not inserted.
                if (record.isInvalid()) return
                recordDaoHelper?.insertRecord(record)
            }
        }
    }
}
