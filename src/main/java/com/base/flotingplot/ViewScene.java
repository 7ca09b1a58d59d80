/*
 * Base for a FrameLayout-backed scene that tracks orientation, visibility, stage and
 * activity-lifecycle state, and turns each change into a hook that subclasses can override. init
 * captures the starting configuration and visibility. After that, onConfigurationChanged,
 * setVisibility, setStage and setActivityLifecycle compare against the stored values and fire a
 * hook only on a real change. Layout refreshes go through update, which runs on the main thread
 * and pulls the margins back inside the parent before requesting layout. The do-prefixed wrappers
 * catch any throwable from init, update or dispose and pass its message to StageOn's closeStory.
 */
package com.base.flotingplot;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.base.flotingplot.callback.GuardRunnable;
import com.base.flotingplot.model.SceneObservable;

import java.util.Observable;

public abstract class ViewScene extends FrameLayout implements Scene {
    protected SceneOrientation sceneOrientation;
    /**
     * Raw Configuration orientation value from the last detected change; sceneOrientation is
     * always derived from it.
     */
    private int orientation;
    /**
     * Snapshot used to detect screen size changes when the orientation itself is unchanged.
     */
    private Configuration configuration;
    protected Object arguments;
    /**
     * Last visibility seen, seeded in init, so setVisibility fires onVisibleChanged only when the
     * value differs.
     */
    protected int visibility;
    protected Stage stage;
    protected ActivityLifecycle activityLifecycle;
    protected Context context;
    protected SceneRoot sceneRoot;
    protected boolean isDisposed = false;


    public ViewScene(Context context) {
        super(context);
        this.context = getContext();
    }

    public void attachSceneRoot(SceneRoot sceneRoot) {
        this.sceneRoot = sceneRoot;
    }

    public void detachSceneRoot() {
        sceneRoot = null;
    }

    /**
     * Must run before any configuration change is handled, since onConfigurationChanged
     * dereferences configuration.
     */
    public void init() {
        orientation = context.getResources().getConfiguration().orientation;
        configuration = context.getResources().getConfiguration();
        sceneOrientation = orientation == Configuration.ORIENTATION_LANDSCAPE ? SceneOrientation.LANDSCAPE : SceneOrientation.PORTRAIT;
        visibility = getVisibility();
    }

    /**
     * nofity 重新布局
     */
    public void update() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                tryFixLayoutParams();
                requestLayout();
            }
        };
        // On the main thread the fix and layout happen at once. From any other thread they are
        // posted, so view state is only touched on the UI thread and failures go through the
        // guarded post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * 尝试修复布局参数防止崩溃
     */
    private void tryFixLayoutParams() {
        // Any throwable here, such as one from a null or non-ViewGroup parent, is swallowed so the
        // following requestLayout still runs.
        try {
            // Margins are clamped so the view fits inside its parent. For example, parent width
            // 1080 and view width 200 give a range of 0..880, so a leftMargin of 950 becomes 880.
            // The params object is changed in place, and the requestLayout in update picks it up.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            if (params != null) {
                int leftMargin = clamp(params.leftMargin, 0, ((ViewGroup) getParent()).getWidth() - getWidth());
                int topMargin = clamp(params.topMargin, 0, ((ViewGroup) getParent()).getHeight() - getHeight());

                if (params.leftMargin != leftMargin) {
                    params.leftMargin = leftMargin;
                }
                if (params.topMargin != topMargin) {
                    params.topMargin = topMargin;
                }
            }
        } catch (Throwable ex) {
        }
    }

    public void dispose() {
        isDisposed = true;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        // Identity check keeps onStageChanged from firing when the same stage is set again.
        if (this.stage != stage) {
            this.stage = stage;
            onStageChanged(stage);
        }
    }

    @Override
    public boolean post(Runnable action) {
        // Every posted action, including update and watch callbacks, is wrapped so that an
        // exception inside it is reported instead of propagating out of the message loop.
        return super.post(new GuardRunnable(action));
    }

    /**
     * Bounds are checked min first, so when max is below min the result is min for v below min and
     * max otherwise. A parent smaller than the view therefore yields a negative margin.
     */
    public int clamp(int v, int min, int max) {
        if (v < min) {
            v = min;
        } else if (v > max) {
            v = max;
        }
        return v;
    }

    public void onActivityLifecycleChanged(ActivityLifecycle activityLifecycle) {

    }

    public void setActivityLifecycle(ActivityLifecycle activityLifecycle) {
        // Same identity check as setStage: the hook fires only on an actual lifecycle change.
        if (this.activityLifecycle != activityLifecycle) {
            this.activityLifecycle = activityLifecycle;
            onActivityLifecycleChanged(activityLifecycle);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The view's visibility is always applied; only the hook is gated on a change from the
        // cached value.
        super.setVisibility(visibility);
        if (this.visibility != visibility) {
            this.visibility = visibility;
            onVisibleChanged(visibility);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any dimension change triggers update so the margins are re-clamped against the new size.
        if (w != oldw || h != oldh) {
            update();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // An orientation change fires the hook directly. Otherwise a change in screen width or
        // height in dp fires it with the same orientation. The stored configuration is replaced
        // only in that size branch.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            sceneOrientation = orientation == Configuration.ORIENTATION_LANDSCAPE ? SceneOrientation.LANDSCAPE : SceneOrientation.PORTRAIT;
            onOrientationChanged(sceneOrientation);
        } else if (configuration.screenWidthDp != newConfig.screenWidthDp || configuration.screenHeightDp != newConfig.screenHeightDp) {
            configuration = newConfig;
            sceneOrientation = orientation == Configuration.ORIENTATION_LANDSCAPE ? SceneOrientation.LANDSCAPE : SceneOrientation.PORTRAIT;
            onOrientationChanged(sceneOrientation);
        }
    }

    public void onOrientationChanged(SceneOrientation orientation) {

    }

    public void onVisibleChanged(int visibility) {

    }

    public void onStageChanged(Stage stage) {

    }

    public void watch(Class<? extends ViewScene> cls, Object data) {

    }

    /**
     * Any throwable from init becomes a closeStory call carrying its message, so a failing
     * subclass cannot crash the caller.
     */
    public void doInit() {
        try {
            init();
        } catch (Throwable ex) {
            StageOn.getInstance().closeStory("view scene init error " + ex.getMessage());
        }
    }

    @Override
    public void doUpdate() {
        try {
            update();
        } catch (Throwable ex) {
            StageOn.getInstance().closeStory("view scene update error " + ex.getMessage());
        }
    }

    @Override
    public void doDispose() {
        try {
            dispose();
        } catch (Throwable ex) {
            StageOn.getInstance().closeStory("view scene dispose error " + ex.getMessage());
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only ViewSceneModel notifications are handled. watch runs later on the UI thread through
        // the guarded post and receives the model's cls and data.
        if (arg instanceof SceneObservable.ViewSceneModel) {
            post(new Runnable() {
                @Override
                public void run() {
                    watch(((SceneObservable.ViewSceneModel) arg).cls, ((SceneObservable.ViewSceneModel) arg).data);
                }
            });
        }
    }

    public enum SceneOrientation {
        LANDSCAPE, // 横屏
        PORTRAIT   // 竖屏
    }

    public enum Stage {
        ONSTAGE,  //正在使用中
        OFFSTAGE  //不在使用中
    }

    public enum ActivityLifecycle {
        RESUMED,
        STOP,
        BACKGROUND
    }
}
