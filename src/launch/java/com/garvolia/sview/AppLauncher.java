/*
 * Drives the app end to end under Robolectric. It starts a ConfigServer on each port listed in the
 * config.ports property and builds the manifest's launcher activity. It then polls the main looper
 * until that activity starts another activity or shows a dialog. Along the way, the first
 * started-service intent is built into a real XrayService, so the core runs when the app asks for
 * it. On reaching the home screen, it lays that screen out at a fixed size and prints its logo
 * text, shortcut labels and tab count.
 */
package com.garvolia.sview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvolia.sview.xray.XrayService;

import configserver.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric the way Android does: the Application, then the manifest's
 * launcher activity, with the config server stand-in on the ports in -Dconfig.ports (default
 * 1980) and XrayService, with its stand-in core, started when the app starts it. It follows the
 * app to the screen it reaches and prints what that screen shows. It checks nothing: it is a
 * launcher, not a test. See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        // The property is a comma-separated list, so "1980,1981" starts listeners on both ports. A
        // blank entry or a non-number throws NumberFormatException before any server starts.
        int[] ports = Arrays.stream(System.getProperty("config.ports", "1980").split(","))
                .mapToInt(Integer::parseInt).toArray();
        ConfigServer server = ConfigServer.start(new File("stubs/config-server/data"),
                new File("target/stub-tls/server.p12"), ports);
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the launch intent through the package manager starts whichever activity the
        // manifest marks as launcher, rather than a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ServiceController<XrayService> xray = null;
        try {
            // 1500 rounds of a 20 ms real sleep give background threads at least 30 seconds of
            // wall time to post their results to the main looper.
            for (int i = 0; i < 1500; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                Intent service = shadowOf(app).getNextStartedService();
                // Only the first started-service intent is built into a service.
                // getNextStartedService pops the queue, so later intents, such as a stop request,
                // are drained and ignored.
                if (service != null && xray == null) {
                    // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand, which is
                    // where XrayService reads its config and starts the core.
                    xray = Robolectric.buildService(XrayService.class, service).create().startCommand(0, 1);
                    System.out.println("XrayService started");
                }
                Intent next = shadowOf(splash).getNextStartedActivity();
                if (next != null) {
                    // The started intent is used to build MainActivity, so its extras reach the
                    // home screen as they would on a device.
                    showHome(Robolectric.buildActivity(MainActivity.class, next).setup().get());
                    return;
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null) {
                    System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
                    return;
                }
            }
            System.out.println("The splash screen led nowhere");
        } finally {
            // Destroying the service runs its onDestroy, which stops the core. The server is
            // stopped afterwards, whether the loop returned, ran out or threw.
            if (xray != null) xray.destroy();
            server.stop();
        }
    }

    private static void showHome(MainActivity home) {
        System.out.println("Home screen: " + ((TextView) home.findViewById(R.id.logo_text)).getText());
        RecyclerView grid = home.findViewById(R.id.shortcut_grid);
        // A RecyclerView creates no child views until it is measured and laid out. The 1080 by
        // 1920 layout is what gives it children, and only the shortcuts that fit in that area are
        // printed.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("Shortcut: " + ((TextView) grid.getChildAt(i).findViewById(R.id.shortcut_label)).getText());
        }
        System.out.println("Tabs: " + ((TextView) home.findViewById(R.id.btn_tabs)).getText());
    }
}
