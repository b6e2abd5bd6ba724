/*
 * Replaces three WebView methods under Robolectric with plain public fields: getProgress returns
 * whatever a test last wrote to progress, and pauseTimers and resumeTimers set or clear
 * timersPaused, so a test can read which of them ran last.
 */
package com.britera.android;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of the web view that Robolectric's shadow leaves out: the page's load progress,
 * which a test sets as the page would load, and the JavaScript timers. Registered for the whole run
 * in robolectric.properties.
 */
@Implements(WebView.class)
public class HostWebViewShadow extends ShadowWebView {
    /**
     * Starts at 0, so onPageFinished sees an unfinished load until a test raises it.
     */
    public int progress;
    public boolean timersPaused;

    @Implementation
    protected int getProgress() {
        return progress;
    }

    @Implementation
    protected void pauseTimers() {
        timersPaused = true;
    }

    @Implementation
    protected void resumeTimers() {
        timersPaused = false;
    }
}
