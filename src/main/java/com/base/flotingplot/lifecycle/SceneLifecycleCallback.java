/*
 * Listener contract for SceneLifecycle: app-wide foreground and background changes, plus
 * per-activity resume and stop events.
 */
package com.base.flotingplot.lifecycle;

import android.app.Activity;

public interface SceneLifecycleCallback {

    void onHostEnterBackground();

    void onHostEnterForeground();

    void onHostResumed(Activity activity);

    void onHostStopped(Activity activity);

}
