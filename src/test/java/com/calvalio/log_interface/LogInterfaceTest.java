/*
 * Drives LogInterface through its ILogService interface and compares what it records under Track's
 * log tag against exact strings. tracked returns the logged messages in order, so each expected
 * list must match the calls one for one and in sequence. The strings pin the mapping of each call.
 * Clicks and page views carry force=true. logData becomes a custom event. trackProductEvent joins
 * its name, action and event type into one dotted event name unless given a ready-made name.
 */
package com.calvalio.log_interface;

import static org.junit.Assert.assertEquals;

import com.base.trackingdata.Track;
import com.calvalio.base.constants.EventType;
import com.calvalio.base.service.ILogService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogInterfaceTest {
    private final ILogService log = new LogInterface();
    private final Map<String, String> data = Collections.singletonMap("k", "v");

    /**
     * Collects only message text, in the order the entries were logged.
     */
    private static List<String> tracked() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Track.TAG)) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void eachCallReachesTrackingAsItsEvent() {
        log.trackDataClick("home", "btn_login", "page-1", "splash", data);
        log.trackDataPageView("home", "pv_home", "page-1", "splash", data);
        // The four-argument logData leaves one field empty, which shows as the double space before
        // timeout.
        log.logData("net", "api_log", "timeout", data);
        log.logData("net", "api_log", "timeout", "label-1", data);
        log.trackProductEvent("login", "finish", EventType.API, data);
        log.trackProductEvent("pay", "pay.order.create", data);
        assertEquals(List.of(
                "click force=true btn_login home page-1 splash {k=v}",
                "pageView force=true pv_home home page-1 splash {k=v}",
                "custom force=true api_log net  timeout {k=v}",
                "custom force=true api_log net timeout label-1 {k=v}",
                "product login login.finish.api {k=v}",
                "product pay pay.order.create {k=v}"), tracked());
    }

    @Test
    public void emptyTypeNullDataAndTheRenamedEvent() {
        // An empty type is recorded as tech_log.
        log.logData("net", "", "timeout", data);
        // Null data is recorded as an empty map rather than failing.
        log.logData("net", "api_log", "timeout", "label-1", null);
        // For phone_login the recorded event ends in api even though EventType.CLICK is passed;
        // the test pins that mapping.
        log.trackProductEvent("phone_login", "finish", EventType.CLICK, null);
        log.trackProductEvent("pay", "pay.order.create", null);
        assertEquals(List.of(
                "custom force=true tech_log net  timeout {k=v}",
                "custom force=true api_log net timeout label-1 {}",
                "product phone_login phone_login.finish.api {}",
                "product pay pay.order.create {}"), tracked());
    }
}
