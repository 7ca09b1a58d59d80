/*
 * Publishes scene data items to java.util.Observer instances on the main thread, and buffers items
 * published while no observer is registered. setData wraps a scene class and payload in a
 * ViewSceneModel on the main thread. It then notifies at once if isAddObserver is set, or appends
 * the item to the queue. addObserver sets the flag and flushes the queue in publish order.
 * deleteObserver clears the flag when the last observer leaves, so later items are queued again.
 */
package com.base.flotingplot.model;

import android.os.Looper;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.ViewScene;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.utils.SafetyHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SceneObservable extends Observable {

    public static ChangeQuickRedirect changeQuickRedirect;

    private final SafetyHandler handler = new SafetyHandler(
            Looper.getMainLooper());

    /**
     * True while at least one observer is registered; read by each setData runnable to choose
     * between notifying and queueing.
     */
    private final AtomicBoolean isAddObserver = new AtomicBoolean(false);

    public static class ViewSceneModel {
        public Class<? extends ViewScene> cls;
        public Object data;
    }

    /**
     * Items held in arrival order until an observer is added.
     */
    private final List<ViewSceneModel> queue = new CopyOnWriteArrayList<>();

    @Override
    public synchronized void addObserver(Observer observer) {
        if (PatchProxy.proxy(new Object[]{observer}, this, "com.base.flotingplot.model.SceneObservable", false,
                10000185, new Class[]{Observer.class}, void.class).isSupported) {
            return;
        }
        super.addObserver(observer);

        isAddObserver.set(true);

        // 投递在无观察者期间缓存的数据
        post(new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void run() {
                if (PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.model.SceneObservable$1", false,
                        10000192, new Class[0], void.class).isSupported) {
                    return;
                }
                // Notifies from a snapshot and then clears the queue, so every item buffered
                // before the flush is delivered exactly once.
                List<ViewSceneModel> notifyQueue = new ArrayList<>(queue);
                if (!notifyQueue.isEmpty()) {
                    for (ViewSceneModel item : notifyQueue) {
                        // java.util.Observable clears its changed flag after each notifyObservers,
                        // so setChanged is needed before every item or only the first would reach
                        // the observers.
                        setChanged();
                        notifyObservers(item);
                    }

                    queue.clear();
                }
            }
        });
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        if (PatchProxy.proxy(new Object[]{observer}, this, "com.base.flotingplot.model.SceneObservable", false,
                10000186, new Class[]{Observer.class}, void.class).isSupported) {
            return;
        }
        super.deleteObserver(observer);
        if (countObservers() == 0) {
            isAddObserver.set(false);
        }
    }

    /**
     * cls may be null, as the single-argument overload passes, so observers must accept a
     * ViewSceneModel with no class.
     */
    public void setData(final Class<? extends ViewScene> cls, final Object data) {
        if (PatchProxy.proxy(new Object[]{cls, data}, this, "com.base.flotingplot.model.SceneObservable", false,
                10000187, new Class[]{Class.class, Object.class}, void.class).isSupported) {
            return;
        }
        post(new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void run() {
                if (PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.model.SceneObservable$2", false,
                        10000193, new Class[0], void.class).isSupported) {
                    return;
                }
                ViewSceneModel item = new ViewSceneModel();
                item.data = data;
                item.cls = cls;
                if (isAddObserver.get()) {
                    setChanged();
                    notifyObservers(item);
                }else{
                    queue.add(item);
                }
            }
        });
    }

    private void post(Runnable runnable) {
        if (PatchProxy.proxy(new Object[]{runnable}, this, "com.base.flotingplot.model.SceneObservable", false,
                10000188, new Class[]{Runnable.class}, void.class).isSupported) {
            return;
        }
        if (runnable == null) {
            return;
        }

        // On the main thread the runnable runs synchronously, so observers have been notified
        // before setData returns. From other threads delivery happens later through the handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public void setData(final Object data) {
        if (PatchProxy.proxy(new Object[]{data}, this, "com.base.flotingplot.model.SceneObservable", false, 10000189,
                new Class[]{Object.class}, void.class).isSupported) {
            return;
        }
        setData(null, data);
    }

}
