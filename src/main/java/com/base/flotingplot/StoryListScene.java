/*
 * Shows the options of the current story in a draggable floating panel and switches between this
 * panel and the menu scene. A StoryModel arriving through watch starts an async detail request
 * keyed by story_id. onSuccess then fills optionsList, which StoryListAdapter renders, while
 * onFailure clears it, reports the error and falls back to the menu. Both callbacks drop replies
 * whose story_id no longer matches currentStory, so only the newest story reaches the screen. The
 * scale icon toggles between a small and a big height at a fixed width, and updateLocation keeps
 * the panel inside the decor view when its size or position changes.
 */
package com.base.flotingplot;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;
import com.base.flotingplot.http.NetworkCallback;
import com.base.flotingplot.http.NetworkResponse;
import com.base.flotingplot.http.NetworkUtils;
import com.base.flotingplot.model.StageSwitchModel;
import com.base.flotingplot.model.StoryModel;
import com.base.flotingplot.model.StoryPositionModel;
import com.base.flotingplot.report.Report;
import com.base.flotingplot.utils.CustomClickListener;
import com.base.flotingplot.utils.MapBuilder;
import com.base.flotingplot.utils.ResourceUtil;
import com.base.flotingplot.utils.Utils;
import com.base.flotingplot.view.DragableViewScene;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryListScene
        extends DragableViewScene
        implements NetworkCallback, View.OnClickListener {

    /**
     * Panel width and the two heights, all passed through Utils.dp2px before use; both modes share
     * the same width.
     */
    private static final int WIDTH = 300;
    private static final int SMALL_HEIGHT = 132;
    private static final int BIG_HEIGHT = 400;
    public static ChangeQuickRedirect changeQuickRedirect;

    private View rootView; // 当前 Scene 的布局
    private final ListView umavListView;
    private final ImageView umavScale; // 设置大小的点击图标

    /** 当前是否为大图，默认小图 */
    private boolean isBigMode = false;

    /**
     * Null when no story is shown; each network reply is compared against its storyId.
     */
    private StoryModel currentStory; // 当前正在展示的剧情

    /**
     * The same list instance is handed to the adapter in the constructor, and every change to it
     * here is followed by adapter.notifyDataSetChanged.
     */
    private final List<JSONObject> optionsList = new ArrayList<>();
    private final StoryListAdapter adapter;

    private ImageView umav_close;

    public StoryListScene(Context context) {
        super(context);
        // With attachToRoot true, inflate returns the given parent, so rootView is this scene
        // itself.
        rootView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "umav_list_layout"), this, true);
        umavListView = rootView.findViewById(ResourceUtil.getId(context, "umav_list_view"));
        umavScale = rootView.findViewById(ResourceUtil.getId(context, "umav_list_scale"));
        umav_close = rootView.findViewById(ResourceUtil.getId(context, "umav_close"));
        umav_close.setOnClickListener(new CustomClickListener(this));
        umavScale.setOnClickListener(new CustomClickListener(this));
        // Each row uses the umav_item_story layout and is filled from one JSONObject of
        // optionsList.
        adapter = new StoryListAdapter(context, optionsList, ResourceUtil.getLayoutId(context, "umav_item_story"));
        umavListView.setAdapter(adapter);
        // setOnClickListener marks the view clickable even when the listener is null, so the panel
        // becomes clickable without any click action.
        rootView.setOnClickListener(null);
    }

    @Override
    public void init() {
        if (PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.StoryListScene", false, 10000108, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        super.init();
    }

    @Override
    public void watch(Class<? extends ViewScene> sceneClass, Object data) {
        if (PatchProxy.proxy(new Object[]{sceneClass, data}, this, "com.base.flotingplot.StoryListScene", false, 10000109, new Class[]{Class.class, Object.class}, Void.TYPE)
                .isSupported) {
            return;
        }
        // isDisposed is checked after the parent's watch so that a disposed scene neither loads a
        // story nor moves.
        super.watch(sceneClass, data);
        if (isDisposed) {
            return;
        }
        if (data instanceof StoryModel) {
            updateShow((StoryModel) data);
        } else if (data instanceof StoryPositionModel) {
            StoryPositionModel storyPositionModel = (StoryPositionModel) data;
            // A position model moves the panel to the window coordinates; a negative x recenters
            // it, and y is pulled up so the panel fits.
            updateLocation(storyPositionModel.windowPosition.x, storyPositionModel.windowPosition.y);
            update();
        }
    }

    /**
     * 清空选项列表，隐藏当前 Scene 并显示菜单
     */
    private void showEmptyLoading() {
        if (PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.StoryListScene", false, 10000110, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        // Called for a missing story, a story switch and a failed request. The list is emptied so
        // stale options are gone before the next reply arrives.
        optionsList.clear();
        adapter.notifyDataSetChanged();
        sceneRoot.hide(this);
        sceneRoot.show(MenuScene.class);
    }

    private void updateShow(StoryModel data) {
        if (PatchProxy.proxy(new Object[]{data}, this, "com.base.flotingplot.StoryListScene", false, 10000111, new Class[]{StoryModel.class}, Void.TYPE).isSupported) {
            return;
        }
        // A null model, or one without a storyId, clears the panel and forgets the current story,
        // so any later reply fails checkCurrentStoryId and is dropped.
        if (data == null || TextUtils.isEmpty(data.storyId)) {
            showEmptyLoading();
            currentStory = null;
            return;
        }

        if (currentStory != null && !currentStory.storyId.equals(data.storyId)) {
            // 显示状态不为空，且 storyId 有变化则重新回到加载状态，否则保持
            showEmptyLoading();
        }

        // If story A is shown and A arrives again, the options stay on screen while a new request
        // runs and its reply replaces them. If B arrives instead, the list was cleared just above.
        currentStory = StoryModel.clone(data);
        if (!TextUtils.isEmpty(currentStory.storyId)) {
            // The story_id parameter set here is read back from the request config in onFailure.
            NetworkUtils.getAsync(Constants.getDetailsUrl(), MapBuilder.create().put("story_id", currentStory.storyId).build(), this);
        }
    }

    @Override
    public boolean enableDrag(MotionEvent event) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{event}, this, "com.base.flotingplot.StoryListScene", false, 10000112, new Class[]{MotionEvent.class}, Boolean.TYPE);
        if (patchProxyResult.isSupported) {
            return (Boolean) patchProxyResult.result;
        }

        // 只有标题栏可以拖动
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() >= Utils.dp2px(context, 30)) {
            // A press that starts dp2px(30) or more below the panel top never starts a drag.
            // Presses above that, and every other action, are left to the parent. If dp2px gives
            // 90, a down at y = 40 goes to super and one at y = 120 returns false.
            return false;
        }
        return super.enableDrag(event);
    }


    @Override
    public void onVisibleChanged(int visibility) {
        if (PatchProxy.proxy(new Object[]{visibility}, this, "com.base.flotingplot.StoryListScene", false, 10000113, new Class[]{Integer.TYPE}, Void.TYPE).isSupported) {
            return;
        }
        super.onVisibleChanged(visibility);

    }

    /**
     * 判断从网络返回的 storyId 和当前保存的 storyId 是否相同，相同时才更新
     */
    private boolean checkCurrentStoryId(String storyId) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{storyId}, this, "com.base.flotingplot.StoryListScene", false, 10000114, new Class[]{String.class}, Boolean.TYPE);
        if (patchProxyResult.isSupported) {
            return (Boolean) patchProxyResult.result;
        }
        // A stale reply is rejected: if story A was requested but B is now current, A's reply gets
        // false here. A null currentStory or a null storyId also gives false.
        return currentStory != null
                && currentStory.storyId != null
                && currentStory.storyId.equals(storyId);
    }

    @Override
    public void onSuccess(NetworkResponse response) {
        JSONArray jsonArray;
        JSONObject dataObject;

        // Unsuccessful responses and replies reaching a disposed scene return here without calling
        // onFailure.
        if (PatchProxy.proxy(new Object[]{response}, this, "com.base.flotingplot.StoryListScene", false, 10000115, new Class[]{NetworkResponse.class}, Void.TYPE).isSupported || isDisposed || !response.isSuccessful()) {
            return;
        }
        try {
            String responseBody = response.getResponseBody();
            JSONObject jsonObject = new JSONObject(responseBody);
            // A body without a data object is ignored and leaves the current list unchanged.
            if ((dataObject = jsonObject.optJSONObject("data")) == null) {
                return;
            }
            // 检查返回内容的 storyId 是否一致
            if (!checkCurrentStoryId(dataObject.optString("story_id"))) {
                return;
            }
            // The list is cleared only after the storyId check, so a stale reply never empties the
            // current story's options.
            optionsList.clear();
            if ((jsonArray = dataObject.optJSONArray("option_list")) != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getJSONObject throws for an element that is not an object, and the catch
                    // below turns that into a failure.
                    optionsList.add(jsonArray.getJSONObject(i));
                }
            }
            // New options start scrolled to the top.
            umavListView.scrollTo(0, 0);
            adapter.notifyDataSetChanged();
            // 开启了自动显示
            StageSwitchModel stageSwitch = StageOn.getInstance().getStageSwitch();
            // Without the auto switch, the options are loaded but this panel is hidden and the
            // menu is shown instead.
            if (stageSwitch != null && stageSwitch.automaticSwitch) {
                sceneRoot.show(this);
                sceneRoot.hide(MenuScene.class);
            } else {
                sceneRoot.hide(this);
                sceneRoot.show(MenuScene.class);
            }
        } catch (Exception e) {
            // A parse error becomes a failure response with status -1 that keeps the original
            // network config. onFailure can therefore still read the story_id parameter and pass
            // the storyId check.
            NetworkResponse networkResponse = new NetworkResponse(response.getNetworkConfig());
            networkResponse.setStatusCode(-1);
            networkResponse.setException(e);
            networkResponse.setSuccess(false);
            onFailure(networkResponse);
        }
    }

    @Override
    public void onFailure(NetworkResponse response) {
        if (PatchProxy.proxy(new Object[]{response}, this, "com.base.flotingplot.StoryListScene", false, 10000116, new Class[]{NetworkResponse.class}, Void.TYPE).isSupported || response == null) {
            return;
        }

        // story_id is taken from the request parameters rather than the body, so it is available
        // even when no usable body came back.
        String storyId = response.getNetworkConfig().getParameters().get("story_id");
        // 检查返回内容的 storyId 是否一致
        if (!checkCurrentStoryId(storyId)) {
            return;
        }

        // Only for the current story, StageOn.resetStoryId is called, the panel falls back to the
        // menu and an error event is queued. Its error_code is -1 for parse errors raised in
        // onSuccess.
        StageOn.getInstance().resetStoryId();
        showEmptyLoading();
        // 上报状态
        Report.getInstance().addReportItem(
                MapBuilder.create()
                        .put("event_id", "translate.window.error")
                        .put("error_code", response.getStatusCode())
                        .put("story_id", storyId)
                        .build()
        );
    }

    @Override
    public void onClick(View v) {
        if (PatchProxy.proxy(new Object[]{v}, this, "com.base.flotingplot.StoryListScene", false, 10000117, new Class[]{View.class}, Void.TYPE).isSupported) {
            return;
        }
        // The disposed check covers only the scale button; close still hides the panel and shows
        // the menu.
        if (v.getId() == umavScale.getId()) {
            if (isDisposed) {
                return;
            }
            isBigMode = !isBigMode;
            if (isBigMode) {
                // The icon shows the mode the next tap switches to, so big mode shows
                // umav_scale_small.
                umavScale.setImageResource(ResourceUtil.getDrawableId(context, "umav_scale_small"));
                setLayoutParams(toBig());
            } else {
                umavScale.setImageResource(ResourceUtil.getDrawableId(context, "umav_scale_big"));
                setLayoutParams(toSmall());
            }
        } else if (v.getId() == umav_close.getId()) {
            sceneRoot.hide(this);
            sceneRoot.show(MenuScene.class);
        }
    }

    public static FrameLayout.LayoutParams defaultLp(Context context) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{context}, null, "com.base.flotingplot.StoryListScene", true, 10000118, new Class[]{Context.class}, FrameLayout.LayoutParams.class);
        if (patchProxyResult.isSupported) {
            return (FrameLayout.LayoutParams) patchProxyResult.result;
        }
        // Returns params at the small size, matching isBigMode starting false; StorySceneRoot uses
        // them when pushing this scene.
        return new FrameLayout.LayoutParams(Utils.dp2px(context, WIDTH), Utils.dp2px(context, SMALL_HEIGHT));
    }

    /** 转换为大图状态 */
    private FrameLayout.LayoutParams toBig() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.StoryListScene", false, 10000119, new Class[0], FrameLayout.LayoutParams.class);
        if (patchProxyResult.isSupported) {
            return (FrameLayout.LayoutParams) patchProxyResult.result;
        }
        // Existing params are resized in place. When none are set yet, fresh big params with
        // default margins are returned and no position clamp runs.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        if (lp == null) {
            return new FrameLayout.LayoutParams(Utils.dp2px(context, WIDTH), Utils.dp2px(context, BIG_HEIGHT));
        }
        lp.width = Utils.dp2px(context, WIDTH);
        lp.height = Utils.dp2px(context, BIG_HEIGHT);
        // The height is set before updateLocation because the clamp reads lp.height, and the
        // taller panel may now reach past the bottom.
        updateLocation(lp.leftMargin, lp.topMargin);
        return lp;
    }

    /**
     * 更新坐标位置
     */
    private void updateLocation(int x, int y) {
        if (PatchProxy.proxy(new Object[]{x, y}, this, "com.base.flotingplot.StoryListScene", false, 10000120, new Class[]{Integer.TYPE, Integer.TYPE}, Void.TYPE).isSupported) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        if (lp == null) {
            return;
        }

        // 转换成大图的时候可能出现超出下边框的情况
        int height = lp.height;
        int decorHeight = Utils.getDecorViewHeight(sceneRoot.getTargetActivity());
        if (y + height > decorHeight) {
            // For example, with decor height 1200, height 400 and y 900, 900 + 400 > 1200, so y
            // becomes 800 and the bottom edge meets the decor edge.
            y = decorHeight - height;
        }

        // 没有有效的横坐标时水平居中
        if (x < 0) {
            // For example, a screen width of 1080 and a panel width of 900 px give x = 90, which
            // centers the panel.
            x = (Utils.getScreenWidth(context) - Utils.dp2px(context, WIDTH)) / 2;
        }
        // Only changes the params object; the caller applies it with setLayoutParams or update.
        lp.leftMargin = x;
        lp.topMargin = y;
    }

    /** 转换为小图状态 */
    private FrameLayout.LayoutParams toSmall() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.StoryListScene", false, 10000121, new Class[0], FrameLayout.LayoutParams.class);
        if (patchProxyResult.isSupported) {
            return (FrameLayout.LayoutParams) patchProxyResult.result;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        if (lp == null) {
            return new FrameLayout.LayoutParams(Utils.dp2px(context, WIDTH), Utils.dp2px(context, SMALL_HEIGHT));
        }
        lp.width = Utils.dp2px(context, WIDTH);
        lp.height = Utils.dp2px(context, SMALL_HEIGHT);
        // updateLocation still applies both rules after shrinking; for example, a negative
        // leftMargin is recentered.
        updateLocation(lp.leftMargin, lp.topMargin);
        return lp;
    }
}
