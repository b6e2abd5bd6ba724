/*
 * Handles page events for the WebView owned by a WebPage. When a load completes it reveals the
 * page and hides the holder's progress bar and version view; network and SSL errors go to
 * ErrorReporter with a code string. Every link is intercepted: video stream URLs open
 * VideoActivity with the app's cookies, tel: links go to an external view intent, and anything
 * else loads in the same WebView after the page is marked as navigating. The holder must be an
 * Activity, since it is cast for starting activities and reading resources.
 */
package com.britera.android.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.britera.android.VideoActivity;
import com.britera.android.WebViewHolder;
import com.britera.android.monitoring.errors.ErrorCode;
import com.britera.android.monitoring.errors.ErrorReporter;
import com.mes_cameras.app.R;

final class BriteraWebViewClient extends WebViewClient {
	private WebPage page;
	private WebViewHolder activity;

	BriteraWebViewClient(final WebViewHolder activity, final WebPage page) {
		this.activity = activity;
		this.page = page;
	}

	@Override
	public final void onPageFinished(final WebView view, final String url) {
		// Callbacks that arrive before progress reaches 100 are ignored, so partial loads never
		// reveal the page.
		if (view.getProgress() < 100) {
			return;
		}
		page.webView.setVisibility(View.VISIBLE);
		page.webView.setBackgroundColor(Color.TRANSPARENT);
		activity.getProgressHelper().setVisible(View.GONE);
		activity.getVersionView().setVisibility(View.GONE);
	}

	@Override
	public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			// Only host lookup, connect and timeout failures are reported, as NETWORK with web_
			// followed by the negative error code; other codes are dropped.
			if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
				ErrorReporter.report(activity, ErrorCode.NETWORK, "web_" + errorCode);
			}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public final void onReceivedError (final WebView view, final WebResourceRequest request, final WebResourceError error) {
		// The newer callback delegates to the older overload, so both API levels follow the same
		// reporting rule.
		onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
	}

	@Override
	public final void onReceivedSslError (final WebView view, final SslErrorHandler handler, final SslError error) {
			// SSL_INVALID gets its own code; any other primary error is reported as SSL, with net_
			// plus the numeric error.
			if (error.getPrimaryError() == SslError.SSL_INVALID) {
				ErrorReporter.report(activity, ErrorCode.SSL_INVALID, "net_" + error.getPrimaryError());
			} else {
				ErrorReporter.report(activity, ErrorCode.SSL, "net_" + error.getPrimaryError());
			}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest request) {
		return (shouldOverrideUrlLoading(webView, request.getUrl().toString()));
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
		Intent intent;
		// Stream URLs are recognised by an rtsp prefix or an m3u8 suffix. The player gets the
		// cookies stored for the app_url string, which are null when none are set.
		if (url.startsWith("rtsp") || url.endsWith("m3u8")) {
			String cookies = CookieManager.getInstance().getCookie(((Activity)activity).getString(R.string.app_url));
			Bundle bundle = new Bundle();
			bundle.putString("video_path", url);
			bundle.putString("cookie", cookies);
			intent = new Intent((Activity)activity, VideoActivity.class);
			intent.putExtras(bundle);
		}
		else if (url.startsWith("tel:")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		else {
			// Every path returns true, so the WebView never loads a URL on its own; ordinary links
			// are loaded here through loadUrl.
			page.setNavigating(true);
			webView.loadUrl(url);
			return (true);
		}
		((Activity)activity).startActivity(intent);
		return (true);
	}
}
