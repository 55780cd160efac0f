/*
 * Builds a HomeConfig from the downloaded index_logo file when it exists and is non-empty,
 * otherwise from the named bundled asset. Text starting with "{" is read as a full object with
 * settings, shortcuts and banners; text starting with "[" is a bare shortcut array; anything else
 * keeps the defaults. Errors are swallowed, so loadHomeConfigFromAssets returns a HomeConfig on
 * every path.
 */
package com.garvolia.sview.home;

import android.content.Context;

import androidx.annotation.Nullable;

import com.garvolia.sview.util.ConfigDownloader;
import com.garvolia.sview.util.UrlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShortcutRepository {
    private ShortcutRepository() {}

    public static HomeConfig loadHomeConfigFromAssets(Context context, String filename) {
        List<ShortcutItem> shortcuts = new ArrayList<>();
        List<BannerItem> banners = new ArrayList<>();
        // Defaults returned when the source is unreadable or not JSON.
        String defaultUrl = UrlUtils.ABOUT_BLANK;
        String topBarText = "OKExplorer";
        String appVersion = null;
        String appDownloadUrl = null;
        // Prefer cached file downloaded from remote; fallback to bundled asset.
        File localFile = ConfigDownloader.getIndexLogoFile(context);
        // A zero-length cached file counts as absent, and the asset is read instead.
        try (InputStream inputStream = (localFile.exists() && localFile.length() > 0)
                ? new FileInputStream(localFile)
                : context.getAssets().open(filename);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line breaks; joining without separators is harmless for JSON, whose
            // strings cannot hold raw newlines.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            String trimmed = builder.toString().trim();
            if (trimmed.startsWith("{")) {
                JSONObject object = new JSONObject(trimmed);
                // A missing "default" passes an empty string to normalizeDefaultNewTabUrl.
                defaultUrl = UrlUtils.normalizeDefaultNewTabUrl(object.optString("default", ""));
                // Only a missing top_bar falls back; a present empty string is kept as empty.
                topBarText = object.optString("top_bar", "OKExplorer");
                appVersion = optTrimmed(object, "app_version");
                appDownloadUrl = optTrimmed(object, "app_download_url");
                JSONArray logoArray = object.optJSONArray("index_logo");
                if (logoArray != null) {
                    readShortcutArray(shortcuts, logoArray);
                }
                JSONArray bannerArray = object.optJSONArray("index_banner");
                if (bannerArray != null) {
                    readBannerArray(banners, bannerArray);
                }
            } else if (trimmed.startsWith("[")) {
                JSONArray array = new JSONArray(trimmed);
                readShortcutArray(shortcuts, array);
            }
        } catch (Throwable ignored) {
        }
        return new HomeConfig(shortcuts, banners, defaultUrl, topBarText, appVersion, appDownloadUrl);
    }

    @Nullable
    private static String optTrimmed(JSONObject object, String key) {
        // Missing keys read as "", and whitespace-only values become null, e.g. "  2.1 " yields
        // "2.1" and "   " yields null.
        String raw = object.optString(key, "");
        if (raw == null) return null;
        String t = raw.trim();
        return t.isEmpty() ? null : t;
    }

    private static void readShortcutArray(List<ShortcutItem> shortcuts, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Non-object entries and entries with a blank url are skipped; logo and label may be
            // empty.
            if (item == null) continue;
            String logo = item.optString("logo", "");
            String url = item.optString("url", "");
            String label = item.optString("label", "");
            if (url == null || url.trim().isEmpty()) continue;
            shortcuts.add(new ShortcutItem(logo, url, label));
        }
    }

    private static void readBannerArray(List<BannerItem> banners, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String image = item.optString("image", "");
            String url = item.optString("url", "");
            // Banners need both a non-blank image and a non-blank url; either one blank drops the
            // entry.
            if (image == null || image.trim().isEmpty()) continue;
            if (url == null || url.trim().isEmpty()) continue;
            banners.add(new BannerItem(image, url));
        }
    }
}
