/*
 * Describes a dispatcher-owning task with an integer state and a thread-safe listener set;
 * appendListeners logs the owner and adds listeners, skipping ones already present.
 */
package com.calvalio.lib.downloader.internal.core

import com.calvalio.lib.downloader.internal.Logger
import com.calvalio.lib.downloader.listener.DownloadListener
import java.util.concurrent.CopyOnWriteArraySet

internal interface StatefulTask: DispatcherOwner {

  val state: Int

  val listeners: CopyOnWriteArraySet<DownloadListener>

  fun appendListeners(listeners: Collection<DownloadListener>) {
    Logger.get().info("Stateful", "appendListeners owner:$this")
    this.listeners.addAll(listeners)
  }
}
