/*
 * Calls the callbacks of the WebViewClient that the activity installed, as the web view would, and
 * checks what the user sees: toasts for errors, started intents for links, the video player's
 * state, and back-key handling. Each test gets a fresh activity, web view and client, because
 * JUnit creates a new instance for every test method. The bridge's quitOnBackPressed setting is
 * changed through britera() before the back-key and link cases.
 */
package com.britera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.britera.android.javascript.WebBridge;
import com.mes_cameras.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Date;

/** Jobs 4 to 7: page errors, links, video, back key. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private final BriteraWebViewActivity activity = Robolectric.buildActivity(BriteraWebViewActivity.class).setup().get();
    private final WebView webView = activity.getWebView();
    /**
     * The client the activity set on its web view; the tests call it directly in place of real
     * page loads.
     */
    private final WebViewClient client = shadowOf(webView).getWebViewClient();

    private WebBridge britera() {
        return (WebBridge) shadowOf(webView).getJavascriptInterface("britera");
    }

    @Test
    public void networkAndSslErrorsReachTheUserAndOthersDoNot() {
        // A file-not-found error is dropped and shows no toast.
        client.onReceivedError(webView, WebViewClient.ERROR_FILE_NOT_FOUND, "not found", "http://localhost:8080/x");
        assertEquals(0, ShadowToast.shownToastCount());

        // A host-lookup failure counts as a network error; the toast detail is web_ followed by
        // the WebViewClient error code.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://localhost:8080/");
        assertEquals(activity.getString(R.string.error_network) + " (web_" + WebViewClient.ERROR_HOST_LOOKUP + ")",
                ShadowToast.getTextOfLatestToast());

        SslCertificate certificate = new SslCertificate("localhost", "localhost", new Date(), new Date());
        // The handler is null, so this path must report without touching it; SSL_UNTRUSTED shows
        // the SSL message with a net_ detail.
        client.onReceivedSslError(webView, null, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://localhost/"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error_ssl) + " (net_"));
        // SSL_INVALID gets its own, separate message.
        client.onReceivedSslError(webView, null, new SslError(SslError.SSL_INVALID, certificate, "https://localhost/"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error_ssl_invalid)));
        // Three toasts in all, which confirms that the file-not-found error added none.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void videoLinksOpenThePlayerWithTheAppCookies() {
        // The isLive cookie on app_url picks the player mode: with true the player gets no media
        // controller.
        CookieManager.getInstance().setCookie(activity.getString(R.string.app_url), "isLive=true");
        // An rtsp link is taken over (true) and turned into a VideoActivity start, with the link
        // in the video_path extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, "rtsp://localhost/camera/1"));
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("rtsp://localhost/camera/1", video.getStringExtra("video_path"));

        VideoActivity live = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        ShadowVideoView player = shadowOf((android.widget.VideoView) live.findViewById(R.id.videoView1));
        assertEquals("rtsp://localhost/camera/1", player.getVideoURIString());
        assertNull(live.mediaController);
        // A buffering dialog stays up until the player's prepared callback, which hides it and
        // starts playback.
        Dialog buffering = ShadowDialog.getLatestDialog();
        assertTrue(buffering.isShowing());
        player.getOnPreparedListener().onPrepared(null);
        assertFalse(buffering.isShowing());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // isLive=false with an m3u8 link gives a player that has a media controller.
        CookieManager.getInstance().setCookie(activity.getString(R.string.app_url), "isLive=false");
        client.shouldOverrideUrlLoading(webView, "http://localhost/record.m3u8");
        VideoActivity record = Robolectric.buildActivity(VideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertNotNull(record.mediaController);
    }

    @Test
    public void telLinksDialAndOtherLinksLoadInTheWebView() {
        // A tel: link leaves the web view through an ACTION_VIEW intent carrying the same URI.
        client.shouldOverrideUrlLoading(webView, "tel:0123456789");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0123456789", dial.getDataString());

        britera().quitOnBackPressed(false);
        // An http link still returns true, but the app loads it into its own web view: nothing is
        // started, and controller.navigating becomes true.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/page"));
        assertEquals("http://localhost:8080/page", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.controller.navigating);
    }

    @Test
    public void backClosesUnlessThePageAskedForIt() {
        // By default, back finishes the activity and runs no script.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        // resetIsFinishing lets the same activity serve the second case.
        shadowOf(activity).resetIsFinishing();
        // After quitOnBackPressed(false), back is handed to the page as the script
        // onBackPressed(); and the activity stays open.
        britera().quitOnBackPressed(false);
        activity.onBackPressed();
        assertEquals("onBackPressed();", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }
}
