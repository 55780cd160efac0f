/*
 * Drives BrowserActivity under Robolectric to check that each opened URL gets its own tab, that
 * the tab switcher dialog switches and closes tabs, and that bookmarks survive recreation. Helpers
 * read the shown WebView's last loaded URL from its shadow, the tab count through a content
 * provider call, and the rows of the latest dialog's list. Dialog and menu helpers idle the main
 * looper first, so posted work has run before anything is read.
 */
package com.garvolia.sview.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.garvolia.sview.MainActivity;
import com.garvolia.sview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent that MainActivity.openUrl sends. */
    private Intent open(String url) {
        return new Intent(app, BrowserActivity.class).putExtra("default_url", "http://start.example")
                .putExtra("open_in_new_tab", true).putExtra("url", url);
    }

    /**
     * The shown tab is taken to be the first child of web_container; the shadow records the last
     * URL passed to loadUrl.
     */
    private static String shownUrl(BrowserActivity activity) {
        ViewGroup container = activity.findViewById(R.id.web_container);
        return shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl();
    }

    /**
     * Calls the provider method "getTabCount" by authority URI and reads "tab_count" from the
     * returned Bundle, so the count is checked outside the activity.
     */
    private int providerTabCount() {
        return app.getContentResolver().call(Uri.parse("content://com.garvolia.sview.tab.count"),
                "getTabCount", null, null).getInt("tab_count");
    }

    /**
     * Idling first lets the dialog be shown and its list filled before the latest dialog is looked
     * up.
     */
    private static ViewGroup dialogList(int listId) {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog().findViewById(listId);
    }

    /**
     * The popup from btn_menu is taken from the shadow and its item fired by id. The later idle
     * lets dialogs and toasts appear.
     */
    private static void menu(BrowserActivity activity, int itemId) {
        activity.findViewById(R.id.btn_menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachOpenedUrlGetsItsOwnTab() {
        ActivityController<BrowserActivity> controller =
                Robolectric.buildActivity(BrowserActivity.class, open("http://one.example")).setup();
        assertEquals("http://one.example", shownUrl(controller.get()));
        // A new intent to the live activity adds and shows a second tab. The URL bar, the btn_tabs
        // label and the provider count all follow it.
        controller.newIntent(open("http://two.example"));
        assertEquals("http://two.example", shownUrl(controller.get()));
        assertEquals("http://two.example", ((TextView) controller.get().findViewById(R.id.url_bar)).getText().toString());
        assertEquals(2, providerTabCount());
        assertEquals("2", ((TextView) controller.get().findViewById(R.id.btn_tabs)).getText().toString());

        EditText urlBar = controller.get().findViewById(R.id.url_bar);
        urlBar.setText("three.example");
        urlBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://three.example", shownUrl(controller.get()));
        WebView tab = (WebView) ((ViewGroup) controller.get().findViewById(R.id.web_container)).getChildAt(0);
        // Once the shadow reports history, Back must call goBack exactly once and not finish the
        // activity.
        shadowOf(tab).setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(tab).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void tabSwitcherSwitchesClosesAndReturnsHome() {
        ActivityController<BrowserActivity> controller =
                Robolectric.buildActivity(BrowserActivity.class, open("http://one.example")).setup();
        BrowserActivity activity = controller.get();
        // With a null "url" extra, the new tab opens the "default_url" extra.
        controller.newIntent(open(null));
        assertEquals("http://start.example", shownUrl(activity));

        // The "show_tab_switcher" extra alone opens the switcher. Rows follow the opening order,
        // so row 0 is one.example.
        controller.newIntent(new Intent(app, BrowserActivity.class).putExtra("show_tab_switcher", true));
        ViewGroup tabs = dialogList(R.id.tab_list);
        assertEquals(2, tabs.getChildCount());
        assertEquals("http://one.example", ((TextView) tabs.getChildAt(0).findViewById(R.id.tv_tab_url)).getText().toString());
        tabs.getChildAt(0).performClick();
        assertEquals("http://one.example", shownUrl(activity));

        activity.findViewById(R.id.btn_tabs).performClick();
        tabs = dialogList(R.id.tab_list);
        // The same list view is checked after the close, so the dialog is expected to update in
        // place and show the start tab.
        tabs.getChildAt(0).findViewById(R.id.tab_close).performClick();
        assertEquals(1, tabs.getChildCount());
        assertEquals("http://start.example", shownUrl(activity));
        assertEquals(1, providerTabCount());

        // Closing the last tab finishes the activity and starts MainActivity.
        tabs.getChildAt(0).findViewById(R.id.tab_close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bookmarksPersistAndCanBeOpenedAndRemoved() {
        ActivityController<BrowserActivity> controller =
                Robolectric.buildActivity(BrowserActivity.class, open("http://page.example")).setup();
        // A new run starts with no bookmarks, so the empty view shows.
        menu(controller.get(), R.id.menu_bookmarks);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.empty_view).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        menu(controller.get(), R.id.menu_add_bookmark);
        assertEquals(app.getString(R.string.bookmark_added), ShadowToast.getTextOfLatestToast());
        // Adding the same page twice gives the bookmark_exists toast, so no duplicate is stored.
        menu(controller.get(), R.id.menu_add_bookmark);
        assertEquals(app.getString(R.string.bookmark_exists), ShadowToast.getTextOfLatestToast());

        // After recreate, controller.get() returns the new activity. Opening another page first
        // makes the later row click prove that the bookmarked URL is loaded.
        controller.recreate();
        BrowserActivity activity = controller.get();
        controller.newIntent(open("http://other.example"));
        // The "show_bookmarks" extra opens the bookmark dialog.
        controller.newIntent(new Intent(app, BrowserActivity.class).putExtra("show_bookmarks", true));
        ViewGroup list = dialogList(R.id.bookmark_list);
        assertEquals(1, list.getChildCount());
        assertEquals("http://page.example", ((TextView) list.getChildAt(0).findViewById(R.id.bookmark_url)).getText().toString());
        list.getChildAt(0).performClick();
        assertEquals("http://page.example", shownUrl(activity));

        menu(activity, R.id.menu_bookmarks);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.bookmark_list)).getChildAt(0).findViewById(R.id.btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.bookmark_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.empty_view).getVisibility());
    }
}
