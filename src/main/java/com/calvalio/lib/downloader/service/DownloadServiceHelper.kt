/*
 * Tracks download tasks in a map from tag to priority and turns task events into Intents carrying
 * an action extra, all passed to DownloadForegroundService.start. register adds a task and sends
 * ACTION_START; unregister removes it and sends ACTION_STOP once the map is empty. Failure and
 * pause keep the tag but set it to PRIORITY_PAUSED, which keeps the service alive while removing
 * the task from progress selection. The tag-based updateProgress lets only the top active task
 * drive the shared notification. Methods that read or write the map share the companion lock.
 */
package com.calvalio.lib.downloader.service

import android.content.Context
import android.content.Intent

class DownloadServiceHelper {

    companion object {

        /**
         * Serves both as the stored value for paused or failed tasks and as the floor in
         * updateProgress, so only priorities of 0 or more can win the notification.
         */
        private const val PRIORITY_PAUSED = -1

        // task_tag → 优先级（数字越大越高，负数表示暂停/等待）
        private val activeTasks = mutableMapOf<String, Int>()

        /**
         * Overwrites the priority if the tag is already present, and sends ACTION_START on every
         * call, not only the first, so each registration refreshes the title and content.
         */
        @JvmStatic
        @Synchronized
        fun register(context: Context, taskTag: String, priority: Int, title: String,
                     content: String, pendingIntent: Intent?) {
            activeTasks[taskTag] = priority
            startService(context, title, content, pendingIntent)
        }

        /**
         * Removing an unknown tag is harmless; the stop request goes out only when this removal
         * leaves the map empty, so a paused task still keeps the service running.
         */
        @JvmStatic
        @Synchronized
        fun unregister(context: Context, taskTag: String) {
            activeTasks.remove(taskTag)
            if (activeTasks.isEmpty()) {
                stopService(context)
            }
        }

        /**
         * Drops the tag and posts an info message; it sends no ACTION_STOP itself. Unknown tags do
         * nothing.
         */
        @JvmStatic
        @Synchronized
        fun onTaskSuccess(context: Context, taskTag: String, title: String, content: String) {
            if (activeTasks.containsKey(taskTag)) {
                activeTasks.remove(taskTag)
                val intent = Intent(context, DownloadForegroundService::class.java)
                intent.putExtra(DownloadForegroundService.EXTRA_ACTION, DownloadForegroundService.ACTION_INFO)
                intent.putExtra(DownloadForegroundService.EXTRA_TITLE, title)
                intent.putExtra(DownloadForegroundService.EXTRA_CONTENT, content)
                DownloadForegroundService.start(context, intent)
            }
        }

        /**
         * Keeps the tag registered but paused, so it still counts toward keeping the service
         * running.
         */
        @JvmStatic
        @Synchronized
        fun onTaskFail(context: Context, taskTag: String, title: String, content: String) {
            if (activeTasks.containsKey(taskTag)) {
                activeTasks[taskTag] = PRIORITY_PAUSED
                val intent = Intent(context, DownloadForegroundService::class.java)
                intent.putExtra(DownloadForegroundService.EXTRA_ACTION, DownloadForegroundService.ACTION_INFO)
                intent.putExtra(DownloadForegroundService.EXTRA_TITLE, title)
                intent.putExtra(DownloadForegroundService.EXTRA_CONTENT, content)
                DownloadForegroundService.start(context, intent)
            }
        }

        /**
         * Only changes tags already registered; pausing an unknown tag does not add it.
         */
        @JvmStatic
        @Synchronized
        fun pauseTask(taskTag: String) {
            if (activeTasks.containsKey(taskTag)) {
                activeTasks[taskTag] = PRIORITY_PAUSED
            }
        }

        /**
         * Priority is not checked, so a negative value leaves the task out of progress selection
         * just like a pause.
         */
        @JvmStatic
        @Synchronized
        fun resumeTask(taskTag: String, priority: Int) {
            if (activeTasks.containsKey(taskTag)) {
                activeTasks[taskTag] = priority
            }
        }

        @JvmStatic
        fun hasActiveTasks(): Boolean {
            synchronized(this) {
                return !activeTasks.isEmpty()
            }
        }

        @JvmStatic
        fun startService(context: Context, title: String, description: String) {
            val intent = Intent(context, DownloadForegroundService::class.java)
            intent.putExtra(DownloadForegroundService.EXTRA_ACTION, DownloadForegroundService.ACTION_START)
            intent.putExtra(DownloadForegroundService.EXTRA_TITLE, title)
            intent.putExtra(DownloadForegroundService.EXTRA_CONTENT, description)
            DownloadForegroundService.start(context, intent)
        }

        /**
         * The pending intent is attached only when given; otherwise this builds the same
         * ACTION_START request as the other overload.
         */
        @JvmStatic
        fun startService(context: Context, title: String, description: String, pendingIntent: Intent?) {
            val intent = Intent(context, DownloadForegroundService::class.java)
            intent.putExtra(DownloadForegroundService.EXTRA_ACTION, DownloadForegroundService.ACTION_START)
            intent.putExtra(DownloadForegroundService.EXTRA_TITLE, title)
            intent.putExtra(DownloadForegroundService.EXTRA_CONTENT, description)
            if (pendingIntent != null) {
                intent.putExtra(
                    DownloadForegroundService.EXTRA_PENDING_INTENT, pendingIntent
                )
            }
            DownloadForegroundService.start(context, intent)
        }

        @JvmStatic
        fun stopService(context: Context) {
            // Stopping is sent to the service as a request with DownloadForegroundService.ACTION_STOP.
            val intent = Intent(context, DownloadForegroundService::class.java)
            intent.putExtra(DownloadForegroundService.EXTRA_ACTION, DownloadForegroundService.ACTION_STOP)
            DownloadForegroundService.start(context, intent)
        }

        /**
         * Forwards progress only if taskTag is the highest-priority task with priority 0 or more,
         * or if no such task exists. Example: a=2, b=5, c=-1 selects b, so updates from a are
         * dropped; with only c present nothing is selected and any caller's update goes through.
         * Because of >=, on ties the tag met last in insertion order wins.
         */
        @JvmStatic
        @Synchronized
        fun updateProgress(context: Context, taskTag: String, title: String, description: String, progress: Int) {
            var highestPriorityTag: String? = null
            var highestPriority = PRIORITY_PAUSED
            for ((tag, priority) in activeTasks) {
                if (priority > PRIORITY_PAUSED && priority >= highestPriority) {
                    highestPriority = priority
                    highestPriorityTag = tag
                }
            }
            if (highestPriorityTag == null || highestPriorityTag == taskTag) {
                updateProgress(context, title, description, progress)
            }
        }

        /**
         * Unfiltered variant used by the tag-based overload; calling it directly skips priority
         * selection.
         */
        @JvmStatic
        fun updateProgress(context: Context, title: String, description: String, progress: Int) {
            val intent = Intent(context, DownloadForegroundService::class.java)
            intent.putExtra(DownloadForegroundService.EXTRA_ACTION, DownloadForegroundService.ACTION_UPDATE_PROGRESS)
            intent.putExtra(DownloadForegroundService.EXTRA_TITLE, title)
            intent.putExtra(DownloadForegroundService.EXTRA_CONTENT, description)
            intent.putExtra(DownloadForegroundService.EXTRA_PROGRESS, progress)
            DownloadForegroundService.start(context, intent)
        }

        /**
         * Drops messages for tags that are not registered, including tags already removed by
         * onTaskSuccess or unregister.
         */
        @JvmStatic
        @Synchronized
        fun info(context: Context, taskTag: String, title: String, description: String) {
            if (!activeTasks.containsKey(taskTag)) return
            val intent = Intent(context, DownloadForegroundService::class.java)
            intent.putExtra(DownloadForegroundService.EXTRA_ACTION, DownloadForegroundService.ACTION_INFO)
            intent.putExtra(DownloadForegroundService.EXTRA_TITLE, title)
            intent.putExtra(DownloadForegroundService.EXTRA_CONTENT, description)
            DownloadForegroundService.start(context, intent)
        }

        /**
         * Sends ACTION_FINISH without reading or changing activeTasks.
         */
        @JvmStatic
        fun finish(context: Context, title: String, description: String) {
            val intent = Intent(context, DownloadForegroundService::class.java)
            intent.putExtra(DownloadForegroundService.EXTRA_ACTION, DownloadForegroundService.ACTION_FINISH)
            intent.putExtra(DownloadForegroundService.EXTRA_TITLE, title)
            intent.putExtra(DownloadForegroundService.EXTRA_CONTENT, description)
            DownloadForegroundService.start(context, intent)
        }
    }
}
