/*
 * Drives a floating story overlay for a host app. checkUserOpen records the host activity and
 * positions, then requests a status config asynchronously with this object as the callback.
 * onSuccess reads three switches, builds a scene root on the target activity and subscribes it to
 * a shared observable; every later model change reaches the screen through that observable.
 * onFailure and closeStory dispose the root and reset the models. One Status field orders the
 * lifecycle, and the show, hide, close and refresh entry points go through post so that the work
 * runs on the main thread.
 */
package com.base.flotingplot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.callback.IStage;
import com.base.flotingplot.http.NetworkCallback;
import com.base.flotingplot.http.NetworkResponse;
import com.base.flotingplot.http.NetworkUtils;
import com.base.flotingplot.lifecycle.SceneLifecycle;
import com.base.flotingplot.model.GSAutoEstStatusModel;
import com.base.flotingplot.model.SceneObservable;
import com.base.flotingplot.model.StageSwitchModel;
import com.base.flotingplot.model.StoryModel;
import com.base.flotingplot.model.StoryPositionModel;
import com.base.flotingplot.report.Report;
import com.base.flotingplot.utils.MapBuilder;
import com.base.flotingplot.utils.RunCatching;
import com.base.flotingplot.utils.SafetyHandler;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Process-wide singleton that is both the public stage API and the network callback for its own
 * status request, so the init flow and its result handling share these fields.
 */
public class StageOn implements IStage, NetworkCallback {
    
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile StageOn mInstance;
    private String accessKey;

    /**
     * Read by ordinal comparisons in isInited and isOpenFloating, so the declaration order of
     * Status decides what those checks accept.
     */
    public volatile Status status = Status.NONE;
    public GSAutoEstablishClickListener autoEstablishClickListener;
    /**
     * Weak references keep the singleton from holding the view tree or the activity alive; both
     * are cleared on close.
     */
    public WeakReference<StorySceneRoot> sceneRootWeakReference;
    public WeakReference<Activity> targetActivityWeakReference;

    /**
     * Main-looper handler used by post to move work onto the UI thread.
     */
    private final SafetyHandler mainHandler = new SafetyHandler(Looper.getMainLooper());

    /**
     * Holds the switch values fetched by sync in refreshUserStatus; reset on each init and on
     * close so one session never reuses another's values.
     */
    private final NextTimeWorkUserStatus nextTimeWorkUserStatus = new NextTimeWorkUserStatus();
    public final StoryPositionModel storyPositionModel = new StoryPositionModel();
    public final StoryModel storyModel = new StoryModel(null);
    public final StageSwitchModel stageSwitchModel = new StageSwitchModel(false, false, false);
    public final GSAutoEstStatusModel estStatusModel = new GSAutoEstStatusModel(GSAutoEstablishButtonStatus.GSAutoEstablishButtonStatusResume);
    /**
     * Every model change is published with setData; the scene root is added as an observer in
     * openSceneRootInternal and removed when disposed.
     */
    public SceneObservable observableModel = new SceneObservable();
    /**
     * Base for the init_duration reported in onSuccess and onFailure.
     */
    private long initStartTime; 

    private StageOn() {
    }

