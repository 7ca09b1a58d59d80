/*
 * Wraps a Runnable so that a null target is skipped, and any throwable it raises is printed and
 * reported as an error event instead of propagating to the caller.
 */
package com.base.flotingplot.callback;

import com.base.flotingplot.report.Report;
import com.base.flotingplot.utils.MapBuilder;

public class GuardRunnable implements Runnable {
    private final Runnable runnable;

    public GuardRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            if (runnable != null) {
                runnable.run();
            }
        } catch (Throwable th) {
            th.printStackTrace();
            trackData(th.getMessage());
        }
    }

    /**
     * Failures while reporting are ignored, so the guard itself never throws.
     */
    private void trackData(String result) {
        try {
            Report.getInstance().addReportItem(MapBuilder.create()
                    .put("error", result)
                    .put("event_id", "translate.guard.error")
                    .build());
        } catch (Throwable ignore) {
        }

    }
}
