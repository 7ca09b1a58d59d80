/*
 * Runs in the app process as the client of a download service that lives in another process. Tasks
 * are kept in mTaskMap, their specs reach ProcessService through startService intents, and pause,
 * cancel and progress queries go through the bound IRemoteDownloadService. Binding is lazy: the
 * first enqueue without a service binds, and onServiceConnected registers this object as the event
 * callback and re-sends every queued spec. The same path resumes tasks after the service process
 * restarts. Service events arrive in onEvent as string arrays and are decoded back into listener
 * calls on each task's dispatcher. verify() lets the service run the verifier held by the task on
 * this side.
 */
package com.calvalio.lib.downloader.internal.process

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Process
import android.os.RemoteException
import com.calvalio.lib.downloader.IRemoteDownloadService
import com.calvalio.lib.downloader.IRemoteEventCallback
import com.calvalio.lib.downloader.Task
import com.calvalio.lib.downloader.internal.LoggerOwner
import com.calvalio.lib.downloader.internal.TaskErrorCode
import com.calvalio.lib.downloader.internal.core.DownloadTask
import com.calvalio.lib.downloader.internal.core.StatefulTask
import com.calvalio.lib.downloader.internal.exception.InternalVerifierException
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.listener.DownloadErrorInfo
import com.calvalio.lib.downloader.listener.DownloadListener
import java.io.File
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Suffix of the broadcast action; the full action is the package name followed by this string, as
 * built in init and in onReceive.
 */
const val ACTION_DOWNLOAD_PROCESS_BOOT_UP = ".action.download.process.boot.up"
private const val MAX_RECONNECT_COUNT = 10

/**
 * Reads the element at [index] converted to [T] (Long, Int or String), or null when it is out of range.
 */
private inline fun <reified T> Array<String?>?.valueOf(index: Int): T? {
    if (index < 0 || this == null || index >= size) return null
    val value: Any? = when (T::class) {
        Long::class -> this[index]?.toLong()
        Int::class -> this[index]?.toInt()
        String::class -> this[index]
        else -> null
    }
    return value as? T
}

/**
 * 下载器客户端辅助类，其职责是：
 *
 * 1. 作为跨进程通信的客户端，和进程下载服务建立连接，发送下载任务指令运行或停止下载；
 *
 * 2. 接收来自下载服务内部的回调事件，并将其分发给应用主进程中入队的任务；
 *
 * 3. 作为下载任务管理器统一管理入队的下载任务。
 */
