/*
 * Exposes push-to-talk controls to JavaScript by delegating to the one TalkiManager held by
 * BriteraApplication. State is read straight from the manager's current TalkiThread flags. Those
 * flags are volatile because the streaming thread updates them while the bridge reads them.
 */
package com.britera.android.javascript;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.britera.android.core.BriteraApplication;
import com.britera.android.media.audio.TalkiManager;
import com.britera.android.media.audio.TalkiState;

public final class TalkiInterface {
    private Activity activity;
    private TalkiManager talkiManager;

    TalkiInterface(Activity activity) {
        this.activity = activity;
        // Requires the application context to be a BriteraApplication; its onCreate runs before
        // any activity, so the manager already exists here.
        this.talkiManager = ((BriteraApplication) activity.getApplicationContext()).talkiManager;
    }

    @JavascriptInterface
    public final char getTalkiState() {
        TalkiState talkiState = TalkiState.IDLE;

        // Flags are checked in priority order: paused beats connected, and connected beats plain
        // recording. Without a thread, or with recording false, the state stays IDLE. For example,
        // recording=true, paused=false and connected=true yields CONNECTED and the char 0x02.
        if(talkiManager.talkiThread != null && talkiManager.talkiThread.recording) {
            if(talkiManager.talkiThread.paused)
                talkiState = TalkiState.PAUSED;
            else if(talkiManager.talkiThread.connected)
                talkiState = TalkiState.CONNECTED;
            else
                talkiState = TalkiState.RECORDING;
        }

        switch (talkiState) {
            case RECORDING:
                return (char)0x01;

            case CONNECTED:
                return (char)0x02;

            case PAUSED:
                return (char)0x03;
        }

        return (char)0x00;
    }

    @JavascriptInterface
    public final boolean pauseTalki() {
        return talkiManager.pause();
    }

    @JavascriptInterface
    public final boolean startTalki(String id, String token, String server, short port, boolean secure) {
        return talkiManager.start(activity, id, token, server, port, secure);
    }

    @JavascriptInterface
    public final boolean stopTalki() {
        // Release clears recording, so the thread's loop exits on its next check and closes its
        // socket; the thread object is kept, so later state reads return IDLE.
        if (talkiManager.talkiThread != null) {
            talkiManager.talkiThread.release();
        }
        return true;
    }

    @JavascriptInterface
    public final boolean switchTalki(String id, String token, String server, short port, boolean secure) {
        // Pause while actively talking, otherwise (re)start
        if (talkiManager.talkiThread != null && talkiManager.talkiThread.recording && !talkiManager.talkiThread.paused) {
            return talkiManager.pause();
        }
        // From a paused state on the same channel, start resumes the existing thread rather than
        // opening a new connection.
        return talkiManager.start(activity, id, token, server, port, secure);

    }
}
