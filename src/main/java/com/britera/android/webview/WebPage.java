/*
 * Configures a WebView for the app and starts its first load. The constructor enables JavaScript
 * and storage, turns off file URL access, sets zoom and viewport options by API level, and clears
 * the cache once. It also exposes a WebBridge to page scripts as britera and installs the progress
 * and page clients before loading the URL, so the first load reaches them. The navigating flag
 * starts true and is set by BriteraWebViewClient on each link it loads.
 */
package com.britera.android.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.britera.android.WebViewHolder;
import com.britera.android.core.BriteraApplication;
import com.britera.android.core.PreferenceKey;
import com.britera.android.javascript.WebBridge;

public final class WebPage {
	public WebView webView;
	public Boolean navigating;
	private Activity activity;

	@SuppressLint("AddJavascriptInterface")
	public WebPage(final WebViewHolder activity, final WebView webView, final String url) {
		this.webView = webView;
		navigating = true;

		this.activity = (Activity)activity;

		WebSettings settings = this.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		// Before KitKat the database path is set explicitly under the app's data directory.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			settings.setDatabasePath("/data/data/" + this.webView.getContext().getPackageName() + "/databases/");
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				settings.setAllowFileAccessFromFileURLs(false);
				settings.setAllowUniversalAccessFromFileURLs(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);
			settings.setBuiltInZoomControls(true);
			settings.setDisplayZoomControls(false);
		}

		final SharedPreferences preferences = ((BriteraApplication)this.activity.getApplication()).preferences;

		// The preference defaults to true, so the first run clears the cache and then stores
		// false; later constructions skip clearing until the flag is set to true again.
		if (preferences.getBoolean(PreferenceKey.CLEAR_WEBVIEW_CACHE.name(), true)) {
			clearCache();
			preferences.edit()
					.putBoolean(PreferenceKey.CLEAR_WEBVIEW_CACHE.name(), false)
					.apply();
		}

		this.webView.addJavascriptInterface(new WebBridge(this.activity, this), "britera");
		this.webView.setWebChromeClient(new ProgressChromeClient(activity));
		this.webView.setWebViewClient(new BriteraWebViewClient(activity, this));
		this.webView.loadUrl(url);
	}

	/**
	 * Posted to the UI thread so it can be called from any thread; the true argument also removes
	 * the disk cache.
	 */
	public final void clearCache () {
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				WebPage.this.webView.clearCache(true);
			}
		});
	}

	/**
	 * navigating is a boxed Boolean assigned from a primitive here, so after construction it is
	 * never null.
	 */
	public final void setNavigating(final boolean navigating) {
		this.navigating = navigating;
	}
}
