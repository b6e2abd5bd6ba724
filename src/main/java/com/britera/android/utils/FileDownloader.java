/*
 * Tracks downloads queued through the system download manager and, once the last one finishes,
 * opens the most recently recorded PDF in a chooser. The download task classes increment
 * pendingCount, set downloadedFile, and register downloadReceiver when downloading is false. The
 * receiver decrements the count and unregisters itself at zero.
 */
package com.britera.android.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.mes_cameras.app.R;
import com.britera.android.ui.permission.ErrorDialogs;
import com.britera.android.ui.permission.ErrorType;

import java.io.File;

public final class FileDownloader {

    int pendingCount;
    File downloadedFile;
    boolean downloading;

    public Activity activity;

    public FileDownloader(Activity activity){
        this.activity = activity;
        this.downloading =  false;
        this.pendingCount = 0;
    }

    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.e("onReceive", "Complete");
            // Counts down by one for each completion broadcast. With two queued downloads, the
            // first broadcast leaves 1 and does nothing more; the second reaches 0, unregisters
            // the receiver and opens the file.
            --pendingCount;
            // At zero the receiver removes itself and clears downloading, so the next task
            // registers it again.
            if(pendingCount <= 0){
                activity.unregisterReceiver(downloadReceiver);
                downloading = false;
            }
            Log.e("NB", "-> " + pendingCount);

            Bundle extras = intent.getExtras();
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));

            DownloadManager manager = (DownloadManager) context.getSystemService(
                    Context.DOWNLOAD_SERVICE
            );
            Cursor c = manager.query(q);

            // Opens a file only when the completed download's row exists and no other downloads
            // are pending.
            if(c.moveToFirst() && pendingCount <= 0) {
                if(downloadedFile != null && downloadedFile.exists()){
                    Intent target = new Intent(Intent.ACTION_VIEW);
                    target.setDataAndType(
                            Uri.fromFile(downloadedFile),
                            ("application/pdf")
                    );
                    target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    // Open the file
                    Intent intentChooser = Intent.createChooser(
                            target,
                            activity.getResources().getString(R.string.action_open)
                    );

                    try {
                        activity.startActivity(intentChooser);
                    } catch (ActivityNotFoundException e) {
                        ErrorDialogs.showError(activity, ErrorType.NO_VIEWER);
                    }
                } else {
                    // If file not exists, just show an error...
                    ErrorDialogs.showError(activity, ErrorType.NO_VIEWER);
                }

                // Reset so that a later batch starts without a stale file path or count.
                downloadedFile = null;
                pendingCount = 0;
            }
            c.close();
        }
    };
}
