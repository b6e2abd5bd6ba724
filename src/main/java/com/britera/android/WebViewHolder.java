/*
 * Accessors that a web-page host exposes: the WebView, its progress-width helper and the version
 * label view.
 */
package com.britera.android;

import android.view.View;
import android.webkit.WebView;

import com.britera.android.utils.PercentWidthController;

public interface WebViewHolder {
	public PercentWidthController getProgressHelper();
    public WebView getWebView();
    public View getVersionView();
}
