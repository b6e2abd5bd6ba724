/*
 * Drives the bridge object that the activity registers under the JavaScript name "britera",
 * calling its app-info, UI and download methods directly as page script would and checking the
 * effects through Robolectric's shadows. The helper britera() looks the bridge up on the current
 * activity, so rebuilding the activity field switches every later call to the new web view. The
 * download test finishes queued requests by broadcasting DOWNLOAD_COMPLETE and idling the main
 * looper, so whatever receives the broadcast has run before the test looks at started activities
 * or dialogs.
 */
package com.britera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.view.Window;

import com.britera.android.core.BriteraApplication;
import com.britera.android.core.PreferenceKey;
import com.britera.android.javascript.AppInterface;
import com.britera.android.javascript.UiInterface;
import com.britera.android.javascript.WebBridge;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mes_cameras.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/** Jobs 9 to 11: the bridge's app info, UI and downloads, called as the page's JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built per test instance; appInfo replaces it after changing a preference, because the
     * activity reads that preference only when it is created.
     */
    private BriteraWebViewActivity activity = Robolectric.buildActivity(BriteraWebViewActivity.class).setup().get();

    /**
     * Reads the interface from the current activity's web view on every call, so the bridge always
     * follows a rebuilt activity.
     */
    private WebBridge britera() {
        return (WebBridge) shadowOf(activity.getWebView()).getJavascriptInterface("britera");
    }

    @Test
    public void appInfo() throws Exception {
        ((BriteraApplication) app).preferences.edit().putBoolean(PreferenceKey.CLEAR_WEBVIEW_CACHE.name(), false).apply();
        // Rebuilt after the cache flag is set to false, so this activity starts without clearing
        // the cache and the wasClearCacheCalled check below starts out false.
        activity = Robolectric.buildActivity(BriteraWebViewActivity.class).setup().get();
        AppInterface info = britera().getApp();
        PackageInfo manifest = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals("android", info.appPlatform());
        assertEquals(Build.VERSION.SDK_INT, info.appPlatformVersion());
        assertEquals(manifest.versionCode, info.appVersionCode());
        assertEquals(manifest.versionName, info.appVersionName());
        assertTrue(info.isApplication());
        // support answers per feature name: downloadMedia is supported and camera is not.
        assertTrue(info.support("downloadMedia"));
        assertFalse(info.support("camera"));
        assertEquals(Build.MODEL, info.getModelName());
        // The device name comes from the secure setting bluetooth_name, so writing the setting
        // changes the very next answer.
        Settings.Secure.putString(app.getContentResolver(), "bluetooth_name", "Salon");
        assertEquals("Salon", info.getDeviceName());
        // With no WebView package installed in the shadow package manager, the answer is an empty
        // string rather than null.
        assertEquals("", info.webViewVersionName());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        // Installing a package under the WebView package name makes its versionName the answer, so
        // the lookup goes by that package name.
        shadowOf(app.getPackageManager()).installPackage(webView);
        assertEquals("120.0", info.webViewVersionName());
        // The bridge returns the same token that FirebaseInstanceId gives, and that token is
        // non-empty in this run.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), info.getFirebaseToken());
        assertFalse(info.getFirebaseToken().isEmpty());

        assertFalse(shadowOf(activity.getWebView()).wasClearCacheCalled());
        // clearCache returns true and reaches the web view's own clearCache.
        assertTrue(info.clearCache());
        assertTrue(shadowOf(activity.getWebView()).wasClearCacheCalled());
    }

    @Test
    public void barColoursBackgroundAndDisplay() {
        UiInterface ui = britera().getUI();
        Window window = activity.getWindow();
        // Returns true even for a name that Color.parseColor rejects, such as brun; only the valid
        // hex that follows is checked against the background.
        assertTrue(ui.setAppBackgroundColor("brun"));
        assertTrue(ui.setAppBackgroundColor("#102030"));
        assertEquals(Color.parseColor("#102030"), shadowOf(activity.getWebView()).getBackgroundColor());

        // The first colour goes to the status bar and the second to the navigation bar.
        ui.setAppBarColor("#112233", "#445566");
        assertEquals(Color.parseColor("#112233"), window.getStatusBarColor());
        assertEquals(Color.parseColor("#445566"), window.getNavigationBarColor());
        // An unparseable first colour resets both bars, the status bar to #D7842D and the
        // navigation bar to black, even though #445566 is itself valid.
        ui.setAppBarColor("brun", "#445566");
        assertEquals(Color.parseColor("#D7842D"), window.getStatusBarColor());
        assertEquals(Color.BLACK, window.getNavigationBarColor());

        View decor = window.getDecorView();
        // (false, false) sets fullscreen, hide-navigation and low-profile; the assertion masks the
        // visibility to these three flags so that other flags don't matter.
        ui.setAppBarDisplay(false, false);
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        // With the second argument true, only FULLSCREEN of the three flags stays set, so
        // navigation stays visible and low-profile is off.
        ui.setAppBarDisplay(false, true);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility() & hidden);
        // (true, true) leaves exactly SYSTEM_UI_FLAG_IMMERSIVE; this is compared unmasked, so
        // every other flag must be cleared.
        ui.setAppBarDisplay(true, true);
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE, decor.getSystemUiVisibility());
        assertTrue(ui.displayAppBackgroundImage(true));
    }

    /**
     * Broadcasts completion for a download id, idles the main looper so the receiver runs, and
     * returns the request that the shadow DownloadManager recorded under that id.
     */
    private DownloadManager.Request complete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id);
    }

    @Test
    public void downloadsQueueAndTheLastToCompleteOpensThePdf() throws Exception {
        // Granting storage up front keeps the downloads from starting PermissionHandlerActivity,
        // so any started activity below comes from a completion.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow DownloadManager numbers requests in queue order, so these two downloads
        // become ids 0 and 1 for complete().
        britera().getUtils().downloadAndSaveMediaWithSessionToken("http://localhost:8080/media/1", "session-1", "report.pdf");
        britera().getUtils().downloadAndSaveMedia("http://localhost:8080/media/2", "photo.jpg");
        // The shadow DownloadManager writes no files, so the PDF is created by hand at the
        // destination the request will name.
        File pdf = new File(Environment.getExternalStorageDirectory(), "camdownloads/report.pdf");
        assertTrue(pdf.createNewFile());

        // The first request carries the session token as a header, a MIME type taken from the .pdf
        // name, its file name as title, and the camdownloads destination that
        // LegacyDownloadRequestShadow resolves.
        ShadowDownloadManager.ShadowRequest queued = shadowOf(complete(0));
        assertTrue(queued.getRequestHeaders().contains(Pair.create("sessionToken", "session-1")));
        assertEquals("application/pdf", queued.getMimeType());
        assertEquals("report.pdf", queued.getTitle());
        assertEquals(Uri.fromFile(pdf), queued.getDestination());
        // Completing one of two queued downloads starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Completing photo.jpg, the last pending download, opens a chooser, and the intent inside
        // it targets report.pdf with application/pdf rather than the photo that completed last.
        assertEquals("photo.jpg", shadowOf(complete(1)).getTitle());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(pdf), view.getData());
        assertEquals("application/pdf", view.getType());

        // No file is created for missing.pdf; completing it starts no activity, and the latest
        // alert carries the no-viewer message instead.
        britera().getUtils().downloadAndSaveMedia("http://localhost:8080/media/3", "missing.pdf");
        complete(2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_no_viewer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
