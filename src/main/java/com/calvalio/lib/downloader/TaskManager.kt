package com.calvalio.lib.downloader

import android.os.RemoteException

/**
 * In GscDownloader every call reaches both this process and the download process, and a Boolean
 * result is true if either side acted. queryProgress reads the download process only when the
 * local value is 0.
 */
interface TaskManager {
    /**
     * Pause all tasks.
     * @throws RemoteException
     */
    @Throws(RemoteException::class)
    fun pauseAll()

    /**
     * Pause the target task by id. ignore it if the task had been paused or there is nothing tasks.
     *
     * @param taskId the target id
     */
    fun pause(taskId: String):Boolean

    /**
     * Cancel the target task by id. ignore it if there is nothing tasks.
     *
     * @param taskId the target id.
     */
    fun cancel(taskId: String):Boolean


    /**
     * Pause the target task by url. ignore it if the task had been paused or there is nothing tasks.
     *
     * @param url the target url
     */
    fun pauseByUrl(url: String):Boolean

    /**
     * Cancel the target task by url. ignore it if there is nothing tasks.
     *
     * @param url the target url.
     */
    fun cancelByUrl(url: String):Boolean

    /**
     * Query the current progress of this id.
     *
     * @param taskId the target download task id
     * @return the progress of download
     * @throws RemoteException interprocess communication occur error.
     */
    @Throws(RemoteException::class)
    fun queryProgress(taskId: String):Int
}