    public static StageOn getInstance() {
        if (mInstance == null) {
            // Locks on the interface class, which works because this method is the only place that
            // creates the instance.
            synchronized (IStage.class) {
                if (mInstance == null) {
                    mInstance = new StageOn();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void checkUserOpen(Activity act, String userId, String accessKey, Point floatPos, Point winPos) {
        if (act == null) {
            return;
        }
        try {
            if (TextUtils.isEmpty(accessKey)) {
                return;
            }
            // On the main thread post runs the close inline, so the old root is disposed before
            // the fields below are overwritten.
            if (isInited()) {
                closeStory(Constants.CloseReason.RE_INIT);
            }

            this.app = (Application) act.getApplicationContext();
            this.status = Status.INIT_START;
            this.accessKey = accessKey;
            this.initStartTime = System.currentTimeMillis();
            this.targetActivityWeakReference = new WeakReference<>(act);

            // Both points are stored and published so observers can place the float and the
            // window.
            final StoryPositionModel storyWinPos = storyPositionModel.update(floatPos, winPos);
            observableModel.setData(storyWinPos);

            nextTimeWorkUserStatus.reset();
            // SceneLifecycle tracks the current activity, which getTargetActivity uses as a
            // fallback once this one is gone.
            SceneLifecycle.createInstance(act);

            Report.getInstance().initialized();
            Report.getInstance().addCommonParameter("user_id", userId);

            Report.getInstance().addReportItem(MapBuilder.create()
                    .put("event_id", "translate.sdk.start")
                    .put("float_x", floatPos.x)
                    .put("float_y", floatPos.y)
                    .put("window_x", winPos.x)
                    .put("window_y", winPos.y)
                    .build());

            // The reply arrives in onSuccess or onFailure on this same instance.
            NetworkUtils.getAsync(Constants.getStatusUrl(),
                    MapBuilder.create().put("access_key", accessKey)
                            .build(), this);
        } catch (Throwable e) {
            // Setup errors are only reported, leaving status at INIT_START with no request in
            // flight.
            Report.getInstance().addReportItem(MapBuilder.create()
                    .put("event_id", "translate.sdk.error")
                    .put("error_code", -1)
                    .put("error_message", e.getMessage() != null ? e.getMessage() : "Unknown error")
                    .build());
        }
    }

    @Override
    public void onSuccess(NetworkResponse response) {
        try {
            String body = response.getResponseBody();
            JSONObject jsonObject = new JSONObject(body);
            JSONObject dataObj = jsonObject.optJSONObject("data");
            // A reply without a data object returns quietly: no root is opened and status stays
            // INIT_START.
            if (dataObj == null) {
                return;
            }
            // A missing key counts as false.
            boolean floatAutoEdu = dataObj.optBoolean("is_auto_edu_enabled", false);
            boolean floatPopup = dataObj.optBoolean("is_popup_enabled", false);
            boolean floatAssistant = dataObj.optBoolean("is_assistant_enabled", false);

            Report.getInstance().addReportItem(MapBuilder.create()
                    .put("event_id", "translate.sdk.success")
                    .put("main_switch", floatPopup)
                    .put("auto_switch", floatAssistant)
                    .put("config_loaded", true)
                    .put("init_duration", System.currentTimeMillis() - initStartTime)
                    .build());

            // This value lasts only until openSceneRootInternal sets OPEN_FLOATING, so the root is
            // built whatever the popup switch says; what it shows is then driven by the switch
            // model published below.
            status = floatPopup ? Status.INIT_ON : Status.INIT_OFF;

            openSceneRootInternal();
            // Published after the root has subscribed, so the new root receives the switches.
            final StageSwitchModel model = stageSwitchModel.update(floatAutoEdu, floatPopup, floatAssistant);
            observableModel.setData(model);
        } catch (Exception e) {//解析错误直接当做失败处理
            // A parse failure becomes a failure response with code -1 and goes through onFailure,
            // so bad JSON also closes the overlay.
            final NetworkResponse netWorkResponse = new NetworkResponse(response.getNetworkConfig());
            netWorkResponse.setStatusCode(-1);
            netWorkResponse.setException(e);
            netWorkResponse.setSuccess(false);
            onFailure(netWorkResponse);
        }
    }

    @Override
    public void onFailure(NetworkResponse response) {
        // error_code carries the HTTP status, or -1 when the failure came from parsing in
        // onSuccess.
        Report.getInstance().addReportItem(MapBuilder.create()
                .put("event_id", "translate.sdk.error")
                .put("error_code", response.getStatusCode())
                .put("error_message", response.getException() != null ? response.getException().getMessage() : "Unknown error")
                .put("init_duration", System.currentTimeMillis() - initStartTime)
                .build());

        //网络请求失败 直接关闭悬浮层
        closeStory(Constants.CloseReason.NETWORK_FAILED);
    }

    @Override
    public void setPosition(Point point) {
        try {
            // Calls before init are ignored; since CLOSE_WINDOW ranks above INIT_START, calls
            // after close still pass this check.
            if (!isInited()) {
                return;
            }
            Report.getInstance().addReportItem(MapBuilder.create()
                    .put("event_id", "translate.sdk.updatePosition")
                    .put("x", point.x)
                    .put("y", point.y)
                    .build());
            // Only the floating point changes; the window position from init is kept.
            StoryPositionModel positionModel = storyPositionModel.updateFloatingPosition(point);
            observableModel.setData(positionModel);
        } catch (Throwable t) {
            //ignore
        }
    }

    public Activity getTargetActivity() {
        // Prefers the activity given to checkUserOpen while it is neither finishing nor destroyed,
        // otherwise the activity tracked by SceneLifecycle, otherwise null; the lookup runs inside
        // RunCatching.
        return RunCatching.runCatching(new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                return findActivity();
            }

            public Activity findActivity() {
                if (targetActivityWeakReference != null && targetActivityWeakReference.get() != null) {
                    Activity activity = targetActivityWeakReference.get();
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        return activity;
                    }
                }
                // The fallback activity is not checked for finishing or destroyed.
                if (SceneLifecycle.getInstance().currActRef != null &&
                        SceneLifecycle.getInstance().currActRef.get() != null) {
                    return SceneLifecycle.getInstance().currActRef.get();
                }
                return null;
            }
        });
    }

    @Override
    public boolean isInited() {
        // True for INIT_START and every later status, including FAKE_CLOSE and CLOSE_WINDOW.
        return status.ordinal() >= Status.INIT_START.ordinal();
    }

    @Override
    public boolean isOpenFloating() {
        // True for OPEN_FLOATING, ENTER_WINDOW, HIDE_WINDOW, FAKE_CLOSE and CLOSE_WINDOW.
        return status.ordinal() >= Status.OPEN_FLOATING.ordinal();
    }

    @Override
    public boolean isEnterWindow() {
        return status == Status.ENTER_WINDOW;
    }

    @Override
    public boolean isHiddenWindow() {
        return status == Status.HIDE_WINDOW;
    }

    @Override
    public boolean isClose() {
        return status == Status.CLOSE_WINDOW;
    }


    @Override
    public void showStory(final String storyId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isInited()) {
                    return;
                }
                if (isClose()) {
                    return;
                }
                // A true result means refreshUserStatus has already switched to the auto menu or
                // fake-closed, so the story must not open.
                if (refreshUserStatus()) {
                    return;
                }
                // Status is set before the story id goes out, so observers that react see
                // ENTER_WINDOW.
                status = Status.ENTER_WINDOW;
                final StoryModel story = storyModel.updateStoryId(storyId);
                observableModel.setData(story);

                Report.getInstance().addReportItem(MapBuilder.create()
                        .put("event_id", "translate.window.show")
                        .put("story_id", storyId)
                        .build());
            }
        });

    }

    /**
     * Runs a synchronous sync with the access key, then decides whether the story may show. Fresh
     * values are used only when all three are non-null. For example, autoEdu true shows the auto
     * menu, hides the story, sets FAKE_CLOSE and returns true; autoEdu false with popup false
     * fake-closes and returns true. When the fresh values lead to neither branch, control falls
     * through to the checks on stageSwitchModel, which was just updated from them. When the
     * request gives no values, the last stored switches decide.
     */
    private boolean refreshUserStatus() {
        //先同步接口, 保存 UserStatus
        nextTimeWorkUserStatus.sync(accessKey);
        // 如果接口请求是正常的,按照接口请求到的状态更新UI
        if (nextTimeWorkUserStatus.getPreviousAssistantEnabled() != null
                && nextTimeWorkUserStatus.getPreviousPopupEnabled() != null
                && nextTimeWorkUserStatus.getPreviousAutoEduEnabled() != null) {
            observableModel.setData(stageSwitchModel.update(
                    nextTimeWorkUserStatus.getPreviousAutoEduEnabled(),
                    nextTimeWorkUserStatus.getPreviousPopupEnabled(),
                    nextTimeWorkUserStatus.getPreviousAssistantEnabled()));
            if (nextTimeWorkUserStatus.getPreviousAutoEduEnabled()) {//只打开自动建群
                showAutoMenuAndHideStory();
                return true;
            } else if (!nextTimeWorkUserStatus.getPreviousPopupEnabled()) {//只展示气泡, 也不显示菜单
                fakeCloseStory();
                return true;
            }
        }
        // 如果接口请求失败,按照最后一次状态更新
        if (stageSwitchModel.autoEduSwitch) {//只打开自动建群
            showAutoMenuAndHideStory();
            return true;
        } else if (!stageSwitchModel.isOpenFloating) {//只展示气泡, 也不显示菜单
            fakeCloseStory();
            return true;
        }
        return false;
    }


    @Override
    public void hideStory() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isInited()) {
                    return;
                }
                if (isClose()) {
                    return;
                }
                // Reported before hideStoryInternal resets the model, so the report carries the id
                // being hidden.
                Report.getInstance().addReportItem(MapBuilder.create()
                        .put("event_id", "translate.window.hide")
                        .put("story_id", storyModel.storyId)
                        .build());
                hideStoryInternal();
            }
        });

    }

    @Override
    public void closeStory(final String closeReason) {
        post(new Runnable() {
            @Override
            public void run() {
                // Runs whatever the status is, so repeated calls each report and reset again.
                Report.getInstance().addReportItem(MapBuilder.create()
                        .put("event_id", "translate.sdk.close")
                        .put("reason", closeReason)
                        .build());
                closePanelInternal();
            }
        });
    }




    @Override
    public Map<String, Boolean> isAutoSwitch() {
        // On the main thread the refresh runs inline and the map below reflects it; from any other
        // thread the map holds the values from before the refresh.
        post(new Runnable() {
            @Override
            public void run() {
                refreshUserStatus();
            }
        });
        return stageSwitchModel.toMap();
    }

    @Override
    public void refreshAutoEstablishFloatingStatus(GSAutoEstablishButtonStatus status) {
        // The new status is stored only while a root exists; otherwise the call has no effect and
        // the getter keeps returning the old value.
        final SceneRoot sceneRoot = mayFindSceneRoot();
        if (sceneRoot != null) {
            estStatusModel.update(status);
            observableModel.setData(estStatusModel);
        }
    }


    @Override
    public GSAutoEstablishButtonStatus getAutoEstablishFloatingStatus() {
        return estStatusModel.getStatus();
    }


    /**
     * quick redirect
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Set in checkUserOpen from the activity's application context.
     */
    public Application app;

    @Override
    public void setGSAutoEstablishClickListener(GSAutoEstablishClickListener l) {
        this.autoEstablishClickListener = l;
    }


    private void hideStoryInternal() {
        if (!isInited()) {
            return;
        }
        if (isClose()) {
            return;
        }
        // Status becomes HIDE_WINDOW even when no root exists or floating is off; the view only
        // changes when both hold.
        status = Status.HIDE_WINDOW;
        final SceneRoot sceneRoot = mayFindSceneRoot();
        if (sceneRoot != null && stageSwitchModel.isOpenFloating) {
            // Clears the story id, swaps the list for the menu, and leaves the root attached.
            observableModel.setData(storyModel.reset());
            sceneRoot.hide(StoryListScene.class);
            sceneRoot.show(MenuScene.class);
        }
    }


    private StorySceneRoot mayFindSceneRoot() {
        // Returns null when no root was created, after close, or once the root has been garbage
        // collected.
        if (sceneRootWeakReference != null && sceneRootWeakReference.get() != null) {
            return sceneRootWeakReference.get();
        }
        return null;
    }

    private void openSceneRootInternal() {
        // Resolved outside the try; getTargetActivity catches its own errors through RunCatching.
        final Activity currActivity = getTargetActivity();
        try {
            StorySceneRoot sceneRoot = mayFindSceneRoot();
            status = Status.OPEN_FLOATING;
            // A root from an earlier open is disposed at once; the status, key and activity of
            // this open stay.
            if (sceneRoot != null) {
                Report.getInstance().addReportItem(MapBuilder.create()
                        .put("event_id", "translate.sdk.close")
                        .put("reason", "reInit SceneRoot already exists, re-initializing.")
                        .build());
                sceneRoot.doDispose();
                observableModel.deleteObserver(sceneRoot);
                sceneRootWeakReference = null;
            }
            // Looked up again because the reference was cleared above, and a fresh root is then
            // built for the current activity.
            sceneRoot = mayFindSceneRoot();
            if (sceneRoot == null) {
                sceneRoot = createStageScene(currActivity);
            }
            // The root covers the whole activity content area.
            sceneRoot.showOnActivity(currActivity, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Subscribed after being shown, so the switch model that onSuccess publishes next
            // reaches it.
            observableModel.addObserver(sceneRoot);
        } catch (Throwable e) {
            // The exception message is appended to the reason string.
            closeStory(Constants.CloseReason.OPEN_FAILED + e.getMessage());
        }
    }

    public StorySceneRoot createStageScene(Context context) {
        final StorySceneRoot storySceneRoot = new StorySceneRoot(context);
        // Only a weak reference is kept here, which mayFindSceneRoot reads.
        sceneRootWeakReference = new WeakReference<>(storySceneRoot);
        return storySceneRoot;
    }

    /**
     * Clears the story id and publishes it, but only after init.
     */
    void resetStoryId() {
        if (!isInited()) {
            return;
        }
        observableModel.setData(storyModel.reset());
    }


    /**
     * Shows the auto-establish scene, then fake-closes so the menu and the story list are hidden.
     */
    private void showAutoMenuAndHideStory() {
        try {
            if (!isInited()) {
                return;
            }
            if (isClose()) {
                return;
            }
            final SceneRoot sceneRoot = mayFindSceneRoot();
            if (sceneRoot != null) {
                sceneRoot.show(AutoEstScene.class);
            }
            fakeCloseStory();
        } catch (Throwable t) {
            //ignore
        }
    }

    /**
     * Hides the menu and list but keeps the root attached and subscribed, so a later refresh can
     * bring it back.
     */
    private void fakeCloseStory() {
        try {
            if (!isInited()) {
                return;
            }
            if (isClose()) {
                return;
            }
            final SceneRoot sceneRoot = mayFindSceneRoot();
            if (sceneRoot != null) {
                sceneRoot.hide(MenuScene.class);
                sceneRoot.hide(StoryListScene.class);
            }
        } catch (Throwable e) {//ignore
        }
        // Set after the try so a failing hide still ends in FAKE_CLOSE; the early returns inside
        // the try skip it.
        status = Status.FAKE_CLOSE;
    }


    /**
     * Disposes and unsubscribes the root, then resets every model and the access key; the activity
     * reference is cleared only when a root existed.
     */
    private void closePanelInternal() {
        try {
            final SceneRoot sceneRoot = mayFindSceneRoot();
            if (sceneRoot != null) {
                sceneRoot.doDispose();
                observableModel.deleteObserver(sceneRoot);
                sceneRootWeakReference = null;
                targetActivityWeakReference = null;
            }
            stageSwitchModel.reset();
            storyModel.reset();
            nextTimeWorkUserStatus.reset();
            estStatusModel.reset();
            accessKey = null;
        } catch (Throwable e) {
            //ignore
        }
        // Set outside the try, so closing always ends in CLOSE_WINDOW even if a reset throws.
        status = Status.CLOSE_WINDOW;
    }

    /**
     * Runs inline when already on the main looper, so callers there see the effect before post
     * returns; otherwise the runnable is queued.
     */
    public void post(Runnable r) {
        if (r == null) return;
        if (Looper.myLooper() == mainHandler.getLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public StoryModel getStoryModel() {
        return storyModel;
    }

    public StageSwitchModel getStageSwitch() {
        return stageSwitchModel;
    }

    /**
     * Declaration order is significant: isInited and isOpenFloating compare ordinals, so every
     * value from INIT_START on counts as inited.
     */
    public enum Status {
        NONE, INIT_START, INIT_OFF, INIT_ON, OPEN_FLOATING, ENTER_WINDOW, HIDE_WINDOW, FAKE_CLOSE, CLOSE_WINDOW
    }
}
