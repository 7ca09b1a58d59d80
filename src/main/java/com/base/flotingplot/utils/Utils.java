/*
 * Measures screen and view sizes in pixels and converts dp to px. The screen helpers read the
 * default display's DisplayMetrics through the window service and return 0 for a null context, and
 * getDecorViewHeight falls back to getScreenHeight when it cannot read a view height.
 */
package com.base.flotingplot.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

public class Utils {
    public static ChangeQuickRedirect changeQuickRedirect;

    public static int getScreenHeight(Context context) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context}, null, "com.base.flotingplot.utils.Utils",
                true, 10000290, new Class[]{Context.class}, int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        if (context != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return metrics.heightPixels;
        }
        return 0;
    }

    public static int getDecorViewHeight(Activity activity)  {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{activity}, null, "com.base.flotingplot.utils.Utils",
                true, 10000291, new Class[]{Activity.class}, int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        try {
            if (activity != null) {
                // Reads the android.R.id.content view, the parent of the activity's own layout,
                // rather than the window's decor view.
                View decorView = activity.findViewById(android.R.id.content);
                if (decorView != null) {
                    // Before the first layout pass getHeight() is 0 and that 0 is returned; the
                    // screen height is used only when there is no activity or content view or the
                    // lookup throws.
                    return decorView.getHeight();
                }
            }
        } catch (Throwable ignored) {
        }
        return getScreenHeight(activity);
    }

    public static int getScreenWidth(Context context) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context}, null, "com.base.flotingplot.utils.Utils",
                true, 10000292, new Class[]{Context.class}, int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        if (context != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            return metrics.widthPixels;
        }
        return 0;
    }

    /**
     * Multiplies by display density and adds 0.5 before the int cast to round to the nearest
     * pixel: 16 dp at density 2.75 gives 44.0 + 0.5 = 44.5, cast to 44, and 10 dp gives 27.5 + 0.5
     * = 28. context must be non-null.
     */
    public static int dp2px(Context context, float dpValue) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context, dpValue}, null,
                "com.base.flotingplot.utils.Utils", true, 10000293, new Class[]{Context.class, float.class}, int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
