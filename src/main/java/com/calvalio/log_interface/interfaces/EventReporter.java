/*
 * Static bridge from the logging facade to the Track singleton. dispatchEvent routes by a type
 * string to the click, page-view or custom reporter; reportCustomEvent2 and reportProductEvent2
 * call Track directly, and the product path renames one event before sending. Each method passes
 * null as the PatchProxy target because it is static, and wraps its Track call in a catch of
 * Throwable, so failures inside Track are swallowed rather than propagated to the caller.
 */
package com.calvalio.log_interface.interfaces;

import android.text.TextUtils;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.trackingdata.Track;
import com.calvalio.cobbler.patch.PatchProxy;

import java.util.Map;

public class EventReporter {

    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Reports a "click", "pageView" or "custom" event; other types are ignored.
     */
    public static void dispatchEvent(String eventType,
                                     String eventId,
                                     String pageName,
                                     String pageId,
                                     String referPage,
                                     Map<String, String> data) {
        if (PatchProxy.proxy(new Object[]{eventType, eventId, pageName, pageId, referPage, data}, null, changeQuickRedirect, true, 16005,
                new Class[]{String.class, String.class, String.class, String.class, String.class, Map.class},
                void.class).isSupported) {
            return;
        }

        try {
            // The early return for an empty or null type also keeps the switch away from a null
            // string, which would throw NullPointerException.
            if (TextUtils.isEmpty(eventType)) {
                return;
            }
            switch (eventType) {
                case "click":
                    // Each branch passes the same six arguments in the same order, so the only
                    // difference between event kinds is which Track method is called.
                    Track.getInstance().reportClickEvent(true, eventId, pageName, pageId, referPage, data);
                    break;
                case "pageView":
                    Track.getInstance().reportPageViewEvent(true, eventId, pageName, pageId, referPage, data);
                    break;
                case "custom":
                    Track.getInstance().reportCustomEvent(true, eventId, pageName, pageId, referPage, data);
                    break;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * report custom event
     */
    public static void reportCustomEvent2(String pageName,
                                          String eventName,
                                          String objectId,
                                          String extra,
                                          Map<String, String> data) {
        if (PatchProxy.proxy(new Object[]{pageName, eventName, objectId, extra, data}, null, changeQuickRedirect, true, 16006,
                new Class[]{String.class, String.class, String.class, String.class, Map.class}, void.class).isSupported) {
            return;
        }
        try {
            // Arguments map straight onto Track's custom-event parameters after the leading true,
            // so here pageName comes first, whereas dispatchEvent puts eventId first.
            Track.getInstance().reportCustomEvent(true, pageName, eventName, objectId, extra, data);
        } catch (Throwable t) {
        }
    }


    /**
     * report product event
     */
    public static void reportProductEvent2(String product,
                                           String eventName,
                                           Map<String, String> data) {
        if (PatchProxy.proxy(new Object[]{product, eventName, data}, null, changeQuickRedirect, true, 16007,
                new Class[]{String.class, String.class, Map.class}, void.class).isSupported) {
            return;
        }
        String reportedEventName = eventName;
        try {
            // Only this exact event id is rewritten, sending "phone_login.finish.click" as
            // "phone_login.finish.api"; any other name, including null, passes through unchanged
            // because equals is called on the constant.
            if ("phone_login.finish.click".equals(eventName)) {
                reportedEventName = "phone_login.finish.api";
            }
            Track.getInstance().reportProductEvent(product, reportedEventName, data);
        } catch (Throwable t) {
        }
    }

}
