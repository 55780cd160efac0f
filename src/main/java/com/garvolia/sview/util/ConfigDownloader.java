/*
 * Fetches a URL with a single HTTP GET and streams the response body into a local file. Also
 * provides the internal files/config directory and the xray.json and index_logo.json paths inside
 * it. downloadFile returns true only after a 200 response whose body has been copied to the end;
 * any other status code or any exception gives false. Each path getter creates the config
 * directory if it is missing.
 */
package com.garvolia.sview.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 配置文件下载工具类
 * 负责从远程服务器下载配置文件并保存到本地
 */
public final class ConfigDownloader {

    private static final String TAG = "ConfigDownloader";
    private static final int CONNECT_TIMEOUT = 10000; // 10秒连接超时
    private static final int READ_TIMEOUT = 10000;     // 10秒读取超时

    private ConfigDownloader() {
        // 工具类，防止实例化
    }

    /**
     * 下载文件到指定路径
     * @param fileUrl 文件URL
     * @param destFile 目标文件
     * @return 是否下载成功
     */
    public static boolean downloadFile(String fileUrl, File destFile) {
        // These start as null so that the finally block closes only the streams and connection
        // that were actually opened.
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            connection.connect();

            int responseCode = connection.getResponseCode();
            // HttpURLConnection does not follow a redirect that switches between HTTP and HTTPS,
            // so such a 3xx response ends here as a failure.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Download failed with response code: " + responseCode);
                return false;
            }

            // 确保目标目录存在
            File parentDir = destFile.getParentFile();
            // Missing parent directories are created before the FileOutputStream is opened, since
            // opening a file in a nonexistent directory throws.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            inputStream = connection.getInputStream();
            // Opening without append truncates any existing file, so a successful download fully
            // replaces the previous copy.
            outputStream = new FileOutputStream(destFile);

            byte[] buffer = new byte[16 * 1024];
            int bytesRead;
            // Copies in 16 KiB chunks until read returns -1 at the end of the stream.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();

            Log.i(TAG, "Successfully downloaded: " + fileUrl + " to " + destFile.getAbsolutePath());
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Failed to download: " + fileUrl, e);
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                Log.w(TAG, "Error closing streams", e);
            }
        }
    }

    /**
     * 获取本地config目录
     * @param context 应用上下文
     * @return 配置目录
     */
    public static File getConfigDir(Context context) {
        // Lives in app-internal storage under getFilesDir, and is created on first access.
        File configDir = new File(context.getFilesDir(), "config");
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        return configDir;
    }

    /**
     * 获取xray配置文件本地路径
     * @param context 应用上下文
     * @return xray.json本地文件
     */
    public static File getXrayConfigFile(Context context) {
        // Called from here, getConfigDir creates the directory first, but the returned file itself
        // may not exist yet.
        return new File(getConfigDir(context), "xray.json");
    }

    /**
     * 获取启动logo配置文件本地路径
     * @param context 应用上下文
     * @return index_logo.json本地文件
     */
    public static File getIndexLogoFile(Context context) {
        return new File(getConfigDir(context), "index_logo.json");
    }
}
