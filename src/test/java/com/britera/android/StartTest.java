/*
 * Checks what happens from start-up to first display. The application's onCreate records the
 * version and start time, decides whether the web view cache must be cleared, and creates the
 * notification channels. The splash and deep-link activities hand over to BriteraWebViewActivity,
 * which loads the URL, clears the cache when asked and then resets the flag. Loading feedback
 * follows the chrome client's progress and the web view client's page-finished callback, which
 * compares getProgress from HostWebViewShadow.
 */
package com.britera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.britera.android.core.BriteraApplication;
import com.britera.android.core.PreferenceKey;
import com.mes_cameras.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** Jobs 1 to 3: start, deep link, loading feedback. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Robolectric has already run onCreate on this application before each test, so its
     * preferences and channels are in place on entry.
     */
    private final BriteraApplication app = (BriteraApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startOpensTheWebViewOnAppUrlWithTheBridgeAndClearsTheCacheOnce() {
        SharedPreferences preferences = app.preferences;
        // After start-up the stored version code is 3, the value every onCreate below writes back,
        // and a cache clear is requested.
        assertEquals(3, preferences.getInt(PreferenceKey.LAST_APP_VERSION_CODE.name(), 0));
        assertTrue(preferences.getBoolean(PreferenceKey.CLEAR_WEBVIEW_CACHE.name(), false));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (String channel : new String[] {"defaultChannel", "alert", "information"}) {
            assertNotNull(channel, notifications.getNotificationChannel(channel));
        }
        assertNotNull(app.talkiManager);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash finishes itself after starting the web view activity.
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BriteraWebViewActivity.class.getName(), next.getComponent().getClassName());

        BriteraWebViewActivity activity = Robolectric.buildActivity(BriteraWebViewActivity.class, next).setup().get();
        WebView webView = activity.getWebView();
        assertEquals(app.getString(R.string.app_url), shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("britera"));
        // Both file-URL access settings must be off.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs() || webView.getSettings().getAllowUniversalAccessFromFileURLs());
        // Creating the activity consumes the request: it clears the cache and writes the flag back
        // to false.
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertFalse(preferences.getBoolean(PreferenceKey.CLEAR_WEBVIEW_CACHE.name(), true));
    }

    @Test
    public void cacheIsClearedWhenTheVersionChangedOrADayPassed() {
        long now = System.currentTimeMillis();
        // Each row holds the stored version, the last start time and the expected flag: same
        // version a second ago gives no clear, version 2 gives a clear, and same version over
        // 86,400,000 ms (a day) ago gives a clear.
        long[][] cases = {{3, now - 1000, 0}, {2, now - 1000, 1}, {3, now - 86400000L - 1000, 1}};
        for (long[] c : cases) {
            app.preferences.edit()
                    .putInt(PreferenceKey.LAST_APP_VERSION_CODE.name(), (int) c[0])
                    .putLong(PreferenceKey.LAST_APP_TIME.name(), c[1])
                    .putBoolean(PreferenceKey.CLEAR_WEBVIEW_CACHE.name(), false)
                    .apply();
            // Calls onCreate again on the same application so the check reruns against the seeded
            // preferences.
            app.onCreate();
            // The failure message names the seeded time and version, so a failing row can be
            // identified.
            assertEquals(c[1] + " " + c[0], c[2] == 1, app.preferences.getBoolean(PreferenceKey.CLEAR_WEBVIEW_CACHE.name(), false));
            // Whatever was stored before, onCreate writes the current version 3 back.
            assertEquals(3, app.preferences.getInt(PreferenceKey.LAST_APP_VERSION_CODE.name(), 0));
        }
    }

    @Test
    public void deepLinkOpensTheWebViewOnItsUriAndAnythingElseJustCloses() {
        // SchemeActivity forwards an http VIEW intent and finishes, and the web view activity then
        // loads exactly that URI.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8080/camera/7"));
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, link).setup().get();
        assertTrue(scheme.isFinishing());
        Intent next = shadowOf(scheme).getNextStartedActivity();
        BriteraWebViewActivity activity = Robolectric.buildActivity(BriteraWebViewActivity.class, next).setup().get();
        assertEquals("http://localhost:8080/camera/7", shadowOf(activity.getWebView()).getLastLoadedUrl());

        // A non-VIEW intent only finishes and starts nothing.
        SchemeActivity other = Robolectric.buildActivity(SchemeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void progressWidensTheBarAndTheFinishedPageShows() {
        BriteraWebViewActivity activity = Robolectric.buildActivity(BriteraWebViewActivity.class).setup().get();
        WebView webView = activity.getWebView();
        View bar = activity.findViewById(R.id.progressBar);
        HostWebViewShadow page = Shadow.extract(webView);
        // The web view starts invisible and the progress bar zero-width until loading reports
        // progress.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(0, bar.getLayoutParams().width);

        // Each progress callback widens the bar; only the growth is checked, not the exact width.
        page.getWebChromeClient().onProgressChanged(webView, 10);
        int first = bar.getLayoutParams().width;
        page.getWebChromeClient().onProgressChanged(webView, 20);
        assertTrue(first > 0 && bar.getLayoutParams().width > first);

        // onPageFinished alone doesn't show the page: at progress 60 it stays hidden, because the
        // client reads getProgress from the shadow.
        page.progress = 60;
        page.getWebViewClient().onPageFinished(webView, "http://localhost:8080/");
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // At 100 the page shows with background colour 0, and both the bar and the version view
        // are gone.
        page.progress = 100;
        page.getWebViewClient().onPageFinished(webView, "http://localhost:8080/");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(0, page.getBackgroundColor());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, activity.getVersionView().getVisibility());
    }
}
