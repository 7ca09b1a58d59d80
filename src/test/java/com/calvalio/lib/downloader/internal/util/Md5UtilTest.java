/*
 * Checks that Md5Util returns a lowercase hex MD5 digest both for a string and for a file's UTF-8
 * contents, and returns an empty string for a file that does not exist rather than throwing.
 */
package com.calvalio.lib.downloader.internal.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Md5UtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void lowerCaseHexOfTextAndFile() throws Exception {
        assertEquals("5d41402abc4b2a76b9719d911017c592", Md5Util.md5("hello"));
        File file = folder.newFile();
        Files.write(file.toPath(), "Nobody inspects the spammish repetition".getBytes(StandardCharsets.UTF_8));
        assertEquals("bb649c83dd1ea5c9d9dec9a18df0ffe9", Md5Util.md5(file));
        assertEquals("", Md5Util.md5(new File(folder.getRoot(), "missing")));
    }
}
