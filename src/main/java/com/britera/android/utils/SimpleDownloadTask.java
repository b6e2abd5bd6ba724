/*
 * Permission callback that queues a plain URL download into the public camdownloads folder once
 * permission is granted. Like the session-token task, it shares the batch count, receiver and PDF
 * path with the given FileDownloader; denial does nothing.
 */
package com.britera.android.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Utility Class to download a simple file without session credentials.
 */

public final class SimpleDownloadTask implements PermissionCallback {

    final FileDownloader downloader;
    final String url, fileName;

    public SimpleDownloadTask(FileDownloader downloader, String url, String fileName){
        this.downloader = downloader;
        this.url = url;
        this.fileName = fileName;
    }

    @Override
    public final void onGranted() {

        DownloadManager.Request request;
        DownloadManager manager = (DownloadManager) this.downloader.activity.getSystemService(
                Context.DOWNLOAD_SERVICE
        );

        request = new DownloadManager.Request(Uri.parse(url));

        request.setTitle(fileName);
        request.setDestinationInExternalPublicDir("/camdownloads/", this.fileName);

        request.allowScanningByMediaScanner();
        // This mode keeps the notification after completion, unlike the session-token task's
        // visible-only mode.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        if(!this.downloader.downloading) {
            this.downloader.downloading = true;
            this.downloader.activity.registerReceiver(
                    this.downloader.downloadReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            );
        }
        // Incremented before enqueue so the completion broadcast finds this download already
        // counted.
        ++this.downloader.pendingCount;

        // For other names the recorded path is left as it is; if it is null when the batch ends,
        // the receiver shows the no-viewer error.
        if(fileName.endsWith(".pdf")) {
            this.downloader.downloadedFile = new File(
                    Environment.getExternalStorageDirectory() + "/camdownloads/" + this.fileName
            );
        }
        manager.enqueue(request);
    }

    @Override
    public final void onDenied() {

    }
}
