/*
 * Hosts a multi-tab browser. Each tab is its own WebView kept in the tabs list, and only the
 * current tab is attached to webContainer. Every intent, the launching one and any later one, goes
 * through handleIntent, which may set the new-tab page, open a tab, and open the tab-switcher or
 * bookmark dialog. The static tabCount is set to tabs.size() after each open and close so the
 * provider in this process can report it. Bookmarks persist in SharedPreferences as a single JSON
 * string.
 */
package com.garvolia.sview.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garvolia.sview.MainActivity;
import com.garvolia.sview.R;
import com.garvolia.sview.util.UrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Browser screen in the ":web" process: one WebView a tab, a tab switcher and bookmarks. It takes
 * the extras that MainActivity sends: "default_url" (the new-tab page), "open_in_new_tab" with an
 * optional "url", "show_tab_switcher" and "show_bookmarks".
 */
public class BrowserActivity extends AppCompatActivity {

    /** Number of open tabs in this process, read by TabCountProvider. */
    static volatile int tabCount;

    /**
     * Prefs file and key holding the bookmark JSON array. Changing either leaves earlier bookmarks
     * unread.
     */
    private static final String PREFS_BOOKMARKS = "bookmarks";
    private static final String KEY_BOOKMARKS = "list";

    /**
     * All open tabs in opening order. closeTab falls back to the last entry, so the most recently
     * opened tab remaining is shown next.
     */
    private final List<WebView> tabs = new ArrayList<>();
    /**
     * The tab attached to webContainer and the target of URL-bar loads. It is set to null once the
     * last tab closes.
     */
    private WebView current;
    /**
     * Page used for new tabs. It stays UrlUtils.ABOUT_BLANK until an intent supplies a non-empty
     * default_url.
     */
    private String defaultUrl = UrlUtils.ABOUT_BLANK;
    private EditText urlBar;
    private TextView tabsBtn;
    private FrameLayout webContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        urlBar = findViewById(R.id.url_bar);
        tabsBtn = findViewById(R.id.btn_tabs);
        webContainer = findViewById(R.id.web_container);

        urlBar.setOnEditorActionListener((v, actionId, event) -> {
            // Only Go and Done submit. Returning false for any other action leaves it to the
            // default editor handling.
            if (actionId != EditorInfo.IME_ACTION_GO && actionId != EditorInfo.IME_ACTION_DONE) return false;
            String url = UrlUtils.normalizeToHttpUrl(urlBar.getText().toString());
            // An empty result from normalizeToHttpUrl loads nothing, yet the action still counts
            // as handled, so the keyboard gets no fallback.
            if (!url.isEmpty()) load(current, url);
            return true;
        });
        findViewById(R.id.btn_home).setOnClickListener(v -> goHome());
        tabsBtn.setOnClickListener(v -> showTabSwitcher());
        findViewById(R.id.btn_menu).setOnClickListener(this::showMenu);

