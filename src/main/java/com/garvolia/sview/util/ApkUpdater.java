/*
 * Checks whether a remote version string differs from the installed one, hands the APK download to
 * the system DownloadManager, and then launches the package installer for the finished file. The
 * expected call order is isUpdateAvailable, then enqueueApkDownload, which returns a download id;
 * the caller later passes that id to getDownloadedApk and the resulting File to installApk. Before
 * launching, installApk rejects any archive whose package name or signing certificates do not
 * match the running app, then exposes the file to installers through a FileProvider content URI.
 * Failures are logged and reported as null, false or -1.
 */
package com.garvolia.sview.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Lightweight update helper:
 * - compares local vs remote version
 * - downloads newer APK via DownloadManager (into a Downloads/apk folder)
 * - triggers system package installer for the downloaded file
 */
public final class ApkUpdater {

    private static final String TAG = "ApkUpdater";

    private ApkUpdater() {
    }

    /**
     * Reads the versionName of this app's own installed package; returns null when the lookup
     * fails, and may also be null when the manifest declares no versionName.
     */
    @Nullable
    public static String getLocalVersionName(@NonNull Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Failed to read local versionName", e);
            return null;
        }
    }

    /**
     * Example: local "1.2" and remote " 1.2 " give false after trimming, while local "1.3" and
     * remote "1.2" give true. An empty remote never triggers an update, and an unknown or empty
     * local version always does.
     */
    public static boolean isUpdateAvailable(@Nullable String localVersion, @Nullable String remoteVersion) {
        if (TextUtils.isEmpty(remoteVersion)) {
            return false;
        }
        if (TextUtils.isEmpty(localVersion)) {
            return true;
        }
        // Non-semantic compare: any difference counts as an update.
        return !localVersion.trim().equals(remoteVersion.trim());
    }

    /**
     * Starts background download into a Downloads/apk folder (app-specific on Android Q+,
     * public Downloads before), falling back to the Downloads dir itself.
     * @return DownloadManager id, or -1 if failed.
     */
    public static long enqueueApkDownload(@NonNull Context context, @NonNull String apkUrl) {
        if (TextUtils.isEmpty(apkUrl)) {
            return -1L;
        }
        try {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                Log.e(TAG, "DownloadManager unavailable");
                return -1L;
            }
            String fileName = extractFileName(apkUrl);
            // Any stale file with the same name is deleted here, or a numbered alternative name is
            // chosen, so the download starts from a fresh target.
            File outFile = resolveOutputFile(context, fileName);
            if (outFile == null) {
                Log.e(TAG, "Cannot resolve output file for download");
                return -1L;
            }

            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(apkUrl));
            req.setDestinationUri(Uri.fromFile(outFile));
            req.setTitle(fileName);
            // The notification stays visible after completion, so the user can see that the
            // download finished.
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);
            req.setMimeType("application/vnd.android.package-archive");
            // The returned id is the only handle to this download; the caller must keep it and
            // pass it to getDownloadedApk later.
            long downloadId = dm.enqueue(req);
            Log.i(TAG, "Update download enqueued: id=" + downloadId + ", file=" + outFile.getAbsolutePath());
            return downloadId;
        } catch (Exception e) {
            Log.e(TAG, "Failed to enqueue update download", e);
            return -1L;
        }
    }

    /**
     * Returns a File only when the download's status is STATUS_SUCCESSFUL. A pending, running or
     * failed download, an unknown id, or a negative id all give null, so the caller can simply
     * call again later.
     */
    @Nullable
    public static File getDownloadedApk(@NonNull Context context, long downloadId) {
        if (downloadId < 0) {
            return null;
        }
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            return null;
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        // try-with-resources closes the cursor on every return path, including the early nulls
        // below.
        try (Cursor c = dm.query(query)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            int statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int uriIdx = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            // getColumnIndex returns -1 for a column that is absent, and reading from index -1
            // would throw.
            if (statusIdx < 0 || uriIdx < 0) {
                return null;
            }
            int status = c.getInt(statusIdx);
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                return null;
            }
            String localUri = c.getString(uriIdx);
            if (localUri == null) {
                return null;
            }
            Uri uri = Uri.parse(localUri);
            // Whatever the scheme, the URI path is used as-is.
            String path = uri.getPath();
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            // The file's existence is not checked here; installApk performs that check before
            // using it.
            return new File(path);
        } catch (Exception e) {
            Log.e(TAG, "Failed to query download status", e);
        }
        // Reached only after an exception in the query block has been logged.
        return null;
    }

    /**
     * On Android O+ caller should check canRequestPackageInstalls() before installing.
     */
    public static boolean installApk(@NonNull Context context, @Nullable File apkFile) {
        // A missing or zero-length file is rejected before the package manager is asked to parse
        // it.
        if (apkFile == null || !apkFile.exists() || apkFile.length() == 0) {
            Log.e(TAG, "Invalid APK file for install: " + apkFile);
            return false;
        }
        // The certificate check runs before any URI is created, so a mismatched archive is never
        // handed to an installer.
        if (!isSignedAsThisApp(context, apkFile)) {
            Log.e(TAG, "APK package or signing certificate does not match this app: " + apkFile);
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority must match a FileProvider declared as "<package>.fileprovider" whose
            // paths cover the download folder. Otherwise getUriForFile throws, the catch below
            // handles it, and the method returns false.
            Uri apkUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    apkFile
            );
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Ensure all installer components can read this content URI.
            PackageManager pm = context.getPackageManager();
            // Only activities that match the ACTION_VIEW intent with the APK MIME type receive the
            // read grant, one grant per resolved package.
            List<ResolveInfo> installers = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo ri : installers) {
                context.grantUriPermission(ri.activityInfo.packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // NEW_TASK allows starting the activity from a non-Activity context. A true result
            // means the installer screen was launched, not that the package was installed.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start install intent", e);
            return false;
        }
    }

    /**
     * True means this app has not been granted permission to install unknown apps, so installApk's
     * installer would be blocked.
     */
    public static boolean needsUnknownSourcesPermission(@NonNull Context context) {
        return !context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Requires the archive to declare this app's package name and compares certificates in one of
     * two ways. On P and later, every current signer of this app must appear in the archive's
     * signers; for a single-signer archive these include its rotation history, so an archive
     * rotated from A to B, with history [A, B], matches an app signed by B. Before P, the two
     * signature sets must be equal, ignoring order and duplicates. Any exception counts as a
     * mismatch.
     */
    @SuppressWarnings("deprecation")
    private static boolean isSignedAsThisApp(@NonNull Context context, @NonNull File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            String ownPackage = context.getPackageName();
            String path = apkFile.getAbsolutePath();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo own = pm.getPackageInfo(ownPackage, PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || archive.signingInfo == null || own.signingInfo == null
                        || !ownPackage.equals(archive.packageName)) {
                    return false;
                }
                Signature[] archiveSigners = archive.signingInfo.hasMultipleSigners()
                        ? archive.signingInfo.getApkContentsSigners()
                        : archive.signingInfo.getSigningCertificateHistory();
                Signature[] ownSigners = own.signingInfo.getApkContentsSigners();
                if (archiveSigners == null || ownSigners == null || ownSigners.length == 0) {
                    return false;
                }
                return Arrays.asList(archiveSigners).containsAll(Arrays.asList(ownSigners));
            }
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(ownPackage, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || own.signatures == null
                    || own.signatures.length == 0 || !ownPackage.equals(archive.packageName)) {
                return false;
            }
            List<Signature> archiveList = Arrays.asList(archive.signatures);
            List<Signature> ownList = Arrays.asList(own.signatures);
            return new HashSet<>(archiveList).equals(new HashSet<>(ownList));
        } catch (Exception e) {
            Log.e(TAG, "Failed to read APK signing certificates", e);
            return false;
        }
    }

    private static String extractFileName(String url) {
        try {
            Uri u = Uri.parse(url);
            String last = u.getLastPathSegment();
            if (!TextUtils.isEmpty(last)) {
                return last;
            }
        } catch (Exception ignored) {
        }
        return "update.apk";
    }

    /**
     * Returns null only when the base Downloads directory is unavailable, for example when
     * external storage is not mounted and getExternalFilesDir returns null.
     */
    @Nullable
    private static File resolveOutputFile(@NonNull Context context, @NonNull String fileName) {
        // App-specific external Downloads on Q+, public Downloads before; prefer an apk subfolder.
        File base;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } else {
            base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        if (base == null) {
            return null;
        }
        File outDir = new File(base, "apk");
        if (!outDir.exists()) {
            // If the apk subfolder cannot be created, the file goes straight into the Downloads
            // directory.
            if (!outDir.mkdirs()) {
                outDir = base;
            }
        }
        File outFile = new File(outDir, fileName);
        // An existing file is deleted so that the new download can take the same name.
        if (outFile.exists()) {
            if (!outFile.delete()) {
                // Old file can't be removed: pick the first free numbered name.
                int dot = fileName.lastIndexOf('.');
                // Example: if "app.apk" cannot be deleted, the loop tries "app_1.apk", then
                // "app_2.apk", and so on until a free name is found. Because a dot at index 0 is
                // not treated as an extension, ".apk" becomes ".apk_1".
                String prefix = dot > 0 ? fileName.substring(0, dot) : fileName;
                String ext = dot > 0 ? fileName.substring(dot) : "";
                int i = 1;
                do {
                    outFile = new File(outDir, prefix + "_" + i + ext);
                    i++;
                } while (outFile.exists());
            }
        }
        return outFile;
    }
}
