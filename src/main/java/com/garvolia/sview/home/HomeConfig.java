/*
 * Immutable holder for the home screen settings that ShortcutRepository parses; both lists are
 * stored as passed in, without copying.
 */
package com.garvolia.sview.home;

import androidx.annotation.Nullable;

import java.util.List;

public class HomeConfig {
    public final List<ShortcutItem> shortcuts;
    public final List<BannerItem> banners;
    /**
     * The repository starts this at UrlUtils.ABOUT_BLANK, otherwise the file's normalized
     * "default" value.
     */
    public final String defaultNewTabUrl;
    /**
     * Falls back to "OKExplorer" when the file lacks top_bar or cannot be read.
     */
    public final String topBarText;
    /** index_logo.json 顶层 app_version；无则 null */
    @Nullable
    public final String appVersion;
    /** index_logo.json 顶层 app_download_url；无则 null */
    @Nullable
    public final String appDownloadUrl;

    public HomeConfig(List<ShortcutItem> shortcuts, List<BannerItem> banners,
                      String defaultNewTabUrl, String topBarText,
                      @Nullable String appVersion, @Nullable String appDownloadUrl) {
        this.shortcuts = shortcuts;
        this.banners = banners;
        this.defaultNewTabUrl = defaultNewTabUrl;
        this.topBarText = topBarText;
        this.appVersion = appVersion;
        this.appDownloadUrl = appDownloadUrl;
    }
}
