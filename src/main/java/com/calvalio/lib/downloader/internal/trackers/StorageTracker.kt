/*
 * Watches external storage through media broadcasts and the runtime storage service, and turns
 * them into Listener calls. A mount or a FREE storage event reports storage as usable. A bad
 * removal, eject, shared or unmounted broadcast reports it as unusable. startTracking registers
 * this receiver on the app context and subscribes to the storage service when one is set, and
 * stopTracking unregisters the receiver.
 */
package com.calvalio.lib.downloader.internal.trackers

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.calvalio.lib.downloader.Download
import com.calvalio.lib.downloader.internal.DownloadRuntime
import com.calvalio.lib.downloader.internal.Logger

/**
 * 外部储存设备监听
 */
class StorageTracker(
    private val mAppContext: Context,
    private val mListener: Listener
) : BroadcastReceiver(), DownloaderTracker {

    companion object {
        private const val TAG = "StorageTracker"
    }

    override fun startTracking() {
        Logger.get().debug(TAG, "startTracking")
        // The flags overload of registerReceiver exists from API 26, and RECEIVER_EXPORTED lets
        // broadcasts sent from outside the app reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            mAppContext.registerReceiver(
                this,
                createFilter(),
                Context.RECEIVER_EXPORTED
            )
        } else {
            mAppContext.registerReceiver(this, createFilter())
        }
        // No subscription is made when storageService is null, and only FREE events lead to a
        // listener call.
        DownloadRuntime.storageService?.subscribe { state ->
            when (state) {
                Download.StorageService.StorageEvent.FREE -> {
                    // 储存空间空闲，可以恢复
                    Logger.get().info(TAG, "Storage space freed, storage working")
                    mListener.onStorageWork()
                }
                else -> {}
            }
        }
    }

    override fun stopTracking() {
        Logger.get().debug(TAG, "stopTracking")
        mAppContext.unregisterReceiver(this)
    }

    private fun createFilter(): IntentFilter {
        return IntentFilter().apply {
            priority = 999
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
            addAction(Intent.ACTION_MEDIA_EJECT)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addAction(Intent.ACTION_MEDIA_SHARED)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_CHECKING)
            // Media broadcasts carry a file URI for the volume, so a filter without this data
            // scheme would match none of them.
            addDataScheme("file")
        }
    }

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    override fun onReceive(context: Context?, intent: Intent?) {
        // MEDIA_REMOVED and MEDIA_CHECKING pass the filter but fall into the else branch, so they
        // trigger no listener call.
        when (intent!!.action) {
            Intent.ACTION_MEDIA_MOUNTED -> {
                // 监听储存设备已挂载
                Logger.get().debug(TAG, "media mounted...")
                mListener.onStorageWork()
            }
            Intent.ACTION_MEDIA_BAD_REMOVAL,
            Intent.ACTION_MEDIA_EJECT,
            Intent.ACTION_MEDIA_SHARED,
            Intent.ACTION_MEDIA_UNMOUNTED -> {
                // 监听储存设备已卸载
                Logger.get().debug(TAG, "media unmounted...")
                mListener.onStorageUnWork()
            }
            else -> Unit
        }
    }

    interface Listener {

        fun onStorageWork()

        fun onStorageUnWork()
    }
}
