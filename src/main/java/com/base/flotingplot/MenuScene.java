/*
 * Floating menu icon that starts hidden, moves to positions delivered through watch, and opens the
 * story list when tapped. A tap with no current story shows the tips panel for three seconds
 * instead. Both paths report translate.window.click, adding the story id when there is one.
 * StageSwitchModel values hide or show the menu, and only vertical dragging is allowed.
 */
package com.base.flotingplot;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.base.flotingplot.model.StageSwitchModel;
import com.base.flotingplot.model.StoryModel;
import com.base.flotingplot.model.StoryPositionModel;
import com.base.flotingplot.report.Report;
import com.base.flotingplot.utils.CustomClickListener;
import com.base.flotingplot.utils.MapBuilder;
import com.base.flotingplot.utils.ResourceUtil;
import com.base.flotingplot.utils.SafetyHandler;
import com.base.flotingplot.utils.Utils;
import com.base.flotingplot.view.DragableViewScene;

public class MenuScene extends DragableViewScene implements View.OnClickListener {
    private View rootView;
    private ImageView umav_icon;
    private FrameLayout umav_tips;

    /**
     * Handler on the main looper, used only to time the tips auto-hide.
     */
    private SafetyHandler mainHandler = new SafetyHandler(Looper.getMainLooper());

    public MenuScene(Context context) {
        super(context);
        // With attachToRoot set to true, inflate returns the root it was given, so rootView is
        // this scene itself and hiding it hides the whole menu.
        rootView = LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(context, "umav_menu_layout"), this, true);
        umav_icon = rootView.findViewById(ResourceUtil.getId(context, "umav_menu_icon"));
        umav_tips = rootView.findViewById(ResourceUtil.getId(context, "umav_menu_tips"));

        umav_icon.setOnClickListener(new CustomClickListener(this));
        // Stays hidden until updateMenu makes it visible.
        rootView.setVisibility(GONE);
    }

    private void handleShouldShowStoryList() {
        final StoryModel storyModel = StageOn.getInstance().getStoryModel();
        // With no model or no story id there is nothing to list, so the tips appear and the click
        // is reported without a story id.
        if (storyModel == null || storyModel.storyId == null) {
            showTips();
            Report.getInstance().addReportItem(MapBuilder.create()
                    .put("event_id", "translate.window.click")
                    .build());
            return;
        }

        // Reported before the visibility check, so a tap while the list is already open is still
        // counted.
        Report.getInstance().addReportItem(MapBuilder.create()
                .put("event_id", "translate.window.click")
                .put("story_id", storyModel.storyId)
                .build());

        // do not handle click event when storylist is visible
        if (isStoryListVisible()) {
            return;
        }

        StoryListScene scene = this.sceneRoot.get(StoryListScene.class);
        // Nothing opens if no list scene is registered; the menu hides itself in favour of the
        // list only while the list is hidden.
        if (scene != null && scene.getVisibility() == GONE) {
            this.sceneRoot.show(StoryListScene.class);
            this.sceneRoot.hide(this);
        }
    }

    private void showTips() {
        // Dropping pending callbacks restarts the three-second timer on repeated taps, so an older
        // runnable cannot hide tips shown by a later tap.
        this.mainHandler.removeCallbacksAndMessages(null);
        this.umav_tips.setVisibility(VISIBLE);
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed task may run after disposal, so it leaves the view alone then.
                if (!isDisposed) {
                    umav_tips.setVisibility(View.GONE);
                }
            }
        }, 3000);
    }

    @Override
    public void init() {
        super.init();
    }

    private boolean isStoryListVisible() {
        return this.sceneRoot != null &&
                this.sceneRoot.get(StoryListScene.class) != null &&
                this.sceneRoot.get(StoryListScene.class).getVisibility() == VISIBLE;
    }

    @Override
    public void watch(Class<? extends ViewScene> tag, Object value) {
        super.watch(tag, value);
        if (value instanceof StoryPositionModel) {
            StoryPositionModel model = (StoryPositionModel)value;
            updateMenu(model.floatingPosition.x,  model.floatingPosition.y);
        }
        else if (value instanceof StageSwitchModel) {
            if (!((StageSwitchModel) value).isOpenFloating) {
                sceneRoot.hide(this);
            } else {
                sceneRoot.show(this);
            }
        }
    }

    /**
     * 更新悬浮窗的位置
     */
    public void updateMenu(int leftMargin, int topMargin) {
        rootView.setVisibility(VISIBLE);

        // The cast needs FrameLayout params; if none are set yet, the 160 by 56 dp default from
        // defaultLp is installed first.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        if (lp == null) {
            lp = defaultLp(this.context);
            setLayoutParams(lp);
        }
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;

        update();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == umav_icon.getId()){
            // Taps that end a drag gesture do not open the list.
            if (isDragMove()) {
                return;
            }
            handleShouldShowStoryList();
        }
    }

    @Override
    public boolean supportHorizontalDrag() {
        return false;
    }

    public static FrameLayout.LayoutParams defaultLp(Context context) {
        return new FrameLayout.LayoutParams(
                Utils.dp2px(context, 160),
                Utils.dp2px(context, 56)
        );
    }
}
