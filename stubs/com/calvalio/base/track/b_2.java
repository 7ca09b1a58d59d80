/*
 * Stand-in for the publisher base lib's event reporter: it hands each event to the tracking SDK
 * as a custom event.
 */
package com.calvalio.base.track;

import com.base.trackingdata.Track;
import com.calvalio.base.constants.EventType;

public class b_2 {
    public static void a(String page, String event, EventType type, a_2 params) {
        Track.getInstance().reportCustomEvent(false, page, event, type.getType(), "",
                params == null ? null : params.params);
    }
}
