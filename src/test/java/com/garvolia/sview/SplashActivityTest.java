/*
 * Checks where SplashActivity leads under Robolectric, with ConfigServer instances on ports 1980
 * to 1983 serving a shared data directory or temporary copies of parts of it. launchSplash polls
 * until the splash either starts an activity or shows a dialog. Each test then asserts which of
 * the two happened, what ConfigDownloader's files hold, and whether XrayService was started. Any
 * server stored in the server field is stopped after each test.
 */
package com.garvolia.sview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.garvolia.sview.util.ConfigDownloader;
import com.garvolia.sview.util.ServerEndpoint;
import com.garvolia.sview.util.XrayConfigOverrides;
import com.garvolia.sview.xray.XrayService;

import configserver.ConfigServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final File DATA = new File("stubs/config-server/data");
    private static final File KEYS = new File("target/stub-tls/server.p12");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ConfigServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Launches the splash and waits for the screen it leads to: an Intent or a Dialog. */
    private Object launchSplash() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Each of up to 1000 rounds sleeps 20 ms in real time so the download thread can progress,
        // then idles the main looper by 3 seconds so posted and delayed callbacks run. A started
        // activity is checked before a dialog.
        for (int i = 0; i < 1000; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) return next;
            if (ShadowDialog.getLatestDialog() != null) return ShadowDialog.getLatestDialog();
        }
        throw new AssertionError("the splash screen led nowhere");
    }

    private static String message(Object dialog) {
        return ((TextView) ((Dialog) dialog).findViewById(android.R.id.message)).getText().toString();
    }

    private File copyData(String... names) throws Exception {
        File dir = folder.newFolder();
        for (String name : names) Files.copy(new File(DATA, name).toPath(), new File(dir, name).toPath());
        return dir;
    }

    @Test
    public void downloadsFromLaterServerStartsXrayAndOpensHome() throws Exception {
        // Only port 1983 answers, so the splash must pass over the unreachable ports and still
        // download both files from this one.
        server = ConfigServer.start(DATA, KEYS, 1983);
        Intent home = (Intent) launchSplash();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        String xray = new String(Files.readAllBytes(ConfigDownloader.getXrayConfigFile(app).toPath()), StandardCharsets.UTF_8);
        // The saved xray.json must carry the overridden user id, showing that the stored copy is
        // patched rather than the raw server file.
        assertTrue(xray.contains("\"id\": \"" + XrayConfigOverrides.OVERRIDE_USER_ID + "\""));
        // index_logo.json, by contrast, must be stored unchanged from what the server holds.
        assertEquals(new String(Files.readAllBytes(new File(DATA, "index_logo.json").toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(ConfigDownloader.getIndexLogoFile(app).toPath()), StandardCharsets.UTF_8));
        assertEquals(XrayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals("SView via config server", ((TextView) main.findViewById(R.id.logo_text)).getText().toString());
    }

    @Test
    public void splashDestroyedDuringDownloadNeitherStartsXrayNorOpensHome() throws Exception {
        server = ConfigServer.start(DATA, KEYS, 1983);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        // The executor field is read by reflection so the test can wait for the download thread to
        // end after the activity is destroyed.
        Field worker = SplashActivity.class.getDeclaredField("downloadExecutor");
        worker.setAccessible(true);
        controller.destroy();
        // Once the executor terminates, the looper is idled so any result the worker posted would
        // run before the null checks below.
        assertTrue(((ExecutorService) worker.get(controller.get())).awaitTermination(30, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noServerAndNoCacheShowsUnreachableDialog() throws Exception {
        // With no server running and nothing cached, the splash must show this exact dialog text
        // and never start XrayService.
        assertEquals("所有服务器均无法访问，请到官网下载最新的更新版本。", message(launchSplash()));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void missingXrayWithoutCacheShowsDownloadError() throws Exception {
        // This server holds only index_logo.json, so xray.json cannot be downloaded and, with no
        // cached copy, a different dialog text is expected.
        server = ConfigServer.start(copyData("index_logo.json"), KEYS, 1980);
        assertEquals("服务器配置文件获取失败，请退出应用重新进入", message(launchSplash()));
    }

    @Test
    public void noServerButCachedFilesGoesHome() throws Exception {
        // Cached copies of both files let the splash go home even though no server is reachable.
        Files.copy(new File(DATA, "xray.json").toPath(), ConfigDownloader.getXrayConfigFile(app).toPath());
        Files.copy(new File(DATA, "index_logo.json").toPath(), ConfigDownloader.getIndexLogoFile(app).toPath());
        assertEquals(MainActivity.class.getName(), ((Intent) launchSplash()).getComponent().getClassName());
    }

    @Test
    public void probeRejectsNonJsonAndOversizedBodies() throws Exception {
        File scalar = folder.newFolder();
        Files.write(new File(scalar, "index_logo.json").toPath(), "\"just text\"".getBytes(StandardCharsets.UTF_8));
        File oversized = folder.newFolder();
        StringBuilder big = new StringBuilder("[");
        while (big.length() <= 512 * 1024) big.append("1,");
        Files.write(new File(oversized, "index_logo.json").toPath(), big.append("1]").toString().getBytes(StandardCharsets.UTF_8));
        server = ConfigServer.start(scalar, KEYS, 1980);
        ConfigServer second = ConfigServer.start(oversized, KEYS, 1981);
        ConfigServer third = ConfigServer.start(DATA, KEYS, 1982);
        try {
            // Clearing the cached endpoint forces a fresh probe. The servers on 1980 and 1981
            // answer with a JSON scalar and with the oversized array, so the expected base URL is
            // the one on port 1982.
            ServerEndpoint.invalidate();
            assertEquals("https://server2.example:1982", ServerEndpoint.resolveActiveBaseUrl());
        } finally {
            second.stop();
            third.stop();
        }
    }
}
