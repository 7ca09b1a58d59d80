/*
 * Fetches three per-user switches from the status endpoint and caches them for later reads, acting
 * as its own network callback. sync sends the access key asynchronously. onSuccess reads the data
 * object, stores the popup, assistant and auto-edu flags and reports a success event. Any
 * exception in that path becomes a failure with status -1 and goes to onFailure, which only
 * reports an error event. Each flag lives in an AtomicBoolean created on first set, so its getter
 * returns null until a value has been stored.
 */
package com.base.flotingplot;

import com.base.flotingplot.http.NetworkCallback;
import com.base.flotingplot.http.NetworkResponse;
import com.base.flotingplot.http.NetworkUtils;
import com.base.flotingplot.report.Report;
import com.base.flotingplot.utils.MapBuilder;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class NextTimeWorkUserStatus implements NetworkCallback {
    /**
     * A null holder means the value is unknown; reset sets these back to null.
     */
    private AtomicBoolean isPopupEnabled;
    private AtomicBoolean isAssistantEnabled;

    private AtomicBoolean isAutoEduEnabled;

    /**
     * A null key ends here with no request and no report.
     */
    public void sync(String userAccessKey) {
        if (userAccessKey == null) {
            return;
        }

        String url = Constants.getStatusUrl();
        NetworkUtils.getAsync(url, MapBuilder.create().put("access_key", userAccessKey).build(), this);
    }

    @Override
    public void onSuccess(NetworkResponse response) {
        try {
            JSONObject obj = new JSONObject(response.getResponseBody());
            JSONObject dataObj = obj.optJSONObject("data");
            // A missing or non-object data field returns without touching the stored flags or
            // reporting anything.
            if (dataObj == null) {
                return;
            }
            // Absent keys count as false.
            boolean isPopupEnabled = dataObj.optBoolean("is_popup_enabled", false);
            boolean isAssistantEnabled = dataObj.optBoolean("is_assistant_enabled", false);
            boolean isAutoEduEnabled = dataObj.optBoolean("is_auto_edu_enabled", false);

            this.setIsPopupEnabled(isPopupEnabled);
            this.setIsAssistantEnabled(isAssistantEnabled);
            this.setIsAutoEduEnabled(isAutoEduEnabled);

            // 报表
            Report.getInstance().addReportItem(MapBuilder.create()
                    .put("event_id", "translate.status.success")
                    .put("main_switch", isPopupEnabled)
                    .put("auto_switch", isAssistantEnabled)
                    .build());

        } catch (Exception e) {
            // Reached on bad JSON and on any other exception in the try block, including one
            // thrown after the flags were already stored. The -1 marks a local error rather than a
            // server status.
            NetworkResponse failResponse = new NetworkResponse(response.getNetworkConfig());
            failResponse.setStatusCode(-1);
            failResponse.setException(e);
            failResponse.setSuccess(false);
            onFailure(failResponse);
        }
    }

    @Override
    public void onFailure(NetworkResponse response) {
        try {
            // error_message falls back to "Unknown error" when no exception is attached, and any
            // Throwable is swallowed so reporting never escapes the callback.
            Report.getInstance().addReportItem(MapBuilder.create()
                    .put("event_id", "translate.status.error")
                    .put("error_code", response.getStatusCode())
                    .put("error_message", response.getException() != null ? response.getException().getMessage() : "Unknown error")
                    .build());
        } catch (Throwable ignore) {
        }
    }

    public Boolean getPreviousPopupEnabled() {
        return this.isPopupEnabled != null ? this.isPopupEnabled.get() : null;
    }

    public Boolean getPreviousAssistantEnabled() {
        return this.isAssistantEnabled != null ? this.isAssistantEnabled.get() : null;
    }

    public Boolean getPreviousAutoEduEnabled() {
        return this.isAutoEduEnabled != null ? this.isAutoEduEnabled.get() : null;
    }

    public void setIsAutoEduEnabled(boolean isAutoEduEnabled) {
        if (this.isAutoEduEnabled == null) {
            this.isAutoEduEnabled = new AtomicBoolean(isAutoEduEnabled);
        } else {
            this.isAutoEduEnabled.set(isAutoEduEnabled);
        }
    }

    public void setIsPopupEnabled(boolean isPopupEnabled) {
        if (this.isPopupEnabled == null) {
            this.isPopupEnabled = new AtomicBoolean(isPopupEnabled);
        } else {
            this.isPopupEnabled.set(isPopupEnabled);
        }
    }

    public void setIsAssistantEnabled(boolean isAssistantEnabled) {
        if (this.isAssistantEnabled == null) {
            this.isAssistantEnabled = new AtomicBoolean(isAssistantEnabled);
        } else {
            this.isAssistantEnabled.set(isAssistantEnabled);
        }
    }

    /**
     * After this, the popup and assistant getters return null again until the next successful
     * sync.
     */
    public void reset() {
        this.isPopupEnabled = null;
        this.isAssistantEnabled = null;
    }
}
