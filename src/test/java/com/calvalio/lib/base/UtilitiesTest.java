/*
 * Robolectric tests for LaserUploadLogRequest's builder and for ProcessUtils2's stored process
 * name. The first checks that build keeps the attachment list itself, and that newBuilder carries
 * over the fields not overridden. The second checks that the package name marks the main process,
 * and that a name set in the static processName field is returned from then on.
 */
package com.calvalio.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calvalio.lib.base.laser.LaserUploadLogRequest;
import com.calvalio.lib.base.utils.ProcessUtils2;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @After
    public void forgetProcessName() {
        // processName is static, so it is cleared after each test to keep a stored name out of the
        // next one.
        ProcessUtils2.processName = null;
    }

    @Test
    public void laserRequestBuildsAndCopies() {
        List<File> attaches = Arrays.asList(new File("a.log"), new File("b.log"));
        LaserUploadLogRequest request = new LaserUploadLogRequest.Builder().setAttaches(attaches).setDate("2026-12-16")
                .setTaskFrom("game").setTaskType("crash").build();
        // assertSame: the request holds the very list passed in, not a copy.
        assertSame(attaches, request.getAttaches());
        assertEquals("2026-12-16", request.getDate());
        assertEquals("game", request.getTaskFrom());
        assertEquals("crash", request.getTaskType());

        LaserUploadLogRequest copy = request.newBuilder().setTaskType("anr").build();
        assertEquals("anr", copy.getTaskType());
        assertEquals("game", copy.getTaskFrom());
        assertSame(attaches, copy.getAttaches());
        // A builder given no date builds an empty date string, not null.
        assertEquals("", new LaserUploadLogRequest.Builder().build().getDate());
    }

    @Test
    public void processNameTellsTheMainProcess() {
        // Cleared first, so getProcessName has to find the name rather than reuse one.
        ProcessUtils2.processName = null;
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                ProcessUtils2.getProcessName(RuntimeEnvironment.getApplication()));
        assertTrue(ProcessUtils2.isMainProcess());
        // the name is kept once found: a secondary process's name answers from then on
        ProcessUtils2.processName = "com.zennelia.sdk:download";
        assertEquals("com.zennelia.sdk:download", ProcessUtils2.getProcessName());
        assertFalse(ProcessUtils2.isMainProcess());
    }
}
