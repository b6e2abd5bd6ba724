/*
 * Acts as the root object the page sees on the JavaScript bridge. It builds one AppInterface,
 * UtilsInterface, UiInterface and TalkiInterface for the activity and hands out those same
 * instances through its getters. State such as the file downloader therefore lives as long as the
 * bridge does.
 */
package com.britera.android.javascript;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.britera.android.utils.FileDownloader;
import com.britera.android.webview.WebPage;

public final class WebBridge {
    private AppInterface app;
    private WebPage host;
    private UtilsInterface utils;
    private UiInterface ui;
    private TalkiInterface talki;

    public WebBridge(Activity activity, WebPage wp) {
        this.host = wp;
        this.app = new AppInterface(activity, this.host);
        this.utils = new UtilsInterface(new FileDownloader(activity));
        this.ui = new UiInterface(activity);
        this.talki = new TalkiInterface(activity);
    }

    @JavascriptInterface
    public final AppInterface getApp() { return this.app; }

    @JavascriptInterface
    public final TalkiInterface getTalki() { return this.talki; }

    @JavascriptInterface
    public final UiInterface getUI() { return this.ui; }

    @JavascriptInterface
    public final UtilsInterface getUtils() { return this.utils; }

    @JavascriptInterface
    public final boolean quitOnBackPressed(boolean value) {
        // Passes the page's choice about back-button handling straight to WebPage.setNavigating.
        this.host.setNavigating(value);
        return true;
    }
}
