/*
 * Pins small rules of three util classes: when UrlUtils adds an http scheme, when ApkUpdater
 * reports an update, and how XrayConfigOverrides swaps the quoted "UUID" placeholder in a string
 * and in a file. TemporaryFolder gives each test fresh files.
 */
package com.garvolia.sview.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void urlsGetHttpUnlessTheyHaveAKnownScheme() {
        assertEquals("", UrlUtils.normalizeToHttpUrl(null));
        assertEquals("", UrlUtils.normalizeToHttpUrl("  "));
        assertEquals("http://ftp.example", UrlUtils.normalizeToHttpUrl(" ftp.example "));
        assertEquals("HTTPS://A.example", UrlUtils.normalizeToHttpUrl("HTTPS://A.example"));
        assertEquals("about:blank", UrlUtils.normalizeToHttpUrl("about:blank"));
        assertEquals("about:blank", UrlUtils.normalizeDefaultNewTabUrl(" "));
    }

    @Test
    public void anyOtherRemoteVersionIsAnUpdate() {
        // Equal versions after trimming mean no update, and a blank remote version means none
        // either. "1.9" to "1.10" must count, so string order cannot decide.
        assertFalse(ApkUpdater.isUpdateAvailable("1.0", ""));
        assertTrue(ApkUpdater.isUpdateAvailable(null, "1.0"));
        assertFalse(ApkUpdater.isUpdateAvailable(" 1.2 ", "1.2"));
        assertTrue(ApkUpdater.isUpdateAvailable("1.9", "1.10"));
    }

    @Test
    public void overridesReplaceOnlyTheQuotedPlaceholder() throws Exception {
        String id = XrayConfigOverrides.OVERRIDE_USER_ID;
        // Only the exact token "UUID" inside quotes is swapped. Lower-case "uuid" and "UUID"
        // within a longer string stay as they are.
        assertEquals("{\"id\":\"" + id + "\",\"a\":\"uuid\",\"b\":\"my UUID\"}",
                XrayConfigOverrides.applyToJsonString("{\"id\":\"UUID\",\"a\":\"uuid\",\"b\":\"my UUID\"}"));
        assertNull(XrayConfigOverrides.applyToJsonString(null));

        File file = folder.newFile();
        // An empty file gives false. A second call after the swap still gives true, and the file
        // keeps its own spacing with a single replacement.
        assertFalse(XrayConfigOverrides.applyToFile(file));
        Files.write(file.toPath(), "{\"id\": \"UUID\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(XrayConfigOverrides.applyToFile(file));
        assertTrue(XrayConfigOverrides.applyToFile(file));
        assertEquals("{\"id\": \"" + id + "\"}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
