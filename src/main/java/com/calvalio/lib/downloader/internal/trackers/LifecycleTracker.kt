/*
 * Groups download task ids by the hash code of the context that started them. Once registered as
 * activity lifecycle callbacks, it asks the download pool to lower the priority of a group's tasks
 * when that group's activity stops, and drops the group when the activity is destroyed. trackTask
 * and the callbacks both key by an activity's baseContext, so the two sides find the same entry.
 * Every read and write of the map is synchronized on the array itself.
 */
package com.calvalio.lib.downloader.internal.trackers

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import com.calvalio.lib.downloader.internal.Logger
import com.calvalio.lib.downloader.internal.core.DownloadPool
import com.calvalio.lib.downloader.internal.util.findActivityOrNull

class LifecycleTracker(
    private val mAppContext: Context
) : DownloaderTracker {

    /**
     * The key is a context's hashCode and the value is the set of task ids tracked for it.
     */
    private val mTaskArray = SparseArray<MutableSet<String>>()
    private var mCallbacks: Application.ActivityLifecycleCallbacks? = null

    companion object {
        private const val TAG = "LifecycleTracker"
    }

    fun trackTask(context: Context, taskId: String) {
        (context.findActivityOrNull()?.baseContext ?: context).run {
            synchronized(mTaskArray) {
                val key = hashCode()
                // The set is created and stored on first use for a key, and adding a duplicate
                // taskId leaves the set unchanged.
                val set = mTaskArray[key] ?: mutableSetOf<String>().also {
                    mTaskArray.put(key, it)
                }
                set.add(taskId)
            }
        }
    }

    override fun startTracking() {
        Logger.get().debug(TAG, "startTracking")
        // Callbacks are only registered when the application context is an Application; otherwise
        // mCallbacks stays null.
        mCallbacks = (mAppContext.applicationContext as? Application)?.let { app ->
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(
                    activity: Activity,
                    savedInstanceState: Bundle?,
                ) = Unit

                override fun onActivityStarted(activity: Activity) = Unit

                override fun onActivityResumed(activity: Activity) = Unit

                override fun onActivityPaused(activity: Activity) = Unit

                override fun onActivityStopped(activity: Activity) {
                    activity.baseContext?.run {
                        synchronized(mTaskArray) { mTaskArray[hashCode()]?.toList() }?.run {
                            // An absent or empty group makes no pool call.
                            if (isNotEmpty()) {
                                Logger.get().debug(TAG, "lowerPriority taskList = $this")
                                // The snapshot is taken under the lock, so later additions to the set
                                // do not change it.
                                DownloadPool.INSTANCE.lowerPriority(this)
                            }
                        }
                    }
                }

                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    outState: Bundle,
                ) = Unit

                override fun onActivityDestroyed(activity: Activity) {
                    activity.baseContext.hashCode().run {
                        synchronized(mTaskArray) {
                            // Removing the entry stops a later context with the same hash code
                            // from inheriting these task ids.
                            mTaskArray.remove(this)
                        }
                    }
                }
            }.also {
                app.registerActivityLifecycleCallbacks(it)
            }
        }
    }

    override fun stopTracking() {
        Logger.get().debug(TAG, "stopTracking")
        // Nothing is unregistered when startTracking produced no callbacks.
        mCallbacks?.let {
            (mAppContext.applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(
                it
            )
        }
    }
}
