package com.garvolia.sview.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Normalizes user-entered or configuration URLs for display and loading.
 * Hostnames default to {@code http://} when no recognized scheme is present.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * Empty / blank trimmed input returns empty string. Otherwise prefixes {@code http://}
     * unless the input already starts with {@code http://}, {@code https://} or {@code about:}.
     */
    @NonNull
    public static String normalizeToHttpUrl(@Nullable String raw) {
        if (raw == null) {
            return "";
        }
        String u = raw.trim();
        if (u.isEmpty()) {
            return "";
        }
        if (startsWithIgnoreCase(u, "http://") || startsWithIgnoreCase(u, "https://") || startsWithIgnoreCase(u, "about:")) {
            return u;
        }
        return "http://" + u;
    }

    /**
     * Same as {@link #normalizeToHttpUrl}, but empty / blank input yields {@code about:blank}.
     */
    @NonNull
    public static String normalizeDefaultNewTabUrl(@Nullable String raw) {
        String normalized = normalizeToHttpUrl(raw);
        // Whitespace-only input such as "  " also becomes about:blank.
        return normalized.isEmpty() ? ABOUT_BLANK : normalized;
    }

    private static boolean startsWithIgnoreCase(@NonNull String s, @NonNull String prefix) {
        if (s.length() < prefix.length()) {
            return false;
        }
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static final String ABOUT_BLANK = "about:blank";
}