internal class DownloadClient(
    private val mAppContext: Context,
    private val mExecutor: Executor,
) : IRemoteEventCallback.Stub(), ProcessTaskManager, LoggerOwner {

    /**
     * 跨进程下载服务的代理对象。
     */
    private var mService: IRemoteDownloadService? = null

    /**
     * 加入或者等待加入下载队列的下载任务表，以任务Id为键值。
     */
    private val mTaskMap = ConcurrentHashMap<String, Task>()

    /**
     * 用于标识客户端是否是停止状态，以免重复执行释放资源的操作。
     */
    private val mStopped = AtomicBoolean(false)

    /**
     * 下载服务断开后重连的尝试次数，超过上限后不再重连。
     */
    private var mReconnectCount = AtomicInteger(0)

    /**
     * Registers with the service using this process id as the cookie, which ProcessService uses to
     * skip callbacks into its own process.
     */
    private val mSetUpRunnable = Runnable {
        try {
            mService?.registerCallback(this, Process.myPid())
        } catch (e: RemoteException) {
            logW("Cannot register remote download callback", e)
        }
    }
    /**
     * Maps mainTaskId to url for cancelByUrl and pauseByUrl.
     */
    private var mTaskIdAndUrls = ConcurrentHashMap<String, String>()

    /**
     * 当下载进程被回收后的重连任务回调，用来恢复之前未完成的下载任务。
     */
    private var mTaskRecoverRunnable = Runnable {
        // Only DownloadTask instances have a spec to re-send; the others are skipped, and all
        // remaining specs go out in one intent.
        if (mTaskMap.isEmpty()) {
            return@Runnable
        }
        val taskSpecList = ArrayList<TaskSpec>()
        mTaskMap.forEach {
            val value = it.value
            if (value is DownloadTask<*>) {
                taskSpecList.add(value.inputData)
            }
        }
        if (taskSpecList.isNotEmpty()) {
            startService(taskSpecList)
        }
    }

    /**
     * 下载进程的连接对象。
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            mService = IRemoteDownloadService.Stub.asInterface(service)
            // Registration and recovery both go to mExecutor rather than running on the connection
            // callback.
            mExecutor.execute(mSetUpRunnable)
            if (!mTaskMap.isEmpty()) {
                mExecutor.execute(mTaskRecoverRunnable)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Rebinding happens only while tasks are waiting. The counter is not reset anywhere in
            // this class, so it allows at most ten rebinds over the client's life.
            mService = null
            // 最多重连10次
            if (mTaskMap.isEmpty() || mReconnectCount.incrementAndGet() > MAX_RECONNECT_COUNT) {
                return
            }
            bindService()
        }
    }

    private val mDownloadProcessReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // On the boot-up broadcast, binds only when no service is connected and tasks are
            // waiting.
            if (intent?.action == "${context?.packageName}$ACTION_DOWNLOAD_PROCESS_BOOT_UP") {
                if (mService == null && !mTaskMap.isEmpty()) {
                    bindService()
                }
            }
        }
    }

    init {
        mAppContext.registerReceiver(
            mDownloadProcessReceiver,
            IntentFilter("${mAppContext.packageName}$ACTION_DOWNLOAD_PROCESS_BOOT_UP")
        )
    }

    private fun bindService() {
        // Binding runs on mExecutor. A failure is logged and leaves mService null, so the next
        // enqueue tries again.
        mExecutor.execute {
            try {
                val intent = Intent(mAppContext, ProcessService::class.java)
                mAppContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)
            } catch (t: Throwable) {
                logE("DownloadClient/bindService", t)
            }
        }
    }

    /**
     * 当客户端需跟宿主Service共存亡时，需要调用该方法释放对下载服务进程的连接，否则会引起内存泄露。
     */
    fun stop() {
        mExecutor.execute {
            // Only the first stop unregisters and unbinds.
            if (mStopped.getAndSet(true)) return@execute
            try {
                mService?.unregisterCallback(this, Process.myPid())
            } catch (e: RemoteException) {
                logE("Cannot register remote download callback", e)
            }
            mAppContext.unbindService(mServiceConnection)
        }
    }

    override fun onEvent(taskId: String, @DownloadEvent event: Int, args: Array<out String>?) {
        // Events for unknown ids, or for tasks that are not a StatefulTask, are dropped.
        val task = mTaskMap[taskId] as? StatefulTask ?: return
        // 将args拷贝一份后再交给分发线程处理
        val finalArgs = args?.clone()
        when (event) {
            DownloadEvent.ON_START -> {
                val listeners = task.listeners
                task.dispatcher.execute {
                    listeners?.forEach {
                        it.onStart(taskId)
                    }
                }
            }

            // Args arrive as speed, totalSize, loadedSize and progress, the order
            // ProcessService.onLoading builds them in; a missing element becomes 0.
            DownloadEvent.ON_LOADING -> {
                val listeners = task.listeners
                task.dispatcher.execute {
                    listeners?.forEach { listener ->
                        listener.onLoading(
                            taskId,
                            finalArgs?.getOrNull(0)?.toLong() ?: 0,
                            finalArgs?.getOrNull(1)?.toLong() ?: 0,
                            finalArgs?.getOrNull(2)?.toLong() ?: 0,
                            finalArgs?.getOrNull(3)?.toInt() ?: 0
                        )
                    }
                }
            }

            DownloadEvent.ON_PAUSE -> {
                val listeners = task.listeners
                task.dispatcher.execute {
                    listeners?.forEach { listener ->
                        listener.onPause(
                            taskId,
                            finalArgs?.getOrNull(0)?.toLong() ?: 0,
                            finalArgs?.getOrNull(1)?.toLong() ?: 0
                        )
                    }
                }
            }

            DownloadEvent.ON_CANCEL -> {
                val listeners = task.listeners
                task.dispatcher.execute {
                    listeners?.forEach { listener ->
                        listener.onCancel(taskId)
                    }
                }
            }

            DownloadEvent.ON_CHECK -> {
                val listeners = task.listeners
                task.dispatcher.execute {
                    listeners?.forEach { listener ->
                        listener.onCheck(taskId)
                    }
                }
            }

            DownloadEvent.ON_RETRY -> {
                val listeners = task.listeners
                task.dispatcher.execute {
                    listeners?.forEach { listener ->
                        listener.onRetry(taskId, finalArgs?.getOrNull(0)?.toInt() ?: 0)
                    }
                }
            }

            // With null args, no listener hears onFinish.
            DownloadEvent.ON_FINISH -> {
                val listeners = task.listeners
                task.dispatcher.execute {
                    listeners?.forEach { listener ->
                        finalArgs?.let { finalArgs ->
                            listener.onFinish(
                                taskId,
                                DownloadListener.DownloadInfo(
                                    finalArgs.getOrNull(0),
                                    finalArgs.getOrNull(1),
                                )
                            )
                        }
                    }
                }
            }

            // Positions 0 to 3 hold total size, current length, error code and HTTP code, 4 and 5
            // the comma-joined code lists, and 6 the message. An empty list arrives as an empty
            // string and becomes emptyList, and the throwable is rebuilt from the message text
            // alone.
            DownloadEvent.ON_ERROR -> {
                val listeners = task.listeners
                task.dispatcher.execute {
                    listeners?.forEach { listener ->
                        finalArgs?.let { finalArgs ->
                            val errorCodes = finalArgs.getOrNull(4)?.takeIf { it.isNotEmpty() }
                                ?.split(",")?.map { it.toInt() }
                            val httpCodes = finalArgs.getOrNull(5)?.takeIf { it.isNotEmpty() }
                                ?.split(",")?.map { it.toInt() }
                            listener.onError(
                                taskId,
                                DownloadErrorInfo(
                                    finalArgs.getOrNull(0)?.toLong() ?: 0,
                                    finalArgs.getOrNull(1)?.toLong() ?: 0,
                                    finalArgs.getOrNull(2)?.toInt() ?: 0,
                                    finalArgs.getOrNull(3)?.toInt() ?: 0,
                                    errorCodes ?: emptyList(),
                                    httpCodes ?: emptyList(),
                                    Throwable(finalArgs.getOrNull(6) ?: "unknown")
                                )
                            )
                        }
                    }
                }
            }

            // Sent when the service recycles the task; the task is removed here.
            DownloadEvent.ON_COMPLETED -> dequeue(taskId)

            else -> {}
        }
    }

    /**
     * Returns 0 when the file passes, the InternalVerifierException code, or FILE_VERIFY_FAILED
     * for any other throwable. A null id or path, an unknown task, or a task without a verifier
     * also returns 0.
     */
    override fun verify(taskId: String?, filePath: String?, downloadLength: Long): Int {
        if (taskId == null) {
            return 0
        }
        if (filePath == null) {
            return 0
        }
        try {
            (mTaskMap[taskId] as? DownloadTask<*>)?.downloadVerifier?.call(File(filePath), downloadLength)
        } catch (e: InternalVerifierException) {
            return e.code
        } catch (t: Throwable) {
            return TaskErrorCode.FILE_VERIFY_FAILED
        }
        return 0
    }

    override fun enqueue(task: Task) {
        // Tasks that are not a DownloadTask are ignored. Without a connected service, only a bind
        // starts; the spec is sent later by mTaskRecoverRunnable from onServiceConnected.
        val innerTask = task as? DownloadTask<*> ?: return
        mTaskMap[innerTask.taskId] = innerTask
        mTaskIdAndUrls[innerTask.mainTaskId] = innerTask.inputData.url
        if (mService == null) {
            bindService()
        } else {
            startService(innerTask.inputData)
        }
    }

    override fun dequeue(taskId: String) {
        mTaskMap.remove(taskId)
        mTaskIdAndUrls.remove(taskId)
    }

    /**
     * These controls do nothing, or return false or 0, while no service is connected.
     */
    override fun pauseAll() {
        mService?.pauseAll()
    }

    override fun pause(taskId: String): Boolean = mService?.pause(taskId) ?: false

    override fun cancel(taskId: String): Boolean = mService?.cancel(taskId) ?: false

    override fun cancelByUrl(url: String): Boolean {
        // Takes the first match, so if two tasks share a url, only one of them is affected.
        val taskId = mTaskIdAndUrls.entries.firstOrNull { it.value == url }?.key
        return cancel(taskId ?: return false)
    }

    override fun pauseByUrl(url: String): Boolean {
        val taskId = mTaskIdAndUrls.entries.firstOrNull { it.value == url }?.key
        return pause(taskId ?: return false)
    }

    override fun queryProgress(taskId: String): Int = mService?.queryProgress(taskId) ?: 0

    /**
     * A single spec goes under the extra "taskSpec" and a list under "taskSpecList";
     * ProcessService.onStartCommand reads both.
     */
    private fun startService(taskSpec: TaskSpec) {
        val intent = Intent(mAppContext, ProcessService::class.java)
        intent.putExtra("taskSpec", taskSpec)
        mAppContext.startService(intent)
    }

    private fun startService(taskSpecList: ArrayList<TaskSpec>) {
        val intent = Intent(mAppContext, ProcessService::class.java)
        intent.putParcelableArrayListExtra("taskSpecList", taskSpecList)
        mAppContext.startService(intent)
    }

}
