/*
 * Immutable banner entry: an image reference and its target URL.
 */
package com.garvolia.sview.home;

public class BannerItem {
    public final String image;
    public final String url;

    public BannerItem(String image, String url) {
        this.image = image;
        this.url = url;
    }
}
