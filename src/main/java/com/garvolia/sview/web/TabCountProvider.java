/*
 * Answers the ContentProvider call "getTabCount" with the browser's current tab count, read from
 * BrowserActivity.tabCount and returned in a Bundle under "tab_count". Other method names go to
 * the default call handling, and the data operations return null or 0.
 */
package com.garvolia.sview.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Runs in the browser's ":web" process and tells the home screen, through call("getTabCount"),
 * how many tabs are open there, as a Bundle with "tab_count".
 */
public class TabCountProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"getTabCount".equals(method)) {
            return super.call(method, arg, extras);
        }
        Bundle result = new Bundle();
        // The static field is per process, so the count is 0 in a process where no BrowserActivity
        // has opened a tab, or after one is destroyed.
        result.putInt("tab_count", BrowserActivity.tabCount);
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
