package com.garvolia.sview.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Applies local fixes to a downloaded xray.json.
 * <p>
 * Every quoted {@code "UUID"} placeholder is replaced with {@link #OVERRIDE_USER_ID}.
 * The replacement is textual so the rest of the JSON document formatting is preserved verbatim.
 */
public final class XrayConfigOverrides {

    private static final String TAG = "XrayConfigOverrides";

    /** Canonical user id written in place of the placeholder. */
    public static final String OVERRIDE_USER_ID = "00000000-0000-0000-0000-000000000000";

    /** Placeholder value in xray.json that gets replaced. */
    public static final String ID_PLACEHOLDER = "UUID";

    private XrayConfigOverrides() {
    }

    /**
     * Reads {@code file}, replaces {@code "UUID"} with {@link #OVERRIDE_USER_ID},
     * and writes the result back if anything changed.
     *
     * @return {@code true} if the file was read and, when changed, written back successfully; {@code false} otherwise.
     */
    public static boolean applyToFile(@Nullable File file) {
        // A missing or empty file returns false, unlike the no-placeholder case, which returns
        // true.
        if (file == null || !file.exists() || file.length() == 0) {
            Log.w(TAG, "xray.json missing or empty, skip override: " + file);
            return false;
        }
        String original = readUtf8(file);
        if (original == null) {
            return false;
        }
        String patched = applyToJsonString(original);
        // Returns true without writing when nothing matched. A file patched earlier therefore
        // stays untouched on repeat calls.
        if (patched.equals(original)) {
            Log.i(TAG, "No id placeholder found in xray.json, nothing to override");
            logOverrideSummary(original, "<no change>");
            return true;
        }
        // append=false truncates the file, which is then rewritten with the whole patched text.
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(patched.getBytes(StandardCharsets.UTF_8));
            out.flush();
            Log.i(TAG, "Applied id override to " + file.getAbsolutePath());
            logOverrideSummary(patched, file.getAbsolutePath());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to write xray.json after override", e);
            return false;
        }
    }

    /**
     * Pure string helper (no IO).
     * Replaces every occurrence of the quoted string {@code "UUID"} with the quoted canonical id.
     */
    @Nullable
    public static String applyToJsonString(@Nullable String jsonText) {
        if (jsonText == null) {
            return null;
        }
        // Only a JSON string token that exactly equals "UUID" is replaced.
        String needle = "\"" + ID_PLACEHOLDER + "\"";
        String replacement = "\"" + OVERRIDE_USER_ID + "\"";
        // This is a literal, case-sensitive replacement of the quoted token anywhere, including a
        // key named "UUID". "uuid" and "my UUID" are left alone.
        return jsonText.replace(needle, replacement);
    }

    private static void logOverrideSummary(@NonNull String patched, @NonNull String fileLabel) {
        boolean hasPlaceholder = patched.contains("\"" + ID_PLACEHOLDER + "\"");
        boolean hasCanonical = patched.contains("\"" + OVERRIDE_USER_ID + "\"");
        Log.i(TAG, "Override summary -> file=" + fileLabel
                + ", placeholderStillPresent=" + hasPlaceholder
                + ", canonicalIdPresent=" + hasCanonical);
    }

    private static void logFullJson(@Nullable String patched) {
        if (patched == null) {
            return;
        }
        Log.i(TAG, "Final xray.json (post-override) length=" + patched.length() + " bytes:");
        // A single log entry has a size limit, so the text is split. 7000 chars log as [0:3000],
        // [3000:6000], [6000:7000].
        int chunkSize = 3000;
        int total = patched.length();
        int offset = 0;
        while (offset < total) {
            int end = Math.min(total, offset + chunkSize);
            Log.i(TAG, "xray.json[" + offset + ":" + end + "]\n" + patched.substring(offset, end));
            offset = end;
        }
    }

    @Nullable
    private static String readUtf8(@NonNull File file) {
        // The byte length is an upper bound on UTF-8 char count. The cap keeps files over 2 GiB
        // from overflowing the int cast.
        StringBuilder sb = new StringBuilder((int) Math.min(file.length(), Integer.MAX_VALUE));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            char[] buf = new char[8192];
            int n;
            while ((n = reader.read(buf)) >= 0) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to read xray.json", e);
            return null;
        }
        return sb.toString();
    }
}
