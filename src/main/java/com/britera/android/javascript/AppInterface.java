/*
 * Answers the web page's questions about the app and device through methods exposed to JavaScript,
 * and forwards cache clearing to the hosting WebPage. Each method returns a plain value directly.
 * Version numbers are constants, device data comes from Build, Settings.Secure and the package
 * manager, and the push token comes from Firebase.
 */
package com.britera.android.javascript;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.google.firebase.iid.FirebaseInstanceId;
import com.britera.android.webview.WebPage;

public final class AppInterface {
    private Activity activity;
    private WebPage host;

    AppInterface(Activity activity, WebPage host) {
        this.activity = activity;
        this.host = host;
    }

    @JavascriptInterface
    public final String appPlatform() {
        return "android";
    }

    @JavascriptInterface
    public final int appPlatformVersion() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public final int appVersionCode() {
        // Matches the version code 3 that BriteraApplication compares against when deciding
        // whether to clear the web view cache.
        return 3;
    }

    @JavascriptInterface
    public final String appVersionName() {
        return "1.0";
    }

    @JavascriptInterface
    public final boolean clearCache() {
        this.host.clearCache();
        return true;
    }

    @JavascriptInterface
    public final String getDeviceName() {
        // Reads the user-visible Bluetooth device name setting; Settings.Secure returns null when
        // that setting has no value.
        return Settings.Secure.getString(activity.getContentResolver(), "bluetooth_name");
    }

    @JavascriptInterface
    public final String getFirebaseToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    @JavascriptInterface
    public final String getModelName() {
        return Build.MODEL;
    }

    @JavascriptInterface
    public final boolean isApplication() { return true; }

    @JavascriptInterface
    public final boolean support(String feature) {
        // Names are matched exactly and case-sensitively, and any feature not listed here returns
        // false.
        if (feature.equals("support")) return true;
        if (feature.equals("sslSocket")) return true;
        if (feature.equals("downloadMedia")) return true;
        if (feature.equals("notification")) return true;
        return false;
    }

    @JavascriptInterface
    public final String webViewVersionName() {
        PackageManager pm = this.activity.getPackageManager();

        try {
            // Looks up the installed system WebView package; if it is absent, the page gets an
            // empty string instead of an exception.
            PackageInfo pi = pm.getPackageInfo("com.google.android.webview", 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
