/*
 * Checks how ShortcutRepository builds a HomeConfig from downloaded text. Each test writes that
 * text to the file that ConfigDownloader.getIndexLogoFile names. It then loads the config with
 * loadHomeConfigFromAssets and the asset name index_logo.json. The assertions cover shortcuts,
 * banners, top bar text, the new-tab URL and update fields for a bare array, a full object, empty
 * text and cut-off JSON.
 */
package com.garvolia.sview.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garvolia.sview.util.ConfigDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShortcutRepositoryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Files.write with no options truncates the file, so each call replaces what an earlier call
     * in the same test wrote.
     */
    private HomeConfig load(String downloaded) throws Exception {
        Files.write(ConfigDownloader.getIndexLogoFile(app).toPath(), downloaded.getBytes(StandardCharsets.UTF_8));
        return ShortcutRepository.loadHomeConfigFromAssets(app, "index_logo.json");
    }

    @Test
    public void bareArrayGivesShortcutsOnlyAndDropsThoseWithoutUrl() throws Exception {
        // Only the first entry has a non-blank url, and a url of spaces counts as none, so one
        // shortcut is left. A bare array carries no top bar or new-tab fields, so the defaults are
        // expected.
        HomeConfig config = load("[{\"url\":\"https://a.example\",\"label\":\"A\"},{\"label\":\"none\"},{\"url\":\"  \"}]");
        assertEquals(1, config.shortcuts.size());
        assertEquals("A", config.shortcuts.get(0).label);
        assertEquals("OKExplorer", config.topBarText);
        assertEquals("about:blank", config.defaultNewTabUrl);
    }

    @Test
    public void objectKeepsOnlyCompleteEntriesAndTrimsUpdateFields() throws Exception {
        // An empty "default" still gives about:blank, " 2.0 " is trimmed to "2.0" and a blank
        // download URL becomes null. A logo entry without a url is dropped. A banner needs both a
        // non-blank image and a url, so of the four only c.example survives; the " " image counts
        // as blank.
        HomeConfig config = load("{\"default\":\"\",\"app_version\":\" 2.0 \",\"app_download_url\":\"  \","
                + "\"index_logo\":[{\"logo\":\"l\"},{\"url\":\"https://b.example\"}],"
                + "\"index_banner\":[{\"image\":\"i\",\"url\":\"https://c.example\"},{\"image\":\"i\"},"
                + "{\"url\":\"https://d.example\"},{\"image\":\" \",\"url\":\"https://e.example\"}]}");
        assertEquals("https://b.example", config.shortcuts.get(0).url);
        assertEquals(1, config.shortcuts.size());
        assertEquals("https://c.example", config.banners.get(0).url);
        assertEquals(1, config.banners.size());
        assertEquals("about:blank", config.defaultNewTabUrl);
        assertEquals("2.0", config.appVersion);
        assertNull(config.appDownloadUrl);
    }

    @Test
    public void emptyDownloadFallsBackToAssetAndBrokenTextGivesDefaults() throws Exception {
        // Empty text is expected to give "SView", unlike the "OKExplorer" that unparsable text
        // yields, and neither case may throw.
        assertEquals("SView", load("").topBarText);
        HomeConfig broken = load("{\"top_bar\":");
        assertEquals("OKExplorer", broken.topBarText);
        assertTrue(broken.shortcuts.isEmpty());
    }
}
