/*
 * Stand-in for the tracking SDK. It sends nothing: each event is written to the log under the
 * tag "Track" as "<kind> <fields...> <data>".
 */
package com.base.trackingdata;

import android.util.Log;

import java.util.Map;

public class Track {
    public static final String TAG = "Track";
    private static final Track INSTANCE = new Track();

    public static Track getInstance() {
        return INSTANCE;
    }

    public void reportClickEvent(boolean force, String eventId, String pageName, String pageId,
                                 String referPage, Map<String, String> data) {
        log("click", force, eventId, pageName, pageId, referPage, data);
    }

    public void reportPageViewEvent(boolean force, String eventId, String pageName, String pageId,
                                    String referPage, Map<String, String> data) {
        log("pageView", force, eventId, pageName, pageId, referPage, data);
    }

    public void reportCustomEvent(boolean force, String pageName, String eventId, String objectId,
                                  String extra, Map<String, String> data) {
        log("custom", force, pageName, eventId, objectId, extra, data);
    }

    public void reportCustomEvent(boolean force, String pageName, String eventId, String objectId,
                                  int level, Map<String, String> data) {
        log("custom", force, pageName, eventId, objectId, "level=" + level, data);
    }

    public void reportProductEvent(String product, String eventId, Map<String, String> data) {
        Log.i(TAG, "product " + product + " " + eventId + " " + data);
    }

    private void log(String kind, boolean force, String a, String b, String c, String d, Map<String, String> data) {
        Log.i(TAG, kind + " force=" + force + " " + a + " " + b + " " + c + " " + d + " " + data);
    }
}
