/*
 * Overrides DownloadManager.Request's public-directory setter under Robolectric. Instead of
 * rejecting a non-standard folder, it creates the folder under external storage and sets the
 * destination from it.
 */
package com.britera.android;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * The host's part of downloads: Robolectric's request shadow refuses any folder that isn't one of
 * Android's standard ones, while Android accepts it for an app that targets below 29 (legacy
 * storage), as this one does, and makes it under the external storage directory. Registered for the
 * whole run in robolectric.properties.
 */
@Implements(DownloadManager.Request.class)
public class LegacyDownloadRequestShadow extends ShadowDownloadManager.ShadowRequest {
    @RealObject private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        // dirType is used as a plain folder name, so camdownloads becomes external
        // storage/camdownloads, the path BridgeTest expects for report.pdf.
        File base = new File(Environment.getExternalStorageDirectory(), dirType);
        // mkdirs runs only when the folder is missing; if it fails, the request stops with
        // IllegalStateException instead of pointing at a folder that doesn't exist.
        if (!base.isDirectory() && !base.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + base);
        }
        setDestinationFromBase(base, subPath);
        // Returns the real request so that the app's builder-style chain of setters keeps working
        // on it.
        return request;
    }
}
