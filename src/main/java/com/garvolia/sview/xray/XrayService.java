/*
 * Runs a single XrayCore instance inside a foreground service. onStartCommand goes foreground,
 * then reads the saved xray.json and starts the core; later start requests reuse the running core.
 * A STOP_SERVICE intent, a missing or blank file, or a failed start all route through stopAll,
 * which stops the core, removes the notification and stops the service. onDestroy also stops the
 * core.
 */
package com.garvolia.sview.xray;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garvolia.sview.R;
import com.garvolia.sview.util.ConfigDownloader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import xray.XrayCore;

/**
 * Foreground service that runs the Xray core on the downloaded xray.json, which SplashActivity has
 * already patched. The core serves the SOCKS inbound that the browser's WebViews use. An intent
 * with the action "STOP_SERVICE" stops the core and the service.
 */
public class XrayService extends Service {

    private static final String TAG = "XrayService";
    private static final String ACTION_STOP = "STOP_SERVICE";
    private static final String CHANNEL_ID = "xray";
    private static final int NOTIFICATION_ID = 1;

    private XrayCore core;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopAll();
            return START_NOT_STICKY;
        }
        // A service started with startForegroundService has to go foreground even when it then
        // stops at once.
        startForeground(NOTIFICATION_ID, buildNotification());
        // A repeat start while the core runs only refreshes the foreground state. The config file
        // is not reread, so changes to it need a stop and a fresh start.
        if (core != null) {
            return START_STICKY;
        }
        File configFile = ConfigDownloader.getXrayConfigFile(this);
        try {
            // A missing file reads as empty text, so it takes the same error path as a blank one.
            String config = configFile.exists()
                    ? new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8) : "";
            if (config.trim().isEmpty()) {
                Log.e(TAG, "xray.json missing or empty: " + configFile);
                stopAll();
                return START_NOT_STICKY;
            }
            // Any exception from XrayCore.start is caught below and stops the service instead of
            // letting the exception escape onStartCommand.
            core = XrayCore.start(config);
            Log.i(TAG, "Xray core started");
            // START_STICKY asks the system to recreate the service if it is killed. The stop and
            // failure paths return START_NOT_STICKY so they are not recreated.
            return START_STICKY;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start the Xray core", e);
            stopAll();
            return START_NOT_STICKY;
        }
    }

    private void stopAll() {
        stopCore();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void stopCore() {
        if (core != null) {
            core.stop();
            // Clearing the field makes a second stopCore call do nothing, as happens when stopAll
            // is followed by onDestroy.
            core = null;
            Log.i(TAG, "Xray core stopped");
        }
    }

    private Notification buildNotification() {
        // Creating a channel that already exists with this ID does not add another, so building
        // the notification on every start needs no prior check.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.notif_channel_xray_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.notif_channel_xray_desc));
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.notif_xray_title))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        stopCore();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
