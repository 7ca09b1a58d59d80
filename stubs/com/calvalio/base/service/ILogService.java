/*
 * Stand-in for the publisher base lib's logging service interface.
 */
package com.calvalio.base.service;

import android.content.Context;

import com.calvalio.base.constants.EventType;

import java.util.Map;

public interface ILogService {
    void init(Context context);

    void logData(String category, String type, String action, Map<String, String> data);

    void logData(String category, String type, String action, String label, Map<String, String> data);

    void trackDataClick(String pageName, String eventId, String pageType, String referPage, Map<String, String> data);

    void trackDataPageView(String pageName, String eventId, String pageType, String referPage, Map<String, String> data);

    void trackProductEvent(String phase, String type2, EventType eventType, Map<String, String> data);

    void trackProductEvent(String product, String eventId, Map<String, String> data);
}
