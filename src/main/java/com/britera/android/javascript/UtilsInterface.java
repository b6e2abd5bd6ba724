/*
 * Starts media downloads for the page once the write-storage permission request is settled,
 * handing the download task to PermissionHandlerActivity as its callback. Both methods return true
 * at once, before any download happens.
 */
package com.britera.android.javascript;

import android.Manifest;
import android.webkit.JavascriptInterface;

import com.britera.android.utils.FileDownloader;
import com.britera.android.utils.MimeDownloadTask;
import com.britera.android.utils.PermissionHandlerActivity;
import com.britera.android.utils.SimpleDownloadTask;

public final class UtilsInterface {
    private FileDownloader utils;

    UtilsInterface(FileDownloader utils) {
        this.utils = utils;
    }

    @JavascriptInterface
    public final boolean downloadAndSaveMedia(String url, String fileName) {
        PermissionHandlerActivity.requestPermission(utils.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new SimpleDownloadTask(utils, url, fileName));
        return true;
    }

    @JavascriptInterface
    public final boolean downloadAndSaveMediaWithSessionToken(String url, String sessionToken, String fileName) {
        // Same flow as above, but the task also carries the session token supplied by the page.
        PermissionHandlerActivity.requestPermission(utils.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new MimeDownloadTask(utils, url, sessionToken, fileName));
        return true;
    }
}
