package com.garvolia.sview;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.garvolia.sview.util.ProcessUtils;
import com.garvolia.sview.web.ProxyManager;
import com.garvolia.sview.xray.XrayService;

public class SViewApplication extends Application 
{
    private static final String TAG = "SViewApplication";

    @Override
    public void onCreate() 
    {
        super.onCreate();

        String processName = ProcessUtils.getProcessName(this);
        // If the name cannot be read, the package name is used, and the ":web" proxy step below
        // does not run.
        if (processName == null) processName = getPackageName();

        // Android 9+ 非主进程使用独立的 WebView 数据目录
        if (Build.VERSION.SDK_INT >= 28) 
        {
            if (!ProcessUtils.isMainProcess(this)) 
            {
                try 
                {
                    // For example, "com.garvolia.sview:web" becomes "_web". Android 9+ requires a
                    // separate WebView data directory in each process.
                    String suffix = processName.replace(getPackageName(), "").replace(":", "_");
                    // An empty suffix would not separate directories, so "secondary" is used.
                    if (suffix.isEmpty()) suffix = "secondary";
                    WebView.setDataDirectorySuffix(suffix);
                    Log.i(TAG, "WebView data dir suffix=" + suffix);
                } 
                catch (Throwable t) 
                {
                    Log.w(TAG, "WebView.setDataDirectorySuffix failed", t);
                }
            }
        }

        // 只在浏览器进程下启用代理
        if (processName.endsWith(":web")) 
        {
            ProxyManager.applyLocalSocksProxy(getApplicationContext(), "127.0.0.1", 10808);
        }
    }

    @Override
    public void onTerminate() 
    {
        // Stop XrayService when app is terminated
        try 
        {
            Intent intent = new Intent(this, XrayService.class);
            intent.setAction("STOP_SERVICE");
            // Same stop sequence as MainActivity: STOP_SERVICE is sent as a command, then the
            // service is stopped; any error is ignored.
            startService(intent);
            stopService(intent);
        } 
        catch (Throwable ignored) 
        {
            // Ignore errors during termination
        }
        super.onTerminate();
    }
}
