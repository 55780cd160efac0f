/*
 * Home screen: it loads a home configuration from an asset JSON file and uses it to fill the
 * top-bar text, shortcut grid, banner list and update hint. Every navigation goes to
 * BrowserActivity through intent extras such as url, default_url, open_in_new_tab,
 * show_tab_switcher or show_bookmarks. The tab button shows a count read from a content provider
 * call. Self-update is a chain: hint, confirm dialog, queued download, matching completion
 * broadcast, install dialog. If install permission is missing, the APK waits in pendingUpdateApk
 * until onResume sees the permission. A rightward swipe from the left edge stops XrayService and
 * closes the task.
 */
package com.garvolia.sview;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvolia.sview.home.BannerAdapter;
import com.garvolia.sview.home.HomeConfig;
import com.garvolia.sview.home.ShortcutAdapter;
import com.garvolia.sview.home.ShortcutRepository;
import com.garvolia.sview.util.ApkUpdater;
import com.garvolia.sview.util.UrlUtils;
import com.garvolia.sview.web.BrowserActivity;
import com.garvolia.sview.xray.XrayService;

import java.io.File;

public class MainActivity extends AppCompatActivity 
{
    private static final int REQ_POST_NOTIFS = 1001;
    private TextView tabsBtn;
    /**
     * Stays null if the asset cannot be loaded; each use below checks it first.
     */
    private HomeConfig homeConfig;
    private static final String TAG = "MainActivity";
    /**
     * -1 means nothing has been queued yet. The receiver drops any completion whose id differs, so
     * only the latest enqueued download is acted on.
     */
    private long updateDownloadId = -1L;
    /**
     * Created and registered on the first download request and kept until onDestroy; non-null
     * means it is registered.
     */
    private BroadcastReceiver updateDownloadReceiver;
    private TextView updateHint;
    /**
     * APK held back by launchInstall while the unknown-sources permission is missing; onResume
     * takes and clears it once the permission is present.
     */
    private File pendingUpdateApk;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // 1. Setup Edge to Edge
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_home);

        View root = findViewById(R.id.home_root);
        // Pads the root by the system bar insets so edge-to-edge content stays clear of the status
        // and navigation bars; the insets are returned unconsumed so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        setupHomeExitEdgeSwipe(root);

        maybeRequestPostNotifications();


        // 2. Bind UI Elements
        EditText addressInput = findViewById(R.id.top_url);
        View btnRefresh = findViewById(R.id.btn_refresh);
        tabsBtn = findViewById(R.id.btn_tabs);
        View btnMenu = findViewById(R.id.btn_menu);

        // Loaded before the steps below because the logo text, update hint, shortcuts, banners and
        // default_url extras all read it.
        homeConfig = ShortcutRepository.loadHomeConfigFromAssets(this,"index_logo.json");

        // 3. 从 JSON 读取 logo_text 并设置
        TextView logoText = findViewById(R.id.logo_text);
        if (logoText != null && homeConfig != null && homeConfig.topBarText != null)
        {
            logoText.setText(homeConfig.topBarText);
        }

        // 4. Setup Update Hint
        updateHint = findViewById(R.id.update_hint);
        // Runs after homeConfig is set, since the hint depends on its appVersion.
        setupUpdateHint();

        // If any of these three views is missing, the method stops here. The logo and hint are
        // already set, but no listeners, shortcuts or banners are bound and no tab count is shown.
        if (addressInput == null || btnRefresh == null || tabsBtn == null) return;

        // 5. Action: Go
        Runnable doGo = () -> {
            // Empty text is still passed on; openUrl then opens a new tab with no url extra.
            String url = addressInput.getText() == null ? "" : addressInput.getText().toString();
            openUrl(url);
        };
        addressInput.setOnEditorActionListener((v, actionId, event) -> 
        {
            // Both GO and DONE submit the address. Other actions return false so the editor keeps
            // its default handling.
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) 
            {
                hideKeyboard(addressInput);
                doGo.run();
                return true;
            }
            return false;
        });
        btnRefresh.setOnClickListener(v -> doGo.run());

        // 6. Action: Menu
        btnMenu.setOnClickListener(v -> showMenu());

        // 7. Action: Tabs
        tabsBtn.setOnClickListener(v -> 
        {
            Intent intent = new Intent(this, BrowserActivity.class);
            if (homeConfig != null)
            {
                intent.putExtra("default_url", homeConfig.defaultNewTabUrl);
            }
            intent.putExtra("show_tab_switcher", true);
            // REORDER_TO_FRONT brings an existing BrowserActivity in the task forward instead of
            // creating another instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        });

        // 8. Setup Shortcuts
        RecyclerView shortcutGrid = findViewById(R.id.shortcut_grid);
        if (shortcutGrid != null)
        {
            // Four columns per row.
            shortcutGrid.setLayoutManager(new GridLayoutManager(this, 4));
            ShortcutAdapter shortcutAdapter = new ShortcutAdapter(item -> openUrl(item.url));
            shortcutGrid.setAdapter(shortcutAdapter);
            // Without a config the grid stays empty.
            if (homeConfig != null) shortcutAdapter.submit(homeConfig.shortcuts);
        }

        // 9. Setup Banners
        RecyclerView bannerList = findViewById(R.id.banner_list);
        if (bannerList != null)
        {
            bannerList.setLayoutManager(new LinearLayoutManager(this));
            BannerAdapter bannerAdapter = new BannerAdapter(item -> openUrl(item.url));	// 点击横幅时打开其链接
            bannerList.setAdapter(bannerAdapter);
            if (homeConfig != null && homeConfig.banners != null) 
            {
                bannerAdapter.submit(homeConfig.banners);
            }
        }

        updateTabCount();
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
        updateTabCount();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        updateTabCount();
        // Resumes an install that launchInstall held back. The field is cleared before the call so
        // the same APK is installed once per resume.
        if (pendingUpdateApk != null && !ApkUpdater.needsUnknownSourcesPermission(this)) 
        {
            File apk = pendingUpdateApk;
            pendingUpdateApk = null;
            launchInstall(apk);
        }
    }

    @Override
    protected void onDestroy() 
    {
        if (updateDownloadReceiver != null) 
        {
            try 
            { 
                // unregisterReceiver throws if the receiver is not registered; that case is
                // swallowed and the field is still reset.
                unregisterReceiver(updateDownloadReceiver); 
            } 
            catch (Exception e) 
            {
                // 已注销
            }
            updateDownloadReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * 负责从 ContentProvider 获取并更新底部的标签页数量
     */
    private void updateTabCount() 
    {
        if (tabsBtn == null) return;

        try 
        {
            // The provider authority is the package name plus ".tab.count", so it follows the
            // installed package.
            Uri uri = Uri.parse("content://" + getPackageName() + ".tab.count");
            Bundle result = getContentResolver().call(uri, "getTabCount", null, null);
            // A null bundle or a missing key shows 1, as does any error in the catch below; a
            // bundle with tab_count=3 shows "3".
            int count = (result != null && result.containsKey("tab_count")) ? result.getInt("tab_count", 1) : 1;
            tabsBtn.setText(String.valueOf(count));
        } 
        catch (Throwable t) 
        {
            tabsBtn.setText("1");
        }
    }

    /**
     * 在新标签页中打开 URL
     */
    private void openUrl(String url) 
    {
        // Null or whitespace-only input trims to empty. No url extra is then added, and
        // BrowserActivity gets only the new-tab flag and default_url.
        String normalized = url == null ? "" : url.trim();
        Intent intent = new Intent(this, BrowserActivity.class);
        if (homeConfig != null)
        {
            intent.putExtra("default_url", homeConfig.defaultNewTabUrl);
        }
        intent.putExtra("open_in_new_tab", true);
        // With SINGLE_TOP, CLEAR_TOP finishes activities above an existing BrowserActivity and
        // delivers this intent to that instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(normalized)) 
        {
            String finalUrl = normalizeUrl(normalized);
            intent.putExtra("url", finalUrl);
        }
        startActivity(intent);
    }

    /**
     * Android 13+ 通知权限请求
     */
    private void maybeRequestPostNotifications() 
    {
        // Below API 33 there is no runtime notification permission to request.
        if (Build.VERSION.SDK_INT < 33) return;

        int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        if (granted == PackageManager.PERMISSION_GRANTED) return;

        // The answer is not read here; the request only prompts the user.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIFS);
    }


    /**
     * URL 归一化
     */
    private String normalizeUrl(String raw) 
    {
        // Turns the typed text into an http URL via UrlUtils before it goes into the url extra.
        return UrlUtils.normalizeToHttpUrl(raw);
    }

    private void setupUpdateHint() 
    {
        if (updateHint == null) return;
        if (homeConfig == null) 
        {
            updateHint.setVisibility(View.GONE);
            return;
        }
        String localVersion = ApkUpdater.getLocalVersionName(this);
        // The hint shows only when ApkUpdater reports the config's appVersion as newer than the
        // installed version name. The click listener is attached only in that case.
        if (!ApkUpdater.isUpdateAvailable(localVersion, homeConfig.appVersion)) 
        {
            updateHint.setVisibility(View.GONE);
            return;
        }
        updateHint.setVisibility(View.VISIBLE);
        updateHint.setOnClickListener(v -> showUpdateDialog());
    }

    private void showUpdateDialog() 
    {
        if (homeConfig == null) return;
        // A null or empty download URL gives a toast instead of a dialog.
        if (TextUtils.isEmpty(homeConfig.appDownloadUrl)) 
        {
            Toast.makeText(this, R.string.update_dialog_no_url, Toast.LENGTH_SHORT).show();
            return;
        }
        // A null version becomes an empty string in the formatted message.
        String versionSuffix = homeConfig.appVersion != null ? homeConfig.appVersion : "";
        String message = getString(R.string.update_dialog_message, versionSuffix);
        new AlertDialog.Builder(this)
            .setTitle(R.string.update_dialog_title)
            .setMessage(message)
            .setPositiveButton(R.string.download_apk_yes, (d, w) -> startUpdateDownload(homeConfig.appDownloadUrl))
            .setNegativeButton(R.string.download_apk_no, null)
            .show();
    }

    private void startUpdateDownload(String url) 
    {
        // Registered before enqueueing so the completion broadcast has a listener however quickly
        // the download finishes.
        registerUpdateDownloadReceiver();
        long id = ApkUpdater.enqueueApkDownload(this, url);
        // A negative id means the enqueue failed; updateDownloadId keeps its previous value.
        if (id < 0) 
        {
            Toast.makeText(this, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        updateDownloadId = id;
        Toast.makeText(this, R.string.update_download_started, Toast.LENGTH_SHORT).show();
    }

    private void registerUpdateDownloadReceiver() 
    {
        // Repeated downloads reuse the one receiver, so a second registration never happens.
        if (updateDownloadReceiver != null) return;
        updateDownloadReceiver = new BroadcastReceiver() 
        {
            @Override
            public void onReceive(Context context, Intent intent) 
            {
                if (intent == null) return;
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Ignores broadcasts for other downloads and the -1 default of a missing extra.
                if (id != updateDownloadId || id < 0) return;
                onUpdateDownloadComplete(id);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 the overload that takes a receiver flag is used; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) 
        {
            registerReceiver(updateDownloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } 
        else 
        {
            registerReceiver(updateDownloadReceiver, filter);
        }
    }

    private void onUpdateDownloadComplete(long id) 
    {
        File apk = ApkUpdater.getDownloadedApk(this, id);
        // A null, absent or zero-byte file counts as a failed download.
        if (apk == null || !apk.exists() || apk.length() == 0) 
        {
            Toast.makeText(this, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle(R.string.install_apk_title)
            .setMessage(R.string.install_apk_message)
            .setPositiveButton(R.string.install_apk_yes, (d, w) -> launchInstall(apk))
            .setNegativeButton(R.string.install_apk_later, null)
            .show();
    }

    private void launchInstall(File apk) 
    {
        // When permission is missing, the APK is kept and the user is sent to settings. The method
        // returns whichever button is chosen, and onResume retries after the user comes back.
        if (ApkUpdater.needsUnknownSourcesPermission(this)) 
        {
              pendingUpdateApk = apk;
                new AlertDialog.Builder(this)
                    .setTitle("需要安装权限")
                    .setMessage("需要允许安装未知来源的应用才能继续安装")
                    .setPositiveButton("去设置", (d, w) -> 
                    {
                        try 
                        {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            // The package: URI opens the unknown-sources setting for this app
                            // rather than the general list.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } 
                        catch (Exception e) 
                        {
                            Toast.makeText(this, "无法打开设置页面", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
                return;
        }
        // Cleared so onResume does not start a second install of the same file.
        pendingUpdateApk = null;
        // False means the installer could not be started; only a toast follows.
        boolean started = ApkUpdater.installApk(this, apk);
        if (!started) 
        {
            Toast.makeText(this, getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private void hideKeyboard(EditText input) 
    {
        try 
        {
            // Focus is cleared before hiding the keyboard; the catch drops any error so submitting
            // the address still goes ahead.
            if (input != null) input.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && input != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        } 
        catch (Throwable ignored) {}
    }

    /**
     * 主页边缘滑动退出
     * - 仅在主页生效
     * - 从左侧边缘向右滑动触发
     */
    private void setupHomeExitEdgeSwipe(View root) 
    {
        if (root == null) return;

        // The gesture must start within 18dp of the left side and travel at least 72dp to the
        // right.
        final int edgePx = dpToPx(18);
        final int triggerPx = dpToPx(72);
        final int slop = ViewConfiguration.get(this).getScaledTouchSlop();

        root.setOnTouchListener(new View.OnTouchListener() 
        {
            // Per-gesture state, reset on each down and on up or cancel.
            float downX;
            float downY;
            boolean edgeStart;
            boolean triggered;

            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) 
                {
                    downX = event.getX();
                    downY = event.getY();
                    // Only a down within edgePx of the view's left side arms the gesture.
                    edgeStart = downX <= edgePx;
                    triggered = false;
                    // Returning false leaves the down to the view's own handling.
                    return false;
                }
                if (action == MotionEvent.ACTION_MOVE) 
                {
                    // After triggering, later moves are consumed; gestures that began away from
                    // the edge are never consumed.
                    if (triggered || !edgeStart) return triggered;
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    float adx = Math.abs(dx);
                    float ady = Math.abs(dy);

                    if (adx < slop) return false;
                    // Horizontal travel must pass both the touch slop and triggerPx; at density
                    // 2.0 triggerPx is 144 px.
                    if (adx < triggerPx) return false;
                    // 向右滑，且不能明显是垂直滚动
                    if (ady > adx * 0.6f) return false;
                    // Leftward swipes of the same size fall through and do nothing.
                    if (dx > 0) 
                    {
                        triggered = true;
                        // The service is stopped first; finishAffinity then finishes this activity
                        // and those below it with the same affinity.
                        stopXrayService();
                        finishAffinity();
                        return true;
                    }
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) 
                {
                    edgeStart = false;
                    triggered = false;
                }
                return false;
            }
        });
    }

    private int dpToPx(int dp) 
    {
        // The cast truncates: 18dp at density 2.625 is 47.25, giving 47 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void stopXrayService() 
    {
        try {
            // Create intent to stop XrayService
            android.util.Log.i(TAG, "Stopping XrayService before app exit...");
            Intent intent = new Intent(this, XrayService.class);
            // The STOP_SERVICE action is delivered through startService so the service receives it
            // as a command; stopService is then called as well.
            intent.setAction("STOP_SERVICE");
            startService(intent);
            stopService(intent);
            
            // Wait a bit for service to stop gracefully
            try {
                // Blocks the calling thread for 1500 ms, so finishAffinity runs only after this
                // pause. An interrupt ends the wait early and restores the interrupt flag.
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            android.util.Log.i(TAG, "XrayService stop completed");
        } catch (Throwable e) 
        {
            android.util.Log.e(TAG, "Failed to stop XrayService", e);
        }
    }

    private void showMenu() 
    {
        View anchor = findViewById(R.id.btn_menu);
        if (anchor == null) return;

        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.browser_menu, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(item -> 
        {
            int id = item.getItemId();
            // Only the bookmarks item is handled here; any other item returns false and is left to
            // default handling.
            if (id == R.id.menu_bookmarks) 
            {
                // 跳转到 BrowserActivity 并显示书签
                Intent intent = new Intent(this, BrowserActivity.class);
                if (homeConfig != null)
                {
                    intent.putExtra("default_url", homeConfig.defaultNewTabUrl);
                }
                intent.putExtra("show_bookmarks", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return true;
            }
            return false;
        });

        popupMenu.show();
    }
}
