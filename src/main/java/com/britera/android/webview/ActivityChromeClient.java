/*
 * Gives an activity's web view a chrome client with WebChromeClient's default behaviour; the
 * constructor is package-private.
 */
package com.britera.android.webview;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * Chrome client of a web view shown by an activity.
 */
public class ActivityChromeClient extends WebChromeClient {
	ActivityChromeClient(final Activity activity) {
	}
}
