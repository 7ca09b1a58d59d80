/*
 * Groups public contracts for a download host: a storage service that trims space and publishes
 * free-storage events, a network monitor with numeric flags and a permissive default, and a
 * source-only Recommendation marker. The withNewUrl extension unwraps a TaskWrapper, reaches the
 * underlying request, sets a new url on it and builds a fresh Task.
 */
package com.calvalio.lib.downloader

import android.net.NetworkInfo
import com.calvalio.lib.downloader.internal.DownloadRequestInternal
import com.calvalio.lib.downloader.internal.TaskInternal
import com.calvalio.lib.downloader.internal.TaskWrapper
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target

public class Download {
    public interface StorageService {
        public fun trimStorage()

        public fun subscribe(subscriber: (StorageEvent) -> Unit)

        public enum class StorageEvent {
            FREE
        }
    }

    public interface NetworkMonitor {
        public companion object {
            public const val NET_WIFI              = 1

            public const val NET_MOBILE            = 2

            /**
             * Evaluates to 1 or 2 = 3, the union of the wifi and mobile bits.
             */
            public const val NET_NO_CONNECTIVITY   = NET_WIFI or NET_MOBILE

            /**
             * Fallback that reports a connected mobile network with no NetworkInfo and ignores
             * listener registration.
             */
            public val default: NetworkMonitor = object : NetworkMonitor {
                override val network: Int
                    get() = NET_MOBILE
                override val networkInfo: NetworkInfo?
                    get() = null
                override val isConnected: Boolean
                    get() = true
                override val isMobileActive: Boolean
                    get() = true
                override val isWifiActive: Boolean
                    get() = false

                override fun register(listener: (Int) -> Unit) = Unit

                override fun unregister(listener: (Int) -> Unit) = Unit
            }
        }

        public val network: Int

        public val networkInfo: NetworkInfo?

        public val isConnected: Boolean

        public val isMobileActive: Boolean

        public val isWifiActive: Boolean

        public fun isNetworkAllowed(allowedNetworkFlags: Int): Boolean =
            if (isConnected.not()) {
                false
            } else {
                // Compares numerically rather than by bit test: with network NET_MOBILE (2), flags
                // 1 reject it while flags 2 or 3 allow it.
                network <= allowedNetworkFlags
            }

        public fun register(listener: (Int) -> Unit)

        public fun unregister(listener: (Int) -> Unit)
    }

    /**
     * SOURCE retention drops the marker at compile time, so reflection cannot read it.
     */
    @Retention(AnnotationRetention.SOURCE)
    @MustBeDocumented
    @Target(AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
    public annotation class Recommendation
}

/**
 * Rebuilds the task's request with a new url.
 */
public fun Task.withNewUrl(url: String): Task {
    // Unwrap first so the cast to TaskInternal reaches the real task; both casts throw if the task
    // or its request is another implementation.
    val task: Task = if (this is TaskWrapper) wrapped as Task else this
    val request = (task as TaskInternal).request as DownloadRequestInternal
    return request.url(url).build()
}
