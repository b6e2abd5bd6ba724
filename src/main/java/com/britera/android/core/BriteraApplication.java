/*
 * Sets up process-wide state at launch. It flags the web view cache for clearing when the stored
 * version code or the last launch time calls for it, and records both values for the next launch.
 * It then creates the single TalkiManager that the JavaScript bridge reads back from this object,
 * and registers three notification channels on Android 8.0 and later.
 */
package com.britera.android.core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.britera.android.media.audio.TalkiManager;

public class BriteraApplication extends Application {
    public SharedPreferences preferences;
    public TalkiManager talkiManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // The chained assignment keeps the default preferences in the public field as well as in
        // the local; all writes below go through one editor and are committed together by apply.
        SharedPreferences sharedPreferences = preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

        // A missing key, or any stored code other than 3, sets the clear flag; 3 is the same
        // number AppInterface reports as the version code, so an unchanged install leaves the flag
        // untouched here.
        if(!sharedPreferences.contains(PreferenceKey.LAST_APP_VERSION_CODE.name()) || 3 != sharedPreferences.getInt(PreferenceKey.LAST_APP_VERSION_CODE.name(), 0)) {
            preferencesEditor.putBoolean(PreferenceKey.CLEAR_WEBVIEW_CACHE.name(), true);
        }

        preferencesEditor.putInt(PreferenceKey.LAST_APP_VERSION_CODE.name(), 3);

        long now = System.currentTimeMillis();

        // Request a cache clear when more than a day has passed since the last launch
        if(!sharedPreferences.contains(PreferenceKey.LAST_APP_TIME.name()) || now >= sharedPreferences.getLong(PreferenceKey.LAST_APP_TIME.name(), 0L) + 86400000L) {
            preferencesEditor.putBoolean(PreferenceKey.CLEAR_WEBVIEW_CACHE.name(), true);
        }

        // Example: last launch stored at 1000 and now 86401000 gives 86401000 >= 1000 + 86400000,
        // so the flag is set; the new time is stored whatever the outcome.
        preferencesEditor.putLong(PreferenceKey.LAST_APP_TIME.name(), now);
        preferencesEditor.apply();

        talkiManager = new TalkiManager();

        // Notification channels exist only from API 26, so older versions skip this; registering
        // the same ids again on every launch does not create duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel("defaultChannel", "Notifications par default", NotificationManager.IMPORTANCE_DEFAULT));
                notificationManager.createNotificationChannel(new NotificationChannel("alert", "Notifications d'alerte", NotificationManager.IMPORTANCE_HIGH));
                notificationManager.createNotificationChannel(new NotificationChannel("information", "Notifications d'information", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }
}
