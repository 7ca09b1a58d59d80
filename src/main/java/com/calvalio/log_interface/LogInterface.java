/*
 * Implements the ILogService logging contract by forwarding each call to EventReporter's static
 * reporters. Click and page-view tracking go through dispatchEvent with a fixed type string,
 * custom logs through reportCustomEvent2, and product events through reportProductEvent2; every
 * reporting method first lets PatchProxy handle the call. Null data maps become empty HashMaps on
 * the product-event paths and in the five-argument logData, while the other methods pass data on
 * as given. init does nothing, so no setup is needed before logging.
 */
package com.calvalio.log_interface;

import android.content.Context;
import android.text.TextUtils;

import com.base.autopathbase.ChangeQuickRedirect;
import com.calvalio.base.constants.EventType;
import com.calvalio.base.service.ILogService;
import com.calvalio.cobbler.patch.PatchProxy;
import com.calvalio.log_interface.interfaces.EventReporter;

import java.util.HashMap;
import java.util.Map;

public class LogInterface implements ILogService {

    public static ChangeQuickRedirect changeQuickRedirect;

    @Override
    public void init(Context context) {

    }

    @Override
    public void logData(String category, String type, String action, Map<String, String> data) {
        if (PatchProxy.proxy(new Object[]{category, type, action, data}, this, changeQuickRedirect, false, 16001,
                new Class[]{String.class, String.class, String.class, Map.class}, void.class).isSupported) {
            return;
        }
        // An empty or null type defaults to "tech_log" and fills reportCustomEvent2's pageName
        // slot; category fills eventName, objectId is always empty, and action fills extra. The
        // data map is passed on as given, even when null.
        EventReporter.reportCustomEvent2(TextUtils.isEmpty(type) ? "tech_log" : type,
                category, "", action, data);
    }

    @Override
    public void trackDataClick(String pageName, String eventId, String pageType, String referPage,
                               Map<String, String> data) {
        if (PatchProxy.proxy(new Object[]{pageName, eventId, pageType, referPage, data}, this, changeQuickRedirect, false, 15999,
                new Class[]{String.class, String.class, String.class, String.class, Map.class}, void.class).isSupported) {
            return;
        }
        // pageType is passed in dispatchEvent's pageId slot; the other arguments keep their
        // meaning, with eventId moved ahead of pageName to match that signature.
        EventReporter.dispatchEvent("click", eventId, pageName, pageType,
                referPage, data);
    }

    @Override
    public void trackDataPageView(String pageName, String eventId, String pageType, String referPage,
                                  Map<String, String> data) {
        if (PatchProxy.proxy(new Object[]{pageName, eventId, pageType, referPage, data}, this, changeQuickRedirect, false, 16000,
                new Class[]{String.class, String.class, String.class, String.class, Map.class}, void.class).isSupported) {
            return;
        }
        EventReporter.dispatchEvent("pageView", eventId, pageName, pageType,
                referPage, data);
    }

    @Override
    public void trackProductEvent(String phase, String type2, EventType eventType, Map<String, String> data) {
        if (PatchProxy.proxy(new Object[]{phase, type2, eventType, data}, this, changeQuickRedirect, false, 16003,
                new Class[]{String.class, String.class, EventType.class, Map.class}, void.class).isSupported) {
            return;
        }
        if (data == null) {
            data = new HashMap<>();
        }

        // Example: phase "login", type2 "finish" and an event type whose getType() is "click" give
        // "login.finish.click"; phase is also sent as the product. A null eventType throws
        // NullPointerException here.
        String eventId = phase + "." + type2 + "." + eventType.getType();
        EventReporter.reportProductEvent2(phase, eventId, data);
    }

    @Override
    public void logData(String category, String type, String action, String label, Map<String, String> data) {
        if (PatchProxy.proxy(new Object[]{category, type, action, label, data}, this, changeQuickRedirect, false, 16002,
                new Class[]{String.class, String.class, String.class, String.class, Map.class}, void.class).isSupported) {
            return;
        }
        Map<String, String> tempData;
        if (data == null) {
            tempData = new HashMap<>();
        } else {
            // A copy is passed, so changes made downstream to the map do not reach the caller's
            // map; a null map becomes an empty one.
            tempData = new HashMap<>(data);
        }
        // Unlike the four-argument logData, type is not defaulted here, and action and label fill
        // the objectId and extra slots.
        EventReporter.reportCustomEvent2(type, category, action, label, tempData);
    }

    @Override
    public void trackProductEvent(String product, String eventId, Map<String, String> data) {
        if (PatchProxy.proxy(new Object[]{product, eventId, data}, this, changeQuickRedirect, false, 16004,
                new Class[]{String.class, String.class, Map.class}, void.class).isSupported) {
            return;
        }
        if (data == null) {
            data = new HashMap<>();
        }
        // data has already been replaced with an empty map when null, so the reporter never
        // receives a null map from this path.
        EventReporter.reportProductEvent2(product, eventId, data);
    }

}
