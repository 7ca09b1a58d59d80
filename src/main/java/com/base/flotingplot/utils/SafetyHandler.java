/*
 * Wraps an Android Handler bound to the given Looper, posting each non-null command inside a new
 * GuardRunnable and ignoring null commands. getLooper and removeCallbacksAndMessages pass straight
 * through to the inner Handler, and each method first lets PatchProxy.proxy take over.
 */
package com.base.flotingplot.utils;

import android.os.Handler;
import android.os.Looper;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.callback.GuardRunnable;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

public class SafetyHandler {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Created once in the constructor and not exposed, so every post goes through the wrapping
     * below.
     */
    private final Handler handler;

    public SafetyHandler(Looper looper) {
        handler = new Handler(looper);
    }

    public void post(Runnable command) {
        if (PatchProxy.proxy(new Object[]{command}, this, "com.base.flotingplot.utils.SafetyHandler", false, 10000284,
                new Class[]{Runnable.class}, void.class).isSupported) {
            return;
        }
        if (command != null) {
            // The queued Runnable is the wrapper, not command, so a posted command cannot be
            // removed by its own reference; only the token-based removal below reaches it.
            handler.post(new GuardRunnable(command));
        }
    }

    public void postDelayed(Runnable command, long delayMillis) {
        if (PatchProxy.proxy(new Object[]{command, delayMillis}, this, "com.base.flotingplot.utils.SafetyHandler",
                false, 10000285, new Class[]{Runnable.class, long.class}, void.class).isSupported) {
            return;
        }
        if (command != null) {
            // Same wrapping as post; delayMillis is handed to Handler.postDelayed unchanged.
            handler.postDelayed(new GuardRunnable(command), delayMillis);
        }
    }


    public Looper getLooper() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.utils.SafetyHandler",
                false, 10000286, new Class[0], Looper.class);
        if (result.isSupported) {
            return (Looper) result.result;
        }
        return handler.getLooper();
    }

    public void removeCallbacksAndMessages(Object token) {
        if (PatchProxy.proxy(new Object[]{token}, this, "com.base.flotingplot.utils.SafetyHandler", false, 10000287,
                new Class[]{Object.class}, void.class).isSupported) {
            return;
        }
        // Posts from this class carry no token, so only a null token, which removes every pending
        // callback and message, clears them.
        handler.removeCallbacksAndMessages(token);
    }
}
