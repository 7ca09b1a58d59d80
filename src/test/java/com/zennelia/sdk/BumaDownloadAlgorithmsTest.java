/*
 * Plain JUnit tests of BumaDownloadAlgorithms.verifyDownloadedFile. A file is written under a
 * temporary folder and checked against three inputs: an expected size, a download path whose last
 * segment is the expected name, and an extra string that feeds into the name. NAME fits CONTENT
 * and EXTRA exactly, so changing the size, the extra or one character of the name must each raise
 * VerifierException.
 */
package com.zennelia.sdk;

import static org.junit.Assert.assertThrows;

import com.calvalio.lib.downloader.VerifierException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BumaDownloadAlgorithmsTest {
    // 39 bytes: more than one 32-byte stripe of the hash. The name is base32(SHA-1(xxh64 BE,
    // length BE, extra)), worked out apart from the code under test.
    private static final byte[] CONTENT = "Nobody inspects the spammish repetition".getBytes(StandardCharsets.UTF_8);
    private static final String EXTRA = "character/chr1001.bundle";
    private static final String NAME = "T7WC4H66VCIUNQZEGPMEX2N3SSUA2UFM";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileNamedByItsHashPasses() throws Exception {
        File file = write(NAME);
        BumaDownloadAlgorithms.verifyDownloadedFile(file, CONTENT.length, "dat/ab/" + NAME, EXTRA);
        // names compare case-insensitively
        BumaDownloadAlgorithms.verifyDownloadedFile(file, CONTENT.length, "dat/ab/" + NAME.toLowerCase(), EXTRA);
    }

    @Test
    public void wrongSizeOrWrongNameFails() throws Exception {
        File file = write(NAME);
        assertThrows(VerifierException.class,
                () -> BumaDownloadAlgorithms.verifyDownloadedFile(file, CONTENT.length + 1, "dat/ab/" + NAME, EXTRA));
        // Appending to the extra changes the name the verifier derives, so the unchanged NAME no
        // longer fits.
        assertThrows(VerifierException.class,
                () -> BumaDownloadAlgorithms.verifyDownloadedFile(file, CONTENT.length, "dat/ab/" + NAME, EXTRA + "x"));
        // Replacing the first character keeps the name's length but breaks the match.
        assertThrows(VerifierException.class,
                () -> BumaDownloadAlgorithms.verifyDownloadedFile(file, CONTENT.length, "dat/ab/A" + NAME.substring(1), EXTRA));
    }

    private File write(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // The file holds the same bytes in every test; only the arguments to the verifier vary.
        Files.write(file.toPath(), CONTENT);
        return file;
    }
}
