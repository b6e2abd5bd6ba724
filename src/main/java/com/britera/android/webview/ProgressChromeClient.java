/*
 * Advances the holder's progress bar on every WebView progress callback and ignores the reported
 * value. Each call moves percent one eighth of the remaining gap to 100, so from 20 it goes to 30.
 */
package com.britera.android.webview;

import android.app.Activity;
import android.webkit.WebView;

import com.britera.android.WebViewHolder;
import com.britera.android.utils.PercentWidthController;

public final class ProgressChromeClient extends ActivityChromeClient {
	private WebViewHolder activity;

	ProgressChromeClient(final WebViewHolder activity) {
		super((Activity)activity);
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(final WebView view, final int progress) {
		PercentWidthController progressHelper = activity.getProgressHelper();
		progressHelper.setPercent(progressHelper.percent + (100 - progressHelper.percent) / 8);
	}
}
