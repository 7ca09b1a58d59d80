/*
 * Builds the floating window's three scenes and decides which of them are visible from stage
 * switch settings. init pushes the auto-learning entry, the menu and the story list, each with its
 * own default params, and then hides all three. Nothing shows until a StageSwitchModel arrives or
 * a scene calls show itself. watch reacts only to StageSwitchModel data.
 */
package com.base.flotingplot;

import android.content.Context;
import android.view.View;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.model.StageSwitchModel;

/**
 * 悬浮窗的几个 Scene
 */
public class StorySceneRoot extends SceneRoot {
    public static ChangeQuickRedirect changeQuickRedirect;

    public StorySceneRoot(Context context) {
        super(context);
    }

    @Override
    public void init() {
        if (PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.StorySceneRoot", false, 10000122, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        super.init();
        // 自动学习入口
        AutoEstScene autoEstScene = new AutoEstScene(context);
        push(autoEstScene, AutoEstScene.defaultLp(context));

        // 菜单
        MenuScene menuScene = new MenuScene(context);
        push(menuScene, MenuScene.defaultLp(context));

        // 剧情选项列表
        StoryListScene storyListScene = new StoryListScene(context);
        push(storyListScene, StoryListScene.defaultLp(context));

        // 默认都隐藏
        hide(AutoEstScene.class);
        hide(StoryListScene.class);
        hide(MenuScene.class);
    }

    @Override
    public void watch(Class<? extends ViewScene> sceneClass, Object data) {
        if (PatchProxy.proxy(new Object[]{sceneClass, data}, this, "com.base.flotingplot.StorySceneRoot", false, 10000123, new Class[]{Class.class, Object.class}, Void.TYPE).isSupported) {
            return;
        }
        super.watch(sceneClass, data);
        if (isDisposed) {
            return;
        }
        if (data instanceof StageSwitchModel) {
            StageSwitchModel stageSwitchModel = (StageSwitchModel) data;
            // With autoEduSwitch on, only the auto-learning scene is shown, and the root is made
            // visible regardless of isOpenFloating.
            if (stageSwitchModel.autoEduSwitch) { // 展示智能学习
                show(AutoEstScene.class);
                hide(MenuScene.class);
                hide(StoryListScene.class);
                selfVisibility(View.VISIBLE);
            } else { // 展示菜单
                // Otherwise the menu and list keep their current visibility, and only the root
                // itself follows isOpenFloating.
                hide(AutoEstScene.class);
                selfVisibility(stageSwitchModel.isOpenFloating ? View.VISIBLE : View.GONE);
            }
        }
    }
}
