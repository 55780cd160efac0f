/*
 * Immutable shortcut entry; the repository creates one only when its URL is non-blank.
 */
package com.garvolia.sview.home;

public class ShortcutItem {
    public final String logo;
    public final String url;
    public final String label;

    public ShortcutItem(String logo, String url, String label) {
        this.logo = logo;
        this.url = url;
        this.label = label;
    }
}
