/*
 * Floating button scene for auto-establish, made of a tips image and a start icon inflated from
 * the umav_auto_menu_layout resource. Models from other scenes reach watch, which either moves the
 * menu (StoryPositionModel), shows or hides the scene through sceneRoot (StageSwitchModel), or
 * swaps the start icon's image (GSAutoEstStatusModel). Tapping the tips toggles the start icon,
 * which hides itself after three seconds. Tapping the start icon forwards an action to the
 * listener registered on StageOn. rootView starts GONE and becomes visible in updateMenu.
 */
package com.base.flotingplot;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.base.flotingplot.model.GSAutoEstStatusModel;
import com.base.flotingplot.model.StageSwitchModel;
import com.base.flotingplot.model.StoryPositionModel;
import com.base.flotingplot.utils.ResourceUtil;
import com.base.flotingplot.utils.SafetyHandler;
import com.base.flotingplot.utils.Utils;
import com.base.flotingplot.view.ClickableImageView;
import com.base.flotingplot.view.DragableViewScene;

/**
 * 自动页面
 */
public class AutoEstScene extends DragableViewScene implements ClickableImageView.OnImageClickListener, View.OnClickListener {

    /**
     * Whether the start icon is expanded; taps on the tips image toggle it and the auto-hide timer
     * resets it.
     */
    private boolean isRightShowing = false;

    /**
     * Main-looper handler that runs the auto-hide timer; onClick clears all of its pending work
     * before each toggle.
     */
    private SafetyHandler mainHandler = new SafetyHandler(Looper.getMainLooper());

    private View rootView;
    private ClickableImageView umav_start_icon;
    private ImageView umav_est_tips;

    public AutoEstScene(Context context) {
        super(context);
        rootView = LayoutInflater.from(context)
                .inflate(ResourceUtil.getLayoutId(context, "umav_auto_menu_layout"),this,true);
        umav_start_icon = rootView.findViewById(ResourceUtil.getId(context, "umav_start_menu_icon"));
        umav_est_tips = rootView.findViewById(ResourceUtil.getId(context,"umav_est_tips"));
        umav_start_icon.setOnImageClickListener(this);
        umav_est_tips.setOnClickListener(this);

        // 初始可见状态
        rootView.setVisibility(GONE);
        umav_start_icon.setVisibility(isRightShowing ? VISIBLE : GONE);
    }


    @Override
    public void init() {
        super.init();
    }

    /**
     * Returns false when sceneRoot is null or holds no StoryListScene; otherwise it reports
     * whether that scene is VISIBLE.
     */
    private boolean isStoryListVisible() {
        if (sceneRoot != null && sceneRoot.get(StoryListScene.class) != null) {
            return sceneRoot.get(StoryListScene.class).getVisibility() == VISIBLE;
        } else {
            return false;
        }
    }

    @Override
    public void watch(Class<? extends ViewScene> watchedScene, Object obj) {
        super.watch(watchedScene, obj);
        if (obj instanceof StoryPositionModel) {
            StoryPositionModel model = (StoryPositionModel) obj;
            updateMenu(model.floatingPosition.x, model.floatingPosition.y);
        } else if (obj instanceof StageSwitchModel) {
            StageSwitchModel switchModel = (StageSwitchModel) obj;
            // autoEduSwitch false hides this scene and true shows it, so every switch model sets
            // the visibility outright.
            if (!switchModel.autoEduSwitch) {
                sceneRoot.hide(this);
            }else{
                sceneRoot.show(this);
            }
        } else if (obj instanceof GSAutoEstStatusModel) {
            GSAutoEstStatusModel statusModel = (GSAutoEstStatusModel) obj;
            GSAutoEstablishButtonStatus status = statusModel.getStatus();
            // The icon shows the action available now: Pause status gets the pause drawable and
            // Resume the start drawable; a null status leaves the image as it is.
            if(status == GSAutoEstablishButtonStatus.GSAutoEstablishButtonStatusPause){
                umav_start_icon.setImageResource(ResourceUtil.getDrawableId(context,"umav_auto_pause"));
            }else if(status == GSAutoEstablishButtonStatus.GSAutoEstablishButtonStatusResume){
                umav_start_icon.setImageResource(ResourceUtil.getDrawableId(context,"umav_auto_start"));
            }
        }
    }

    @Override
    public boolean supportHorizontalDrag() {
        return false;
    }

    /**
     * Makes the root visible and places the scene at (createX, createY) through FrameLayout
     * margins. When no params are set yet, it first creates default ones (wrap-content width, 56
     * dp high), then calls the base scene's update().
     */
    public void updateMenu(int createX, int createY) {
        rootView.setVisibility(VISIBLE);
        FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) getLayoutParams());
        if (null == lp) {
            lp = defaultLp(context);
            setLayoutParams(lp);
        }
        lp.leftMargin = createX;
        lp.topMargin = createY;
        update();
    }
    public static FrameLayout.LayoutParams defaultLp(Context context) {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Utils.dp2px(context, 56));
    }

    @Override
    public void onImageClick(View v,boolean openSwich) {
        // Ignores the click that ends a drag, so moving the button does not trigger an action.
        if(isDragMove()) return;
        GSAutoEstablishClickListener clickListener = StageOn.getInstance().autoEstablishClickListener;
        if(clickListener != null){
            GSAutoEstablishClickListener.GSAutoEstablishButtonActionType actionType;
            // openSwich true maps to OpenSwitch and false to Setting; with no listener registered
            // on StageOn the click is dropped.
            if(openSwich){
                actionType = GSAutoEstablishClickListener.GSAutoEstablishButtonActionType.GSAutoEstablishButtonActionTypeOpenSwitch;
            }else{
                actionType = GSAutoEstablishClickListener.GSAutoEstablishButtonActionType.GSAutoEstablishButtonActionTypeSetting;
            }
            clickListener.onActionClick(actionType);
        }
    }

    public void onClick(View v) {
        if(v.getId() == umav_est_tips.getId()) {
            // 拖拽中不响应点击
            if(isDragMove()) return;
            // Cancels any pending auto-hide, so at most one timer is live: a tap while expanded
            // collapses the icon at once, and a tap while collapsed starts a fresh 3000 ms timer.
            mainHandler.removeCallbacksAndMessages(null);
            if (!isRightShowing) {
                isRightShowing = true;
                umav_start_icon.setVisibility(VISIBLE);
                //3s无操作，则消失
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the hide when the scene was disposed or a tap already collapsed
                        // the icon.
                        if(!isDisposed && isRightShowing){
                            isRightShowing = false;
                            umav_start_icon.setVisibility(GONE);
                        }
                    }
                }, 3000);
            } else {
                isRightShowing = false;
                umav_start_icon.setVisibility(GONE);
            }
        }
    }
}
