/*
 * Checks that the manifest's application is App and that its start logs applicationAttach with
 * App's class name as the first GSCPubCommon entry.
 */
package com.zennelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void manifestApplicationAttachesToPublisherSdk() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals("applicationAttach com.zennelia.sdk.App",
                ShadowLog.getLogsForTag("GSCPubCommon").get(0).msg);
    }
}
