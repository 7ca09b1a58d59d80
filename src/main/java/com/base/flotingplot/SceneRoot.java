/*
 * Manages a stack of ViewScene children inside one full-screen view that can be attached to an
 * Activity's content. The deque `scenes` holds the stack, with the newest scene at the tail. push
 * adds a scene as a child view and marks the older scenes OFFSTAGE, and pop disposes a scene and
 * puts the new tail ONSTAGE. init registers the root with the SceneLifecycle singleton, and host
 * events are forwarded to the scenes only when they concern the weakly held target Activity. Each
 * method first calls PatchProxy.proxy and, when the result reports isSupported, returns that
 * result instead of running its own body.
 */
package com.base.flotingplot;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.callback.KeyListener;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;
import com.base.flotingplot.lifecycle.SceneLifecycle;
import com.base.flotingplot.lifecycle.SceneLifecycleCallback;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class SceneRoot extends ViewScene implements Navigator, SceneLifecycleCallback {
  // Looked up by name by the hotfix framework
  public static ChangeQuickRedirect changeQuickRedirect;

  /**
   * Ordered oldest to newest, so the tail is the top scene; push refuses a scene already present,
   * so each scene appears at most once, and every entry is also a child view of this root.
   */
  protected final Deque<ViewScene> scenes = new LinkedList<>();
  /**
   * Final and changed in place by updateProperties, so dispatchKeyEvent always reads the latest
   * flag and listener.
   */
  protected final SceneRootProperties properties = new SceneRootProperties();

  /**
   * Weak so the root does not keep the Activity reachable; null until attachTargetActivity
   * receives a non-null Activity.
   */
  protected WeakReference<Activity> targetRef;

  public SceneRoot(Context context) {
    super(context);
  }

  @Override
  public void init() {
    if (PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.SceneRoot", false, 10000039, new Class[0], void.class).isSupported) {
      return;
    }
    super.init();
    // Without this registration the onHost callbacks below are not driven by SceneLifecycle;
    // dispose performs the matching removal.
    SceneLifecycle.getInstance().addLifecycleCallbacks(this);
  }

  public void attachTargetActivity(Activity activity) {
    if (PatchProxy.proxy(new Object[]{activity}, this, "com.base.flotingplot.SceneRoot", false, 10000040, new Class[]{Activity.class}, void.class).isSupported) {
      return;
    }
    // A null Activity leaves any earlier target in place.
    if (activity == null) {
      return;
    }
    targetRef = new WeakReference<>(activity);
  }

  public Activity getTargetActivity() {
    PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.SceneRoot", false, 10000041, new Class[0], Activity.class);
    if (patchProxyResult.isSupported) {
      return (Activity) patchProxyResult.result;
    }
    // Null covers both cases: never attached, or the Activity has already been collected.
    if (targetRef == null || targetRef.get() == null) {
      return null;
    }
    return targetRef.get();
  }

  public LinkedList<ViewScene> children() {
    PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.SceneRoot", false, 10000042, new Class[0], LinkedList.class);
    if (patchProxyResult.isSupported) {
      return (LinkedList<ViewScene>) patchProxyResult.result;
    }
    // A copy in stack order, oldest first, so callers cannot change the stack through it.
    return new LinkedList<>(scenes);
  }

  @Override
  public <T extends ViewScene> void push(T t) {
    if (PatchProxy.proxy(new Object[]{t}, this, "com.base.flotingplot.SceneRoot", false, 10000043, new Class[]{ViewScene.class}, void.class).isSupported) {
      return;
    }
    // Delegates with null layout params, which the three-argument push replaces with MATCH_PARENT
    // on both sides.
    push(t,null);
  }

  @Override
  public <T extends ViewScene> void push(T t, ViewGroup.LayoutParams layoutParams) {
    if (PatchProxy.proxy(new Object[]{t, layoutParams}, this, "com.base.flotingplot.SceneRoot", false, 10000044, new Class[]{ViewScene.class, ViewGroup.LayoutParams.class}, void.class).isSupported) {
      return;
    }
    push(t, layoutParams,null);
  }

  @Override
  public <T extends ViewScene> void push(T t, ViewGroup.LayoutParams layoutParams,Object arguments) {
    if (PatchProxy.proxy(new Object[]{t, layoutParams, arguments}, this, "com.base.flotingplot.SceneRoot", false, 10000045, new Class[]{ViewScene.class, ViewGroup.LayoutParams.class, Object.class}, void.class).isSupported) {
      return;
    }

    if (t == null) {
      return;
    }
    // A scene already in the stack is not moved to the top; the call does nothing.
    if (scenes.contains(t)) {
      return;
    }
    // Every existing scene goes OFFSTAGE, not just the previous top, so only the new scene is left
    // on stage.
    if (!scenes.isEmpty()) {
      for (ViewScene scene : scenes) {
        scene.setStage(ViewScene.Stage.OFFSTAGE);
      }
    }
    if (layoutParams == null) {
      layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    // The root and arguments are assigned, and the view added, before doInit runs on the scene.
    t.attachSceneRoot(this);
    t.arguments = arguments;
    scenes.add(t);
    this.addView(t, layoutParams);
    t.doInit();
    doUpdate();

    // Makes the root focusable, since key events reach dispatchKeyEvent through the focused view.
    setFocusable(true);
  }

  @Override
  public <T extends Class<? extends ViewScene>> boolean has(T clazz) {
    PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{clazz}, this, "com.base.flotingplot.SceneRoot", false, 10000046, new Class[]{Class.class}, boolean.class);
    if (patchProxyResult.isSupported) {
      return (boolean) patchProxyResult.result;
    }

    for (ViewScene scene : scenes) {
      // Exact class identity: a subclass instance does not count as a match.
      if (clazz == scene.getClass()) {
        return true;
      }
    }
    return false;
  }

  //eventlistner
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{event}, this, "com.base.flotingplot.SceneRoot", false, 10000047, new Class[]{KeyEvent.class}, boolean.class);
    if (patchProxyResult.isSupported) {
      return (boolean) patchProxyResult.result;
    }

    // The listener is asked only when the flag is set and a listener exists; a true result
    // consumes the event, and anything else falls through to normal view dispatch.
    if (properties.enableDispatchKeyEvent) {
      if (properties.keyListener != null) {
        if (properties.keyListener.dispatchKeyEvent(this, event)) {
          return true;
        }
      }
    }

    return super.dispatchKeyEvent(event);
  }

  //controller
  public void selfVisibility(int visibility) {
    if (PatchProxy.proxy(new Object[]{visibility}, this, "com.base.flotingplot.SceneRoot", false, 10000048, new Class[]{int.class}, void.class).isSupported) {
      return;
    }
    // Changes only the root's own visibility, whereas the setVisibility override also pushes the
    // value down to every scene.
    super.setVisibility(visibility);
  }

  @Override
  public void setVisibility(int visibility) {
    if (PatchProxy.proxy(new Object[]{visibility}, this, "com.base.flotingplot.SceneRoot", false, 10000049, new Class[]{int.class}, void.class).isSupported) {
      return;
    }
    super.setVisibility(visibility);
    // Because every scene gets the same value, setting the root VISIBLE also makes a scene visible
    // again after hide set it to GONE.
    for (ViewScene scene : scenes) {
      scene.setVisibility(visibility);
    }
  }

  @Override
  public void pop() {
    if (PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.SceneRoot", false, 10000050, new Class[0], void.class).isSupported) {
      return;
    }
    if (scenes.isEmpty()) {
      return;
    }

    // Scenes are appended at the tail, so the top scene is the last one
    pop(scenes.peekLast());
  }

  @Override
  public void pop(ViewScene viewScene) {
    if (PatchProxy.proxy(new Object[]{viewScene}, this, "com.base.flotingplot.SceneRoot", false, 10000051, new Class[]{ViewScene.class}, void.class).isSupported) {
      return;
    }
    // doUpdate runs while the scene is still in the deque, and it is removed only afterwards; a
    // null argument skips removal but still re-raises the top.
    if (viewScene != null) {
      removeView(viewScene);
      viewScene.detachSceneRoot();
      viewScene.doDispose();
      doUpdate();
      scenes.remove(viewScene);
    }

    // Only the new tail goes back ONSTAGE; deeper scenes keep the OFFSTAGE that push gave them.
    if (!scenes.isEmpty()) {
      ViewScene scene = scenes.peekLast();
      if (scene != null) {
        scene.setStage(ViewScene.Stage.ONSTAGE);
      }
    }
  }

  @Override
  public <T extends Class<? extends ViewScene>> void pop(T clazz) {
    if (PatchProxy.proxy(new Object[]{clazz}, this, "com.base.flotingplot.SceneRoot", false, 10000052, new Class[]{Class.class}, void.class).isSupported) {
      return;
    }
    // Searching newest first means the latest instance wins: with stack [A1, B, A2], pop(A.class)
    // removes A2 only, because of the break.
    for (ViewScene scene : reverseScenes()) {
      if (scene.getClass().equals(clazz)) {
        pop(scene);
        break;
      }
    }
  }

  @Override
  public void hide(ViewScene viewScene) {
    if (PatchProxy.proxy(new Object[]{viewScene}, this, "com.base.flotingplot.SceneRoot", false, 10000053, new Class[]{ViewScene.class}, void.class).isSupported) {
      return;
    }
    // Hiding only sets GONE; the scene stays in the stack and its stage is unchanged.
    if (viewScene == null) return;
    if (scenes.contains(viewScene)) {
      viewScene.setVisibility(GONE);
    }
  }

  @Override
  public <T extends Class<? extends ViewScene>> void hide(T clazz) {
    if (PatchProxy.proxy(new Object[]{clazz}, this, "com.base.flotingplot.SceneRoot", false, 10000054, new Class[]{Class.class}, void.class).isSupported) {
      return;
    }
    for (ViewScene scene : reverseScenes()) {
      if (scene.getClass().equals(clazz)) {
        hide(scene);
        break;
      }
    }
  }

  @Override
  public void hideAll() {
    if (PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.SceneRoot", false, 10000055, new Class[0], void.class).isSupported) {
      return;
    }
    // Walks oldest to newest and hides every scene through hide(ViewScene).
    for (ViewScene scene : scenes) {
      if (scene != null) {
        hide(scene);
      }
    }
  }

  @Override
  public void show(ViewScene viewScene) {
    if (PatchProxy.proxy(new Object[]{viewScene}, this, "com.base.flotingplot.SceneRoot", false, 10000056, new Class[]{ViewScene.class}, void.class).isSupported) {
      return;
    }
    if (viewScene == null) return;
    if (scenes.contains(viewScene)) {
      viewScene.setVisibility(VISIBLE);
    }
  }

  @Override
  public boolean isShowing(ViewScene viewScene) {
    PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{viewScene}, this, "com.base.flotingplot.SceneRoot", false, 10000057, new Class[]{ViewScene.class}, boolean.class);
    if (patchProxyResult.isSupported) {
      return (boolean) patchProxyResult.result;
    }

    if (viewScene == null) return false;
    // A scene that is not in this root reports false even if its view is visible.
    if (scenes.contains(viewScene)) {
      return viewScene.getVisibility() == VISIBLE;
    }
    return false;
  }

  @Override
  public boolean isShowing(Class<? extends ViewScene> clazz) {
    PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{clazz}, this, "com.base.flotingplot.SceneRoot", false, 10000058, new Class[]{Class.class}, boolean.class);
    if (patchProxyResult.isSupported) {
      return (boolean) patchProxyResult.result;
    }

    if (clazz == null) return false;
    for (ViewScene scene : scenes) {
      // True if any instance of exactly this class is VISIBLE, not necessarily the newest one.
      if (clazz == scene.getClass() && scene.getVisibility() == VISIBLE) {
        return true;
      }
    }
    return false;
  }

  @Override
  public <T extends Class<? extends ViewScene>> void show(T clazz) {
    if (PatchProxy.proxy(new Object[]{clazz}, this, "com.base.flotingplot.SceneRoot", false, 10000059, new Class[]{Class.class}, void.class).isSupported) {
      return;
    }
    // As with pop and hide, only the newest matching instance is shown.
    for (ViewScene scene : reverseScenes()) {
      if (scene.getClass().equals(clazz)) {
        show(scene);
        break;
      }
    }
  }

  @Override
  public <T extends ViewScene> T get(Class<T> clazz) {
    PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{clazz}, this, "com.base.flotingplot.SceneRoot", false, 10000060, new Class[]{Class.class}, ViewScene.class);
    if (patchProxyResult.isSupported) {
      return (T) patchProxyResult.result;
    }
    // Returns the newest instance of exactly this class, or null when none is stacked.
    for (ViewScene scene : reverseScenes()) {
      if (clazz == scene.getClass()) {
        return (T) scene;
      }
    }
    return null;
  }

  private List<ViewScene> reverseScenes() {
    PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.SceneRoot", false, 10000061, new Class[0], List.class);
    if (patchProxyResult.isSupported) {
      return (List) patchProxyResult.result;
    }

    // Inserting each element at index 0 reverses the order: [A, B, C] becomes [C, B, A]; this
    // local shadows the field.
    List<ViewScene> scenes = new LinkedList<>();
    for (ViewScene viewScene : this.scenes) {
      scenes.add(0, viewScene);
    }

    return scenes;
  }

  @Override
  public void watch(Class<? extends ViewScene> receiver, Object arguments) {
    if (PatchProxy.proxy(new Object[]{receiver, arguments}, this, "com.base.flotingplot.SceneRoot", false, 10000062, new Class[]{Class.class, Object.class}, void.class).isSupported) {
      return;
    }
    // The root's own watch runs first. Then a non-null receiver reaches only the newest scene of
    // that class, and a null receiver is broadcast to every scene with a null receiver.
    super.watch(receiver, arguments);
    if (receiver != null) {
      ViewScene viewScene = get(receiver);
      if (viewScene != null) {
        viewScene.watch(receiver, arguments);
      }
    } else {
      for (ViewScene scene : scenes) {
        if (scene != null) {
          scene.watch(null, arguments);
        }
      }
    }
  }

  public void showOnActivity(Activity activity, ViewGroup.LayoutParams layoutParams) {
    if (PatchProxy.proxy(new Object[]{activity, layoutParams}, this, "com.base.flotingplot.SceneRoot", false, 10000063, new Class[]{Activity.class, ViewGroup.LayoutParams.class}, void.class).isSupported) {
      return;
    }
    // Detaches from any current parent first, because Android rejects adding a view that already
    // has a parent.
    if (getParent() != null) {
      ((ViewGroup) getParent()).removeView(this);
    }
    // Records the target so that the lifecycle callbacks can filter events by this Activity.
    attachTargetActivity(activity);
    if (layoutParams == null) {
      layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    activity.addContentView(this, layoutParams);
    // Initialises the root only after it is in the Activity's content view.
    doInit();
  }

  @Override
  public void update() {
    if (PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.SceneRoot", false, 10000064, new Class[0], void.class).isSupported) {
      return;
    }
    // Updates the root, then each scene in stack order.
    super.update();
    for (ViewScene scene : scenes) {
      scene.update();
    }
  }

  public void updateProperties(SceneRootProperties sceneRootProperties) {
    if (PatchProxy.proxy(new Object[]{sceneRootProperties}, this, "com.base.flotingplot.SceneRoot", false, 10000065, new Class[]{SceneRootProperties.class}, void.class).isSupported) {
      return;
    }
    // Copies the values into the existing holder; null leaves the current settings unchanged.
    properties.update(sceneRootProperties);
  }

  @Override
  public void dispose() {
    if (PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.SceneRoot", false, 10000066, new Class[0], void.class).isSupported) {
      return;
    }
    // Scenes are taken from the head, oldest first, and disposed directly; they do not go through
    // pop(ViewScene), so removeView and detachSceneRoot are not called for them.
    super.dispose();

    while (!scenes.isEmpty()) {
      scenes.pop().dispose();
    }
    // Unregisters from the lifecycle singleton, then detaches the root from its parent view.
    SceneLifecycle.getInstance().removeLifecycleCallbacks(this);
    if (getParent() != null) {
      ((ViewGroup) getParent()).removeView(this);
    }
  }

  @Override
  public void onHostResumed(Activity activity) {
    if (PatchProxy.proxy(new Object[]{activity}, this, "com.base.flotingplot.SceneRoot", false, 10000067, new Class[]{Activity.class}, void.class).isSupported) {
      return;
    }
    // Identity comparison with the weakly held target: events for other Activities are ignored,
    // and so are all events once the target has been collected.
    if (targetRef != null && targetRef.get() == activity) {
      for (ViewScene scene : scenes) {
        scene.setActivityLifecycle(ViewScene.ActivityLifecycle.RESUMED);
      }
    }
  }

  @Override
  public void onHostStopped(Activity activity) {
    if (PatchProxy.proxy(new Object[]{activity}, this, "com.base.flotingplot.SceneRoot", false, 10000068, new Class[]{Activity.class}, void.class).isSupported) {
      return;
    }
    if (targetRef != null && targetRef.get() == activity) {
      for (ViewScene scene : scenes) {
        scene.setActivityLifecycle(ViewScene.ActivityLifecycle.STOP);
      }
    }
  }

  @Override
  public void onHostEnterBackground() {
    if (PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.SceneRoot", false, 10000069, new Class[0], void.class).isSupported) {
      return;
    }
    // Unlike resume and stop, this applies to every scene without checking the target Activity.
    for (ViewScene scene : scenes) {
      scene.setActivityLifecycle(ViewScene.ActivityLifecycle.BACKGROUND);
    }
  }

  @Override
  public void onHostEnterForeground() {

  }

  /**
   * Plain holder of key-dispatch settings, read by dispatchKeyEvent on each event.
   */
  public static class SceneRootProperties {
    public static ChangeQuickRedirect changeQuickRedirect;

    public boolean enableDispatchKeyEvent;
    public KeyListener keyListener;

    /**
     * Both fields are overwritten, including with a null listener, which turns key interception
     * off even while the flag is set.
     */
    public void update(SceneRootProperties properties) {
      if (properties == null) {
        return;
      }
      this.enableDispatchKeyEvent = properties.enableDispatchKeyEvent;
      this.keyListener = properties.keyListener;
    }
  }
}
