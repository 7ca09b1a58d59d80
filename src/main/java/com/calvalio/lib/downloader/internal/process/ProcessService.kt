/*
 * Runs the downloads inside the download process and mirrors every task event back to registered
 * client processes. Clients bind to get mBinder, register an IRemoteEventCallback with their
 * process id, and send work as TaskSpec extras. onStartCommand builds and enqueues a request for
 * each spec, with this service as the listener. Each listener callback is flattened into a string
 * array and broadcast to every registered callback outside this process, and recycled tasks are
 * sent as ON_COMPLETED. The verifier on each request asks the clients to check the finished file
 * and throws InternalVerifierException on any non-zero code.
 */
package com.calvalio.lib.downloader.internal.process

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Process
import android.os.RemoteCallbackList
import android.os.RemoteException
import com.calvalio.lib.downloader.DownloadVerifier
import com.calvalio.lib.downloader.GscDownloader
import com.calvalio.lib.downloader.IRemoteDownloadService
import com.calvalio.lib.downloader.IRemoteEventCallback
import com.calvalio.lib.downloader.internal.LoggerOwner
import com.calvalio.lib.downloader.internal.core.DownloadPool
import com.calvalio.lib.downloader.internal.core.DownloadTask
import com.calvalio.lib.downloader.internal.core.makeRequest
import com.calvalio.lib.downloader.internal.exception.InternalVerifierException
import com.calvalio.lib.downloader.internal.spec.TaskSpec
import com.calvalio.lib.downloader.internal.spec.taskId
import com.calvalio.lib.downloader.listener.DownloadErrorInfo
import com.calvalio.lib.downloader.listener.DownloadListener
import java.io.File

private val EMPTY_ARG_ARRAY = arrayOf<String>()

