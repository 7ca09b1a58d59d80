/*
 * A ViewScene that the user can drag inside its parent by moving its FrameLayout margins, and
 * whose margins are pulled back to zero if a layout leaves them negative. Touches are observed in
 * onInterceptTouchEvent, which forwards them to onTouch but returns the superclass's answer, so
 * drag tracking alone does not steal events from children. onTouch follows the first pointer from
 * down to up and turns each move into a margin offset through adjustTranslation, which clamps it
 * to the parent's size and calls update(). init registers the layout listener and dispose removes
 * it and clears the handler, so the two calls must be paired. The down and up timestamps let
 * isDragMove separate long presses from quick taps.
 */
package com.base.flotingplot.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.ViewScene;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

public class DragableViewScene extends ViewScene implements ViewTreeObserver.OnGlobalLayoutListener{
  public static ChangeQuickRedirect changeQuickRedirect;
  /**
   * Wall-clock milliseconds stamped at ACTION_DOWN and at ACTION_UP or ACTION_CANCEL; isDragMove
   * compares the two.
   */
  protected long dragStartTime=0, dragEndTime=0;
  /**
   * Protected so subclasses can post to it; dispose drops everything queued on it.
   */
  protected final Handler mainHandler = new Handler(Looper.getMainLooper());

  public DragableViewScene(Context context) {
    super(context);
  }

  @Override public void init() {
    PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{}, this, "com.base.flotingplot.view.DragableViewScene", false, 10000295, new Class[]{}, Void.TYPE);
    if (proxyResult.isSupported) {
      return;
    }
    super.init();
    // Registered here so onGlobalLayout can correct negative margins after every layout pass until
    // dispose removes it.
    getViewTreeObserver().addOnGlobalLayoutListener(this);
  }

  @Override public void dispose() {
    PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{}, this, "com.base.flotingplot.view.DragableViewScene", false, 10000296, new Class[]{}, Void.TYPE);
    if (proxyResult.isSupported) {
      return;
    }
    super.dispose();
    getViewTreeObserver().removeOnGlobalLayoutListener(this);
    // Clears every pending callback and message on this handler, whoever posted them.
    mainHandler.removeCallbacksAndMessages(null);
  }

  /**
   * -1 means no pointer is being tracked.
   */
  private int mActivePointerId = -1;
  /**
   * Down position in this view's coordinates; it is not updated while moving.
   */
  private float mPrevX;
  private float mPrevY;

  @Override public boolean onInterceptTouchEvent(MotionEvent event) {
    PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{event}, this, "com.base.flotingplot.view.DragableViewScene", false, 10000297, new Class[]{MotionEvent.class}, Boolean.TYPE);
    if (proxyResult.isSupported) {
      return (boolean) proxyResult.result;
    }
    // enableDrag decides per event; by default every event is fed to the drag logic.
    if (enableDrag(event)) {
      onTouch(event); // 拖动手势处理
    }
    // The result comes from the superclass, not from onTouch, so dragging never forces
    // interception here.
    return super.onInterceptTouchEvent(event);
  }

  private void adjustTranslation(float x, float y) {
    PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{x, y}, this, "com.base.flotingplot.view.DragableViewScene", false, 10000298, new Class[]{float.class, float.class}, Void.TYPE);
    if (proxyResult.isSupported) {
      return;
    }

    // Requires FrameLayout.LayoutParams and a ViewGroup parent; any other type throws
    // ClassCastException.
    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
    if (supportHorizontalDrag()) {
      // The bounds passed are 0 and the parent width minus this view's width, e.g. 1080 - 200 =
      // 880 as the largest left margin.
      layoutParams.leftMargin =
          clamp((int) (layoutParams.leftMargin + x), 0, ((ViewGroup) getParent()).getWidth() - getWidth());
    }
    if (supportVerticalDrag()) {
      layoutParams.topMargin =
          clamp((int) (layoutParams.topMargin + y), 0, ((ViewGroup) getParent()).getHeight() - getHeight());
    }
    update();
  }

  /**
   * Subclasses override this to turn dragging off for some events.
   */
  public boolean enableDrag(MotionEvent event) {
    return true;
  }

  /**
   * Returning false here, or in supportVerticalDrag, leaves that axis's margin unchanged.
   */
  public boolean supportHorizontalDrag() {
    return true;
  }

  public boolean supportVerticalDrag() {
    return true;
  }

  public boolean onTouch(MotionEvent ev) {
    PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{ev}, this, "com.base.flotingplot.view.DragableViewScene", false, 10000299, new Class[]{MotionEvent.class}, Boolean.TYPE);
    if (proxyResult.isSupported) {
      return (boolean) proxyResult.result;
    }

    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        mPrevX = ev.getX();
        mPrevY = ev.getY();
        // Only the first pointer is tracked; other fingers are ignored during moves.
        mActivePointerId = ev.getPointerId(0);
        // Both stamps get the same time so isDragMove stays false until an up or cancel stamps the
        // end.
        dragStartTime = System.currentTimeMillis();
        dragEndTime = System.currentTimeMillis();
        break;
      case MotionEvent.ACTION_MOVE:
        int pointerIndex = ev.findPointerIndex(mActivePointerId);
        // -1 when the tracked pointer is gone or no down was seen, since findPointerIndex(-1)
        // finds nothing.
        if (pointerIndex == -1) {
          break;
        }

        float x = ev.getX(pointerIndex);
        float y = ev.getY(pointerIndex);
        // Coordinates are relative to this view, which moves with the finger, so the offset from
        // the down point is the distance the view still has to move.
        float dx = x - mPrevX;
        float dy = y - mPrevY;
        adjustTranslation(dx, dy);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        dragEndTime = System.currentTimeMillis();
        mActivePointerId = -1;
        mPrevX = 0;
        mPrevY = 0;
        break;
    }

    // Always true, though onInterceptTouchEvent ignores this value.
    return true;
  }
  @Override public void onConfigurationChanged(Configuration newConfig) {
    PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{newConfig}, this, "com.base.flotingplot.view.DragableViewScene", false, 10000300, new Class[]{Configuration.class}, Void.TYPE);
    if (proxyResult.isSupported) {
      return;
    }
    super.onConfigurationChanged(newConfig);
  }

  public boolean isDragMove() {
    // Based on time, not distance: down at 1000 ms and up at 1120 ms gives 120, which is not above
    // 150, so false.
    return (dragEndTime-dragStartTime>150);
  }
  @Override public void onGlobalLayout() {
    PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{}, this, "com.base.flotingplot.view.DragableViewScene", false, 10000301, new Class[]{}, Void.TYPE);
    if (proxyResult.isSupported) {
      return;
    }
    // Any exception, such as a failed cast of the layout params, is swallowed and the correction
    // is skipped.
    try {
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
      if (layoutParams == null) {
        return;
      }
      boolean needsUpdate = false;
      // Only the lower bound is enforced here; margins past the right or bottom edge are left as
      // they are.
      if (layoutParams.topMargin < 0) {
        layoutParams.topMargin = 0;
        needsUpdate = true;
      }
      if (layoutParams.leftMargin < 0) {
        layoutParams.leftMargin = 0;
        needsUpdate = true;
      }
      // update() runs only when a margin changed, so a layout with valid margins does no extra
      // work.
      if (needsUpdate) update();
    } catch (Throwable ignore) {
    }
  }
}
