/*
 * Runs as the permission callback for a download that needs a session token. Once permission is
 * granted, it queues a request carrying the token and fixed headers in the system download manager
 * and shares progress state with the given FileDownloader. Denial does nothing.
 */
package com.britera.android.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Utility class to download files that need a session token.
 */

public final class MimeDownloadTask implements PermissionCallback {

    final FileDownloader downloader;
    final String url, sessionToken, fileName;

    public MimeDownloadTask(FileDownloader downloader, String url, String sessionToken, String fileName){
        this.downloader = downloader;
        this.url = url;
        this.sessionToken = sessionToken;
        this.fileName = fileName;
    }

    @Override
    public final void onGranted() {

        DownloadManager.Request request;
        DownloadManager manager = (DownloadManager) this.downloader.activity.getSystemService(
                Context.DOWNLOAD_SERVICE
        );

        request = new DownloadManager.Request(Uri.parse(url));

        request.addRequestHeader("Content-Type", "application/json");
        request.addRequestHeader("Content-Encoding", "binary");
        request.addRequestHeader("apiVersion", "2.0");
        request.addRequestHeader("sessionToken", this.sessionToken);
        // Only .mp4 and .pdf names get an explicit MIME type; any other name leaves it unset.
        if(fileName.endsWith(".mp4"))
            request.setMimeType("video/mp4");
        else if(fileName.endsWith(".pdf"))
            request.setMimeType("application/pdf");
        request.setTitle(fileName);
        request.setDestinationInExternalPublicDir("/camdownloads/", this.fileName);

        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        // Only the first download of a batch registers the receiver; later ones reuse it until the
        // count returns to zero.
        if(!this.downloader.downloading) {
            this.downloader.downloading = true;
            this.downloader.activity.registerReceiver(
                    this.downloader.downloadReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            );
        }

        // Counted before enqueue, so the count already includes this download when its completion
        // broadcast arrives.
        ++this.downloader.pendingCount;

        // The path mirrors the destination set above. A later PDF replaces an earlier one, so only
        // the last is opened.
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
