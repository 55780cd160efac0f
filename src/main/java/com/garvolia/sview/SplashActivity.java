/*
 * Keeps the splash screen up while one background thread refreshes xray.json and index_logo.json
 * from the active server endpoint. Each download lands in a .tmp file and replaces the cached copy
 * only if it is non-empty, so a failed fetch keeps the previous copy. Overrides are then applied
 * to the xray file, fresh or cached. The result is posted to the main-thread handler, which shows
 * one of two non-cancelable exit dialogs or starts XrayService and opens MainActivity three
 * seconds later; onDestroy cancels that pending step.
 */
package com.garvolia.sview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.garvolia.sview.util.ConfigDownloader;
import com.garvolia.sview.util.ServerEndpoint;
import com.garvolia.sview.util.XrayConfigOverrides;
import com.garvolia.sview.xray.XrayService;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Main-looper handler: the worker thread posts its outcome here because dialogs and navigation
     * must run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Kept as a field so onDestroy can remove the delayed post; finish() takes the splash off the
     * back stack.
     */
    private final Runnable goHome = () -> {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_splash);

        downloadConfigFiles();
    }

    private void downloadConfigFiles() {
        downloadExecutor.execute(() -> {
            ServerEndpoint.invalidate();
            // A null base means no candidate endpoint answered; that case skips downloading and
            // relies only on cached files.
            String base = ServerEndpoint.resolveActiveBaseUrl();

            boolean xraySuccess = false;
            boolean indexLogoSuccess = false;
            File xrayFile = ConfigDownloader.getXrayConfigFile(SplashActivity.this);
            File indexLogoFile = ConfigDownloader.getIndexLogoFile(SplashActivity.this);

            if (base == null) {
                Log.w(TAG, "All candidate endpoints failed; using cached configs if available");
            } else {
                // 下载到临时文件，下载成功且非空后再替换目标文件，避免写坏后无法启动。
                File xrayTmp = new File(xrayFile.getParentFile(), xrayFile.getName() + ".tmp");
                File indexLogoTmp = new File(indexLogoFile.getParentFile(), indexLogoFile.getName() + ".tmp");
                // Leftover .tmp files from an earlier run are removed so the sizes logged and
                // promoted below come only from this run.
                if (xrayTmp.exists()) xrayTmp.delete();
                if (indexLogoTmp.exists()) indexLogoTmp.delete();

                boolean xrayDown = ConfigDownloader.downloadFile(ServerEndpoint.getXrayConfigUrl(), xrayTmp);
                boolean indexDown = ConfigDownloader.downloadFile(ServerEndpoint.getIndexLogoUrl(), indexLogoTmp);

                Log.i(TAG, "Download status: xraySuccess=" + xrayDown
                        + ", xrayTmpSize=" + (xrayTmp.exists() ? xrayTmp.length() : -1)
                        + ", indexLogoSuccess=" + indexDown
                        + ", indexLogoTmpSize=" + (indexLogoTmp.exists() ? indexLogoTmp.length() : -1));

                // Each file is promoted on its own, so a good xray.json is kept even if
                // index_logo.json failed, and the reverse.
                xraySuccess = promoteTempFile(xrayTmp, xrayFile, xrayDown, "xray.json");
                indexLogoSuccess = promoteTempFile(indexLogoTmp, indexLogoFile, indexDown, "index_logo.json");
            }
            Log.i(TAG, "xray.json on disk before override: exists=" + xrayFile.exists()
                    + ", size=" + (xrayFile.exists() ? xrayFile.length() : -1));
            // Runs on the cached file as well, so overrides apply even when nothing was downloaded
            // this launch.
            XrayConfigOverrides.applyToFile(xrayFile);

            // Available means promoted now or a non-empty cached copy exists; e.g. the download
            // failed but a 2048-byte xray.json remains, so this is true.
            final boolean finalXraySuccess = xraySuccess || (xrayFile.exists() && xrayFile.length() > 0L);
            final boolean finalIndexLogoSuccess = indexLogoSuccess || (indexLogoFile.exists() && indexLogoFile.length() > 0L);
            final boolean allEndpointsFailed = base == null;

            handler.post(() -> {
                // A splash destroyed meanwhile (rotated or left) shows no dialog and goes nowhere.
                if (isDestroyed()) return;
                // Endpoints down with a file missing gives the update dialog; endpoint up with a
                // file missing gives the retry dialog; both files present continues even if every
                // endpoint failed.
                if (allEndpointsFailed && (!finalXraySuccess || !finalIndexLogoSuccess)) {
                    showAllEndpointsFailedDialog();
                    return;
                }
                if (!finalXraySuccess || !finalIndexLogoSuccess) {
                    showDownloadErrorDialog();
                } else {
                    onConfigDownloadComplete();
                }
            });
        });
    }

    /**
     * 仅在本次下载成功且临时文件存在且非空时，才把临时文件提升为目标文件，避免覆盖可用旧配置。
     */
    private boolean promoteTempFile(File tmp, File target, boolean downloadSuccess, String name) {
        if (!downloadSuccess || !tmp.exists() || tmp.length() == 0L) {
            Log.w(TAG, "Skip promoting " + name + ": downloadSucceeded=" + downloadSuccess
                    + ", tmpExists=" + tmp.exists() + ", tmpSize=" + (tmp.exists() ? tmp.length() : -1));
            // The rejected tmp is deleted so a later run never finds this partial download.
            if (tmp.exists()) tmp.delete();
            return false;
        }
        // The old target is deleted before renaming; a failed delete is only logged and the rename
        // is still tried.
        if (target.exists() && !target.delete()) {
            Log.w(TAG, "Failed to delete previous " + name + " before rename");
        }
        if (!tmp.renameTo(target)) {
            Log.e(TAG, "Failed to rename " + tmp.getAbsolutePath() + " -> " + target.getAbsolutePath());
            tmp.delete();
            return false;
        }
        Log.i(TAG, "Promoted " + name + " (size=" + target.length() + ")");
        return true;
    }

    private void showDownloadErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle("配置获取失败")
                .setMessage("服务器配置文件获取失败，请退出应用重新进入")
                .setCancelable(false)
                .setPositiveButton("退出", (d, w) -> {
                    stopXrayService();
                    finishAffinity();
                })
                .show();
    }

    private void showAllEndpointsFailedDialog() {
        new AlertDialog.Builder(this)
                .setTitle("配置获取失败")
                .setMessage("所有服务器均无法访问，请到官网下载最新的更新版本。")
                .setCancelable(false)
                .setPositiveButton("退出", (d, w) -> {
                    stopXrayService();
                    finishAffinity();
                })
                .show();
    }

    private void stopXrayService() {
        try {
            Log.i(TAG, "Stopping XrayService before app exit...");
            Intent stopIntent = new Intent(this, XrayService.class);
            // The STOP_SERVICE action is delivered through startService, then stopService follows,
            // and the calling thread blocks for 1.5 s before the caller ends the task.
            stopIntent.setAction("STOP_SERVICE");
            startService(stopIntent);
            stopService(stopIntent);
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            Log.i(TAG, "XrayService stop completed");
        } catch (Throwable t) {
            Log.e(TAG, "Failed to stop XrayService", t);
        }
    }

    private void onConfigDownloadComplete() {
        try {
            // A failure to start the service is swallowed; navigation is still scheduled.
            ContextCompat.startForegroundService(this, new Intent(this, XrayService.class));
        } catch (Throwable ignored) {}
        handler.postDelayed(goHome, 3000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(goHome);
        // shutdown accepts no new tasks but lets a running download finish; its result is then
        // dropped by the isDestroyed check.
        downloadExecutor.shutdown();
        super.onDestroy();
    }
}