internal class ProcessService : Service(), DownloadListener, LoggerOwner,
    DownloadPool.TaskPoolListener {

    // The cookie is the client's pid, which onRemoteEventCallback reads to skip this process.
    private val mRemoteCallbackList = object : RemoteCallbackList<IRemoteEventCallback>() {
        override fun onCallbackDied(callback: IRemoteEventCallback?, cookie: Any?) {
            super.onCallbackDied(callback, cookie)
            logI("onCallbackDied pid = $cookie")
        }
    }

    private val mBinder = object : IRemoteDownloadService.Stub() {
        override fun registerCallback(callback: IRemoteEventCallback?, clientId: Int) {
            // Register and unregister lock the same list as onRemoteEventCallback, so they wait
            // for a running broadcast to finish.
            synchronized(mRemoteCallbackList) {
                mRemoteCallbackList.register(callback, clientId)
            }
        }

        override fun unregisterCallback(callback: IRemoteEventCallback?, clientId: Int) {
            synchronized(mRemoteCallbackList) {
                mRemoteCallbackList.unregister(callback)
            }
        }

        override fun pause(taskId: String?): Boolean {
            return if (taskId == null) false else DownloadPool.INSTANCE.pause(taskId)
        }

        override fun cancel(taskId: String?): Boolean {
            return if (taskId == null) false else DownloadPool.INSTANCE.cancel(taskId)
        }

        override fun queryProgress(taskId: String?): Int {
            return if (taskId == null) 0 else DownloadPool.INSTANCE.queryProgress(taskId)
        }

        override fun pauseAll() {
            DownloadPool.INSTANCE.pauseAll()
        }

    }

    override fun onCreate() {
        super.onCreate()
        DownloadPool.INSTANCE.addPoolListener(this)
        GscDownloader.initialize(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        DownloadPool.INSTANCE.removePoolListener(this)
    }

    override fun onBind(intent: Intent?): IBinder {
        return mBinder
    }

    // Both extras may be present, and the single spec starts first. START_STICKY lets the system
    // restart the service after it is killed, with a null intent, so the intent is read
    // null-safely.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val taskSpec = intent?.getParcelableExtra<TaskSpec>("taskSpec")
        val taskSpecList = intent?.getParcelableArrayListExtra<TaskSpec>("taskSpecList")
        if (taskSpec != null) {
            onStartDownload(taskSpec)
        }
        taskSpecList?.forEach {
            onStartDownload(it)
        }
        return START_STICKY
    }

    private fun onStartDownload(taskSpec: TaskSpec) {
        val call = GscDownloader.get(this).makeRequest(taskSpec)
            .verifier(object : DownloadVerifier {
                override fun call(targetFile: File, downloadLength: Long) {
                    // Each registered client is asked in turn, so a non-zero answer from any one
                    // fails verification; if there are no other clients, nothing is checked.
                    onRemoteEventCallback { callback ->
                        // 任务ID：block模式下需要加上index
                        // The id is the MD5 of the url plus the Range header, or of the url alone
                        // if there is none. Block tasks add "_" and the block index, so parts of
                        // the same url stay distinct.
                        val realTaskId = taskSpec.taskId
                        val result =
                            callback.verify(realTaskId, targetFile.absolutePath, downloadLength)
                        if (result != 0) {
                            throw InternalVerifierException(result)
                        }
                    }
                }
            })

        call.addListener(this).build().enqueue()
    }

    // Runs action for each registered callback except one whose cookie is this process's pid. A
    // RemoteException from one client is logged, and the other clients still run.
    private fun onRemoteEventCallback(action: (IRemoteEventCallback) -> Unit) {
        synchronized(mRemoteCallbackList) {
            val count = mRemoteCallbackList.beginBroadcast()
            try {
                for (i in 0 until count) {
                    // 过滤自身进程的调用
                    val pid = mRemoteCallbackList.getBroadcastCookie(i) as Int
                    if (pid != Process.myPid()) {
                        try {
                            mRemoteCallbackList.getBroadcastItem(i)?.let(action)
                        } catch (e: RemoteException) {
                            logE("Error invoking a remote callback", e)
                        }
                    }
                }
            } finally {
                // finishBroadcast must follow beginBroadcast even when an action throws, such as
                // the verifier's InternalVerifierException; otherwise the next beginBroadcast
                // fails.
                mRemoteCallbackList.finishBroadcast()
            }
        }
    }

    private fun dispatchCallbackEvent(block: IRemoteEventCallback.() -> Unit) {
        onRemoteEventCallback { it.block() }
    }

    override fun onStart(taskId: String) {
        dispatchCallbackEvent {
            onEvent(taskId, DownloadEvent.ON_START, EMPTY_ARG_ARRAY)
        }
    }

    // The order speed, totalSize, loadedSize, progress must match what DownloadClient reads at
    // indexes 0 to 3.
    override fun onLoading(taskId: String, speed: Long, totalSize: Long, loadedSize: Long, progress: Int) {
        dispatchCallbackEvent {
            onEvent(
                taskId,
                DownloadEvent.ON_LOADING,
                arrayOf(speed, totalSize, loadedSize, progress).filterNotNull().map { it.toString() }
                    .toTypedArray()
            )
        }
    }

    override fun onPause(taskId: String, totalSize: Long, loadedSize: Long) {
        dispatchCallbackEvent {
            onEvent(
                taskId, DownloadEvent.ON_PAUSE,
                arrayOf(totalSize, loadedSize).filterNotNull().map { it.toString() }.toTypedArray()
            )
        }
    }

    override fun onCancel(taskId: String) {
        dispatchCallbackEvent {
            onEvent(taskId, DownloadEvent.ON_CANCEL, EMPTY_ARG_ARRAY)
        }
    }

    override fun onCheck(taskId: String) {
        dispatchCallbackEvent {
            onEvent(taskId, DownloadEvent.ON_CHECK, EMPTY_ARG_ARRAY)
        }
    }

    override fun onRetry(taskId: String, retryTimes: Int) {
        dispatchCallbackEvent {
            onEvent(
                taskId,
                DownloadEvent.ON_RETRY,
                arrayOf(retryTimes).filterNotNull().map { it.toString() }.toTypedArray()
            )
        }
    }

    override fun onFinish(taskId: String, info: DownloadListener.DownloadInfo) {
        dispatchCallbackEvent {
            onEvent(
                taskId,
                DownloadEvent.ON_FINISH,
                arrayOf(info.dir, info.filename).filterNotNull().map { it.toString() }.toTypedArray()
            )
        }
    }

    // Code lists travel as comma-joined strings, for example [3, 7] becomes "3,7", and the client
    // splits them back.
    override fun onError(taskId: String, errorInfo: DownloadErrorInfo) {
        dispatchCallbackEvent {
            onEvent(
                taskId,
                DownloadEvent.ON_ERROR,
                arrayOf(
                    errorInfo.totalSize,
                    errorInfo.currentLength,
                    errorInfo.errorCode,
                    errorInfo.httpCode,
                    errorInfo.errorCodes?.joinToString(","),
                    errorInfo.httpCodes?.joinToString(","),
                    errorInfo.throwable.message
                ).filterNotNull().map { it.toString() }.toTypedArray()
            )
        }
    }

    // Tells clients to drop the recycled task from their maps.
    override fun onTaskRecycled(task: DownloadTask<*>) {
        dispatchCallbackEvent {
            onEvent(task.taskId, DownloadEvent.ON_COMPLETED, EMPTY_ARG_ARRAY)
        }
    }
}
