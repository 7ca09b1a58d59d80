/*
 * Tracks the app's activities so registered listeners learn when the app as a whole enters the
 * foreground or background, and which activity was resumed last. createInstance must run first
 * with a live activity: the constructor takes its Application, registers this object for activity
 * callbacks and seeds the current-activity reference, and getInstance returns null until then.
 * onActivityStarted and onActivityStopped keep a count of started activities. Going from zero to
 * one fires onHostEnterForeground, and dropping to zero fires onHostEnterBackground. Each step
 * first asks PatchProxy, and when the result is supported the method returns without running its
 * body.
 */
package com.base.flotingplot.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SceneLifecycle implements Application.ActivityLifecycleCallbacks {

    public static ChangeQuickRedirect changeQuickRedirect;

    private Application application;

    /**
     * Weak so a finished activity can still be collected. It is replaced on every resume and never
     * cleared on stop or destroy, so it may refer to a stopped activity.
     */
    public WeakReference<Activity> currActRef;

    /**
     * Listeners must not add or remove themselves while being notified, because the notification
     * loops iterate this list directly.
     */
    private List<SceneLifecycleCallback> lifecycleCallbacks = new ArrayList<>();

    /**
     * Counts activities started but not yet stopped. For example, A starts (1), B starts (2), A
     * stops (1), then B stops (0), and only that last stop reports background.
     */
    private int actCnt;

    public void addLifecycleCallbacks(SceneLifecycleCallback callback) {
        if (PatchProxy.proxy(new Object[]{callback}, this, "com.base.flotingplot.lifecycle.SceneLifecycle", false,
                10000173, new Class[]{SceneLifecycleCallback.class}, void.class).isSupported) {
            return;
        }
        // A null callback is ignored. Duplicates are not checked, so a listener added twice is
        // notified twice per event.
        if (callback != null) {

            lifecycleCallbacks.add(callback);
        }
    }

    public void removeLifecycleCallbacks(SceneLifecycleCallback callback) {
        if (PatchProxy.proxy(new Object[]{callback}, this, "com.base.flotingplot.lifecycle.SceneLifecycle", false,
                10000174, new Class[]{SceneLifecycleCallback.class}, void.class).isSupported) {
            return;
        }
        if (callback != null) {
            // List.remove drops only the first occurrence of a listener added more than once.
            lifecycleCallbacks.remove(callback);
        }
    }

    private SceneLifecycle(Activity activity) {
        this.application = activity.getApplication();
        currActRef = new WeakReference<>(activity);
        this.application.registerActivityLifecycleCallbacks(this);
    }

    private volatile static SceneLifecycle mInstance;

    public static void createInstance(Activity activity) {
        if (PatchProxy.proxy(new Object[]{activity}, null, "com.base.flotingplot.lifecycle.SceneLifecycle", true,
                10000175, new Class[]{Activity.class}, void.class).isSupported) {
            return;
        }
        // Double-checked locking on the volatile field. Once an instance exists, later calls are
        // ignored, so the first activity's Application is the one kept.
        if (mInstance == null) {
            synchronized (SceneLifecycle.class) {
                if (mInstance == null) {
                    mInstance = new SceneLifecycle(activity);
                }
            }
        }
    }

    public static SceneLifecycle getInstance() {
        return mInstance;
    }

    public Activity getCurrentActivity() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.lifecycle.SceneLifecycle",
                false, 10000176, new Class[0], Activity.class);
        if (result.isSupported) {
            return (Activity) result.result;
        }
        // Returns null once the referenced activity has been garbage collected.
        return currActRef != null ? currActRef.get() : null;
    }

    public Application getApplication() {
        return application;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (PatchProxy.proxy(new Object[]{activity}, this, "com.base.flotingplot.lifecycle.SceneLifecycle", false,
                10000177, new Class[]{Activity.class}, void.class).isSupported) {
            return;
        }
        actCnt++;
        // Only the transition from zero to one counts as entering the foreground. Further starts
        // while others are still started only raise the count.
        if (actCnt == 1) {
            for (SceneLifecycleCallback item : lifecycleCallbacks) {
                item.onHostEnterForeground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (PatchProxy.proxy(new Object[]{activity}, this, "com.base.flotingplot.lifecycle.SceneLifecycle", false,
                10000178, new Class[]{Activity.class}, void.class).isSupported) {
            return;
        }
        // Listeners run before currActRef is replaced, so getCurrentActivity called inside
        // onHostResumed still returns the previously resumed activity.
        for (SceneLifecycleCallback item : lifecycleCallbacks) {
            item.onHostResumed(activity);
        }

        currActRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (PatchProxy.proxy(new Object[]{activity}, this, "com.base.flotingplot.lifecycle.SceneLifecycle", false,
                10000179, new Class[]{Activity.class}, void.class).isSupported) {
            return;
        }
        for (SceneLifecycleCallback item : lifecycleCallbacks) {
            item.onHostStopped(activity);
        }

        // The count is lowered only after onHostStopped has been delivered to every listener.
        actCnt--;
        // The clamp handles a stop with no counted start, such as the activity passed to
        // createInstance, which was likely already started before registration. Its stop takes 0
        // to -1, the count is reset to 0 and background fires, so the next start still reports
        // foreground.
        if (actCnt <= 0) {
            actCnt = 0;
            for (SceneLifecycleCallback item : lifecycleCallbacks) {
                item.onHostEnterBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

}