        // onCreate handles the launching intent; later intents to the running activity arrive
        // through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() returning the latest request instead of the one that created
        // the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String newTabUrl = intent.getStringExtra("default_url");
        // An absent or empty default_url keeps the earlier new-tab page, so a bare reopen does not
        // reset it.
        if (!TextUtils.isEmpty(newTabUrl)) defaultUrl = newTabUrl;
        // Example: open_in_new_tab with no url opens a tab on defaultUrl. Without the flag, a tab
        // opens only when none exist, so reopening the activity keeps existing tabs instead of
        // adding one.
        if (intent.getBooleanExtra("open_in_new_tab", false)) {
            String url = intent.getStringExtra("url");
            openTab(TextUtils.isEmpty(url) ? defaultUrl : url);
        } else if (tabs.isEmpty()) {
            openTab(defaultUrl);
        }
        // Both dialogs are opened after any tab work, so a tab opened by this same intent already
        // appears in the switcher list.
        if (intent.getBooleanExtra("show_tab_switcher", false)) showTabSwitcher();
        if (intent.getBooleanExtra("show_bookmarks", false)) showBookmarks();
    }

    private void openTab(String url) {
        WebView tab = new WebView(this);
        tab.getSettings().setJavaScriptEnabled(true);
        tab.getSettings().setDomStorageEnabled(true);
        // Links open inside the tab; the address bar follows the shown tab.
        tab.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                // Background tabs can keep loading, but only the shown tab writes to the URL bar,
                // so their redirects cannot overwrite it.
                if (view == current) urlBar.setText(pageUrl);
            }
        });
        tabs.add(tab);
        // The order matters: showTab first makes the tab current, so load() then replaces whatever
        // getUrl() gave before loading with the requested URL.
        showTab(tab);
        load(tab, url);
        updateTabCount();
    }

    private void load(WebView tab, String url) {
        tab.loadUrl(url);
        if (tab == current) urlBar.setText(url);
    }

    private void showTab(WebView tab) {
        // Only one WebView is attached at a time. The others stay in tabs, detached but not
        // destroyed, so they keep their pages and history.
        webContainer.removeAllViews();
        webContainer.addView(tab, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        current = tab;
        urlBar.setText(tab.getUrl());
    }

    private void closeTab(WebView tab) {
        // The count is updated before the activity may finish, so the provider reads 0 once the
        // last tab is closed.
        tabs.remove(tab);
        webContainer.removeView(tab);
        tab.destroy();
        updateTabCount();
        // Closing the last tab returns to MainActivity and finishes this activity instead of
        // leaving an empty screen. Closing a tab that is not shown leaves the current tab in
        // place.
        if (tabs.isEmpty()) {
            current = null;
            goHome();
            finish();
        } else if (tab == current) {
            showTab(tabs.get(tabs.size() - 1));
        }
    }

    private void updateTabCount() {
        tabCount = tabs.size();
        tabsBtn.setText(String.valueOf(tabCount));
    }

    private void goHome() {
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new
        // instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void showMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.browser_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_add_bookmark) {
                addBookmark();
                return true;
            }
            if (item.getItemId() == R.id.menu_bookmarks) {
                showBookmarks();
                return true;
            }
            return false;
        });
        popupMenu.show();
    }

    private void showTabSwitcher() {
        View view = getLayoutInflater().inflate(R.layout.dialog_tabs, null);
        LinearLayout list = view.findViewById(R.id.tab_list);
        // The dialog is built before the rows so each row's listeners can capture it and dismiss
        // it.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.tabs_title).setView(view).show();
        for (WebView tab : tabs) {
            View row = getLayoutInflater().inflate(R.layout.item_tab, list, false);
            String url = tab.getUrl();
            String title = tab.getTitle();
            ((TextView) row.findViewById(R.id.tab_title)).setText(TextUtils.isEmpty(title) ? url : title);
            ((TextView) row.findViewById(R.id.tv_tab_url)).setText(url);
            // Each row's lambda captures its own WebView, so a tap still targets the right tab
            // after other rows have been removed.
            row.setOnClickListener(v -> {
                dialog.dismiss();
                showTab(tab);
            });
            row.findViewById(R.id.tab_close).setOnClickListener(v -> {
                list.removeView(row);
                // When the last tab is being closed, the dialog is dismissed first, because
                // closeTab then finishes the activity.
                if (tabs.size() == 1) dialog.dismiss();
                closeTab(tab);
            });
            list.addView(row);
        }
        view.findViewById(R.id.btn_new_tab).setOnClickListener(v -> {
            dialog.dismiss();
            openTab(defaultUrl);
        });
    }

    private SharedPreferences bookmarkPrefs() {
        return getSharedPreferences(PREFS_BOOKMARKS, MODE_PRIVATE);
    }

    /** Bookmarks as a JSON array of {"title", "url"} objects. */
    private JSONArray loadBookmarks() {
        try {
            // A missing key yields "[]". Stored text that is not a JSON array gives an empty list,
            // which the next save writes over the old text.
            return new JSONArray(bookmarkPrefs().getString(KEY_BOOKMARKS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void saveBookmarks(JSONArray bookmarks) {
        bookmarkPrefs().edit().putString(KEY_BOOKMARKS, bookmarks.toString()).apply();
    }

    private int indexOfBookmark(JSONArray bookmarks, String url) {
        for (int i = 0; i < bookmarks.length(); i++) {
            // Matching uses the exact URL string, so the same page with and without a trailing
            // slash counts as two bookmarks.
            if (url.equals(bookmarks.optJSONObject(i).optString("url"))) return i;
        }
        return -1;
    }

    private void addBookmark() {
        // Nothing is saved when there is no current tab or its URL is null or empty.
        String url = current == null ? null : current.getUrl();
        if (TextUtils.isEmpty(url)) return;
        JSONArray bookmarks = loadBookmarks();
        // A URL that is already bookmarked is refused with a toast instead of being stored twice.
        if (indexOfBookmark(bookmarks, url) >= 0) {
            Toast.makeText(this, R.string.bookmark_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        String title = current.getTitle();
        try {
            // A missing page title falls back to the URL, so every saved entry has display text.
            bookmarks.put(new JSONObject().put("title", TextUtils.isEmpty(title) ? url : title).put("url", url));
        } catch (JSONException e) {
            return;
        }
        saveBookmarks(bookmarks);
        Toast.makeText(this, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
    }

    private void showBookmarks() {
        View view = getLayoutInflater().inflate(R.layout.dialog_bookmarks, null);
        LinearLayout list = view.findViewById(R.id.bookmark_list);
        View emptyView = view.findViewById(R.id.empty_view);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.bookmark_management).setView(view).show();
        JSONArray bookmarks = loadBookmarks();
        for (int i = 0; i < bookmarks.length(); i++) {
            String title = bookmarks.optJSONObject(i).optString("title");
            String url = bookmarks.optJSONObject(i).optString("url");
            View row = getLayoutInflater().inflate(R.layout.item_bookmark, list, false);
            ((TextView) row.findViewById(R.id.bookmark_title)).setText(title);
            ((TextView) row.findViewById(R.id.bookmark_url)).setText(url);
            row.setOnClickListener(v -> {
                dialog.dismiss();
                load(current, url);
            });
            row.findViewById(R.id.btn_delete).setOnClickListener(v -> {
                // Deletion rereads the stored list and finds the entry by URL. The loop index
                // would be stale after earlier deletes in the same dialog.
                JSONArray saved = loadBookmarks();
                int index = indexOfBookmark(saved, url);
                if (index >= 0) saved.remove(index);
                saveBookmarks(saved);
                list.removeView(row);
                // The empty view is recomputed from the rows left after each delete.
                emptyView.setVisibility(list.getChildCount() == 0 ? View.VISIBLE : View.GONE);
                Toast.makeText(this, R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
            });
            list.addView(row);
        }
        emptyView.setVisibility(bookmarks.length() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Back first walks the current tab's history. Only when the tab cannot go back does the
        // default back handling run.
        if (current != null && current.canGoBack()) {
            current.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Each WebView is destroyed and tabCount is reset to 0, so the provider stops counting
        // tabs of a destroyed activity.
        for (WebView tab : tabs) tab.destroy();
        tabs.clear();
        tabCount = 0;
        super.onDestroy();
    }
}
