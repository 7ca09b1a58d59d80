/*
 * An ImageView that listens to its own touches and reports a tap to an optional listener, saying
 * whether the tap landed in the left or right half of the view. If the patch proxy handles the
 * call, its result is returned and none of the touch handling runs. Otherwise a down event records
 * where the finger landed, and an up event that stays within the system touch slop counts as a
 * tap. Any other action, or an up event that moved too far, is ignored.
 */
package com.base.flotingplot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

public class ClickableImageView extends ImageView implements View.OnTouchListener {
  public static ChangeQuickRedirect changeQuickRedirect;
  /**
   * Position of the last ACTION_DOWN in this view's coordinates, truncated to int, compared
   * against the ACTION_UP position.
   */
  private int touchX;
  private int touchY;

  public interface OnImageClickListener {
    void onImageClick(View v, boolean isLeft);
  }

  private OnImageClickListener onImageClickListener;

  public ClickableImageView(Context context) {
    this(context, null);
  }

  public ClickableImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ClickableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The view is its own touch listener, so a later setOnTouchListener call from outside would
    // replace this and disable click detection.
    setOnTouchListener(this);
  }


  public OnImageClickListener getOnImageClickListener() {
    return onImageClickListener;
  }

  public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
    this.onImageClickListener = onImageClickListener;
  }

  @Override public boolean onTouch(View v, MotionEvent event) {
    PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{v, event}, this, "com.base.flotingplot.view.ClickableImageView", false, 10000294, new Class[]{View.class, MotionEvent.class}, Boolean.TYPE);
    if (proxyResult.isSupported) {
      return (boolean) proxyResult.result;
    }
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      touchX = (int) event.getX();
      touchY = (int) event.getY();
      // Returning true on down claims the gesture, which is what lets the matching ACTION_UP reach
      // this method.
      return true;
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      // Moving further than the touch slop on either axis marks a drag rather than a tap, e.g.
      // slop 8, down x=10, up x=19 gives 9 > 8, so no callback fires.
      boolean isXCanClick = Math.abs(touchX - event.getX()) > ViewConfiguration.getTouchSlop();
      boolean isYCanClick = Math.abs(touchY - event.getY()) > ViewConfiguration.getTouchSlop();
      if (isXCanClick || isYCanClick) {
        return false;
      }
    } else {
      // Move, cancel and every other action return false without notifying the listener.
      return false;
    }

    // Only reached on an ACTION_UP within the slop; with width 200, x=99.5 counts as left and
    // x=100 as right.
    boolean isLeft = event.getX() < v.getWidth() / 2f;
    if (onImageClickListener != null) {
      onImageClickListener.onImageClick(v, isLeft);
    }
    return true;
  }


}
