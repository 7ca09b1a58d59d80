/*
 * Tracks whether the app has any started Activity, and remembers the last resumed one, through one
 * shared instance that init registers as the application's activity callback. Start and stop
 * events move a counter. Only the 0→1 and 1→0 transitions flip the foreground flag and notify each
 * registered listener. Events that arrive before init runs are never seen.
 */
package com.calvalio.lib.downloader.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.calvalio.lib.downloader.internal.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Activity 生命周期监听类
 */
class ActivityLifecycleMonitor private constructor() : Application.ActivityLifecycleCallbacks {

    companion object {
        @Volatile
        private var instance: ActivityLifecycleMonitor? = null

        /**
         * Double-checked locking: the volatile field is read without the lock first, then checked
         * again inside it, so two racing callers never build two instances.
         */
        fun getInstance(): ActivityLifecycleMonitor {
            return instance ?: synchronized(this) {
                instance ?: ActivityLifecycleMonitor().also { instance = it }
            }
        }
    }

    private val listeners = mutableListOf<AppLifecycleListener>()
    private var isInForeground = false // 前后台状态
    /**
     * Counts Activities that have started but not yet stopped; it is clamped at zero, so a stop
     * with no matching start cannot push it negative.
     */
    private var activityCount = 0 // Activity 计数（判断是否所有页面退到后台）
    // 当前可见的 Activity
    private var currentActivity: WeakReference<Activity>? = WeakReference(null)

    private val hasInit = AtomicBoolean(false)

    /**
     * 初始化，仅首次调用生效
     */
    fun init(application: Application) {
        // getAndSet returns the old value, so only the first call registers; registering twice
        // would deliver every callback twice and double the count.
        if (hasInit.getAndSet(true))
            return
        application.registerActivityLifecycleCallbacks(this)
    }

    // 添加/移除监听器
    fun addListener(listener: AppLifecycleListener) {
        // Duplicates are ignored, so each listener is notified once per transition.
        if (!listeners.contains(listener)) listeners.add(listener)
    }
    fun removeListener(listener: AppLifecycleListener) {
        listeners.remove(listener)
    }
    // 获取当前状态
    fun isAppInForeground(): Boolean = isInForeground
    fun getCurrentActivity(): Activity? {
        return currentActivity?.get()
    }

    override fun onActivityStarted(activity: Activity) {
        activityCount++
        Logger.get().debug("ActivityLifecycleMonitor", "onActivityStarted: activityCount=$activityCount")
        if (activityCount == 1 && !isInForeground) {
            // 第一个界面从后台切回前台 → 触发前台回调
            isInForeground = true
            listeners.forEach { it.onAppForeground() }
        }
    }
    override fun onActivityStopped(activity: Activity) {
        activityCount--
        if (activityCount < 0)
            activityCount = 0
        Logger.get().debug("ActivityLifecycleMonitor", "onActivityStopped: activityCount=$activityCount")
        if (activityCount == 0 && isInForeground) {
            // 所有界面退到后台 → 触发后台回调
            isInForeground = false
            listeners.forEach { it.onAppBackground() }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Held weakly so the Activity is not kept alive here; getCurrentActivity returns null once
        // it is collected.
        currentActivity = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityPostStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
}
