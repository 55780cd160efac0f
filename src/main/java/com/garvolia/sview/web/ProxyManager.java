package com.garvolia.sview.web;

import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

/**
 * Points every WebView of the calling process at a proxy.
 */
public final class ProxyManager {

    private static final String TAG = "ProxyManager";

    private ProxyManager() {
    }

    /**
     * Sends the WebViews' traffic through the SOCKS proxy at host:port. Where the WebView does not
     * support a proxy override, it logs and leaves them connecting directly.
     */
    public static void applyLocalSocksProxy(Context context, String host, int port) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            Log.w(TAG, "WebView proxy override is not supported; no proxy applied");
            return;
        }
        String rule = "socks://" + host + ":" + port;
        ProxyConfig config = new ProxyConfig.Builder().addProxyRule(rule).build();
        ProxyController.getInstance().setProxyOverride(config, ContextCompat.getMainExecutor(context),
                () -> Log.i(TAG, "WebView proxy set to " + rule));
    }
}
