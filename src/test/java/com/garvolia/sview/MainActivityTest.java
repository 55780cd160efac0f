/*
 * Checks MainActivity's home screen under Robolectric. Each test writes a home config into the
 * file that ConfigDownloader names, or writes nothing so the bundled asset is used, then launches
 * the activity and inspects its views and the intents it starts. Taps must start BrowserActivity
 * with the url, open_in_new_tab, default_url, show_tab_switcher or show_bookmarks extras. The tab
 * count comes from a BrowserActivity built in the same process. The update flow is followed
 * through the shadow DownloadManager and its completion broadcast. An edge swipe must stop
 * XrayService and finish the activity.
 */
package com.garvolia.sview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;


import com.garvolia.sview.util.ConfigDownloader;
import com.garvolia.sview.web.BrowserActivity;
import com.garvolia.sview.xray.XrayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The template's %s sits just before the closing brace, so extra JSON must begin with a comma,
     * as in ",\"app_version\":\"2.0\"". An empty string leaves the base config unchanged.
     */
    private static final String CONFIG = "{\"top_bar\":\"Downloaded bar\",\"default\":\"start.example\","
            + "\"index_logo\":[{\"logo\":\"\",\"url\":\"https://a.example\",\"label\":\"Alpha\"},"
            + "{\"logo\":\"\",\"url\":\"https://b.example\",\"label\":\"Beta\"}],"
            + "\"index_banner\":[{\"image\":\"http://127.0.0.1:9/banner.png\",\"url\":\"https://banner.example\"}]%s}";

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch(String extraJson) throws Exception {
        // Passing null writes no file, so the activity falls back to the bundled asset. This
        // relies on each Robolectric test starting with fresh app storage.
        if (extraJson != null) {
            Files.write(ConfigDownloader.getIndexLogoFile(app).toPath(),
                    String.format(CONFIG, extraJson).getBytes(StandardCharsets.UTF_8));
        }
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static View item(MainActivity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // A RecyclerView has no children until it is measured and laid out. getChildAt then
        // indexes the visible children, which match adapter positions only while the list is
        // unscrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private Intent nextBrowserIntent(MainActivity activity) {
        // getNextStartedActivity pops the queue, so consecutive taps must each be read back in
        // order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void homeShowsDownloadedConfigElseBundledAsset() throws Exception {
        MainActivity bundled = launch(null);
        // With no downloaded file, the title and the two shortcuts must come from the bundled
        // asset.
        assertEquals("SView", ((TextView) bundled.findViewById(R.id.logo_text)).getText().toString());
        assertEquals(2, ((RecyclerView) bundled.findViewById(R.id.shortcut_grid)).getAdapter().getItemCount());

        // An empty extra writes the base template, whose top_bar, two shortcuts and single banner
        // must replace the bundled values.
        MainActivity downloaded = launch("");
        assertEquals("Downloaded bar", ((TextView) downloaded.findViewById(R.id.logo_text)).getText().toString());
        assertEquals("Beta", ((TextView) item(downloaded, R.id.shortcut_grid, 1)
                .findViewById(R.id.shortcut_label)).getText().toString());
        assertEquals(1, ((RecyclerView) downloaded.findViewById(R.id.banner_list)).getAdapter().getItemCount());
    }

    @Test
    public void addressBarOpensNormalizedUrlInNewTab() throws Exception {
        MainActivity activity = launch("");
        EditText address = activity.findViewById(R.id.top_url);
        address.setText("example.com");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        Intent intent = nextBrowserIntent(activity);
        assertEquals("http://example.com", intent.getStringExtra("url"));
        assertTrue(intent.getBooleanExtra("open_in_new_tab", false));
        assertEquals("http://start.example", intent.getStringExtra("default_url"));

        address.setText("https://x.example/");
        activity.findViewById(R.id.btn_refresh).performClick();
        // Input that already has a scheme passes through unchanged, trailing slash included.
        assertEquals("https://x.example/", nextBrowserIntent(activity).getStringExtra("url"));

        address.setText("  ");
        activity.findViewById(R.id.btn_refresh).performClick();
        Intent empty = nextBrowserIntent(activity);
        // Blank input still opens a new tab but sends no url extra, leaving BrowserActivity to
        // load its default page.
        assertFalse(empty.hasExtra("url"));
        assertTrue(empty.getBooleanExtra("open_in_new_tab", false));
    }

    @Test
    public void shortcutAndBannerTapsOpenTheirUrls() throws Exception {
        MainActivity activity = launch("");
        item(activity, R.id.shortcut_grid, 0).performClick();
        assertEquals("https://a.example", nextBrowserIntent(activity).getStringExtra("url"));
        item(activity, R.id.banner_list, 0).performClick();
        assertEquals("https://banner.example", nextBrowserIntent(activity).getStringExtra("url"));
    }

    @Test
    public void tabsButtonShowsProviderCountAndOpensSwitcher() throws Exception {
        Intent open = new Intent(app, BrowserActivity.class).putExtra("open_in_new_tab", true);
        // setup handles the intent once and newIntent handles it again, so two tabs are open in
        // this process and the home tabs button must read 2 through the provider.
        Robolectric.buildActivity(BrowserActivity.class, open).setup().newIntent(open);

        MainActivity activity = launch("");
        TextView tabs = activity.findViewById(R.id.btn_tabs);
        assertEquals("2", tabs.getText().toString());
        tabs.performClick();
        assertTrue(nextBrowserIntent(activity).getBooleanExtra("show_tab_switcher", false));

        activity.findViewById(R.id.btn_menu).performClick();
        // Idling lets the popup menu be created before the latest one is fetched.
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu()
                .performIdentifierAction(R.id.menu_bookmarks, 0);
        assertTrue(nextBrowserIntent(activity).getBooleanExtra("show_bookmarks", false));
    }

    @Test
    public void updateHintShowsOnlyForAnotherVersion() throws Exception {
        // Version "1.0" must hide the hint while "2.0" must show it. With no app_download_url,
        // tapping the hint gives the no-URL toast.
        assertEquals(View.GONE, launch(",\"app_version\":\"1.0\"").findViewById(R.id.update_hint).getVisibility());
        MainActivity activity = launch(",\"app_version\":\"2.0\"");
        activity.findViewById(R.id.update_hint).performClick();
        assertEquals(app.getString(R.string.update_dialog_no_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateDownloadLeadsToInstallDialogOrFailureToast() throws Exception {
        MainActivity activity = launch(",\"app_version\":\"2.0\",\"app_download_url\":\"http://127.0.0.1:9/sview.apk\"");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_hint).getVisibility());
        activity.findViewById(R.id.update_hint).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.update_download_started), ShadowToast.getTextOfLatestToast());

        // Robolectric numbers downloads from 0.
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        DownloadManager.Request request = downloads.getRequest(0);
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
        assertEquals("http://127.0.0.1:9/sview.apk", shadowRequest.getUri().toString());
        // The first completion broadcast arrives before any file exists at the destination, so
        // despite STATUS_SUCCESSFUL the app must report a failed download.
        shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);

        app.sendBroadcast(done);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.update_download_failed), ShadowToast.getTextOfLatestToast());

        File apk = new File(shadowRequest.getDestination().getPath());
        // Writing a few bytes at the destination lets the second broadcast find a file, which
        // leads to the install dialog.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        app.sendBroadcast(done);
        ShadowLooper.idleMainLooper();
        AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(install.isShowing());
        // With install permission, a file that is no signed copy of this app is refused.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    private static MotionEvent touch(int action, float x) {
        // Each event has down time 0 and y fixed at 500; only x varies between calls.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 500, 0);
    }

    @Test
    public void edgeSwipeStopsXrayAndFinishes() throws Exception {
        MainActivity activity = launch("");
        View root = activity.findViewById(R.id.home_root);
        View.OnTouchListener listener = shadowOf(root).getOnTouchListener();

        // A drag from x=100 to 400 is not an edge swipe: the move is not consumed and the activity
        // stays open.
        listener.onTouch(root, touch(MotionEvent.ACTION_DOWN, 100));
        assertFalse(listener.onTouch(root, touch(MotionEvent.ACTION_MOVE, 400)));
        listener.onTouch(root, touch(MotionEvent.ACTION_UP, 400));
        assertFalse(activity.isFinishing());

        // The same drag starting at x=5, near the left edge, is consumed and finishes the
        // activity.
        listener.onTouch(root, touch(MotionEvent.ACTION_DOWN, 5));
        assertTrue(listener.onTouch(root, touch(MotionEvent.ACTION_MOVE, 300)));
        assertTrue(activity.isFinishing());
        // Both a start intent with the STOP_SERVICE action and a stopService call must target
        // XrayService; each is read from its own queue.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP_SERVICE", stop.getAction());
        assertEquals(XrayService.class.getName(), stop.getComponent().getClassName());
        assertEquals(XrayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
