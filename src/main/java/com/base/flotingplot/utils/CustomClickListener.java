/*
 * Wraps another click listener and drops taps that come within one second of the last tap let
 * through; a PatchProxy call may take over onClick before the time check.
 */
package com.base.flotingplot.utils;

import android.view.View;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;

public class CustomClickListener implements View.OnClickListener {
    public static ChangeQuickRedirect changeQuickRedirect;
    
    private final View.OnClickListener clickListener;
    private long mLastClickTime;
    
    public CustomClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
    
    @Override
    public void onClick(View view) {
        if (PatchProxy.proxy(new Object[]{view}, this, "com.base.flotingplot.utils.CustomClickListener", false,
                10000257, new Class[]{View.class}, void.class).isSupported) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // mLastClickTime starts at 0, so the first tap passes, and it moves only on a passing tap:
        // after one at 5000 ms, taps at 5800 and 6000 are dropped and 6001 passes.
        if (currentTime - mLastClickTime > 1000) {
            if (null != clickListener) {
                clickListener.onClick(view);
            }
            mLastClickTime = currentTime;
        }
    }
}
