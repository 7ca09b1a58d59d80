/*
 * Shows a short Toast from any thread by posting the work to the main looper, where the Toast is
 * built with the application obtained from SceneLifecycle; both the outer method and the posted
 * Runnable first let PatchProxy.proxy take over.
 */
package com.base.flotingplot.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.lifecycle.SceneLifecycle;

public class GameToast {
    public static ChangeQuickRedirect changeQuickRedirect;

    public static void showToast(final String msg) {
        if (PatchProxy.proxy(new Object[]{msg}, null, "com.base.flotingplot.utils.GameToast", true, 10000258,
                new Class[]{String.class}, void.class).isSupported) {
            return;
        }
        // A new Handler is made on each call; msg is captured here and read only when the main
        // thread later runs the Runnable.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void run() {
                if (PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.utils.GameToast$1", false, 10000259,
                        new Class[0], void.class).isSupported) {
                    return;
                }
                Toast.makeText(SceneLifecycle.getInstance().getApplication(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
