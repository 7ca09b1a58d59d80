package com.calvalio.lib.downloader.internal.core

import androidx.collection.ArrayMap
import com.calvalio.lib.downloader.Result
import java.util.concurrent.Callable

/**
 * Calls for the same taskId run one at a time. The shared lock map is guarded by the class
 * monitor, and each entry counts its callers and is removed once the last one returns.
 */
internal class SynchronousDownloadTask(private val schedulerTask: SchedulerTask) : Callable<Result<Boolean>> {

  companion object {
    private val locks = ArrayMap<String, IntArray>()
  }

  override fun call(): Result<Boolean> {
    val lock = synchronized(SynchronousDownloadTask::class.java) {
      var lock = locks[schedulerTask.task.taskId]
      if (lock == null) {
        lock = IntArray(1)
        locks[schedulerTask.task.taskId] = lock
      }
      lock[0]++
      lock
    }
    return synchronized(lock) {
      schedulerTask.call()
    }.apply {
      synchronized(SynchronousDownloadTask::class.java) {
        if (--lock[0] == 0) locks.remove(schedulerTask.task.taskId)
      }
    }
  }
}
