/*
 * Runs caller code so that a failure is reported instead of thrown: each catch sends a map with
 * event_id "translate.common.error" and the error message to Report.getInstance().addReportItem.
 * The Runnable form returns nothing, the Callable forms return the call's value or a fallback, and
 * the one-argument Callable form uses null as that fallback.
 */
package com.base.flotingplot.utils;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;
import com.base.flotingplot.report.Report;

import java.util.concurrent.Callable;

public class RunCatching {
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Catches Exception only, so an Error thrown by the runnable still reaches the caller; a null
     * message is sent as "Unknown error".
     */
    public static void runCatching(Runnable runnable) {
        if (PatchProxy.proxy(new Object[]{runnable}, null, "com.base.flotingplot.utils.RunCatching", true, 10000281,
                new Class[]{Runnable.class}, void.class).isSupported) {
            return;
        }
        try {
            runnable.run();
        } catch (Exception e) {
            Report.getInstance().addReportItem(MapBuilder.create()
                    .put("event_id", "translate.common.error")
                    .put("error_message", e.getMessage() != null ? e.getMessage() :"Unknown error")
                    .build());
        }

    }

    /**
     * Catches any Throwable and returns defaultValue instead. A null message is stored as the text
     * "null", because MapBuilder applies String.valueOf.
     */
    public static <T> T runCatching(Callable<T> callable, T defaultValue) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{callable, defaultValue}, null,
                "com.base.flotingplot.utils.RunCatching", true, 10000282, new Class[]{Callable.class, Object.class},
                Object.class);
        if (result.isSupported) {
            return (T) result.result;
        }
        try {
            // The report is built before returning, so the caller gets defaultValue only after
            // addReportItem has run.
            return callable.call();
        } catch (Throwable t) {
            Report.getInstance().addReportItem(MapBuilder.create()
                    .put("event_id", "translate.common.error")
                    .put("error_message", t.getMessage())
                    .build());
            return defaultValue;
        }
    }

    /**
     * Delegates with a null fallback, so a failed call and a call that returns null look the same
     * to the caller.
     */
    public static <T> T runCatching(Callable<T> callable) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{callable}, null,
                "com.base.flotingplot.utils.RunCatching", true, 10000283, new Class[]{Callable.class}, Object.class);
        if (result.isSupported) {
            return (T) result.result;
        }
        return runCatching(callable, null);
    }
}
