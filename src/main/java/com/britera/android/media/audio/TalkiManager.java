/*
 * Owns the single TalkiThread that records and streams push-to-talk audio. start asks for
 * microphone permission and does its real work in the callback: it either resumes the current
 * thread for the same channel or builds a new recorder and thread. pause and disconnect act on
 * whatever thread is current. Callers read talkiThread directly to report state.
 */
package com.britera.android.media.audio;

import android.Manifest;
import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Handler;

import com.britera.android.utils.PermissionCallback;
import com.britera.android.utils.PermissionHandlerActivity;

public final class TalkiManager {
    public TalkiThread talkiThread;

    public final boolean pause() {
        if (talkiThread != null) {
            // Setting paused first makes the streaming loop skip sending even before the recorder
            // has stopped.
            talkiThread.paused = true;
            if (talkiThread.recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                talkiThread.recorder.stop();
            }
        }
        return true;
    }

    public final void disconnect() {
        if (talkiThread != null) {
            talkiThread.release();
        }
    }

    /**
     * Returns true as soon as permission is requested; whether recording actually started shows
     * only later, through the thread's flags.
     */
    public final boolean start(Activity activity, String channelId, String token, String host, short port, boolean secure) {
        PermissionHandlerActivity.requestPermission(activity, Manifest.permission.RECORD_AUDIO, new PermissionCallback() {
            @Override
            public final void onGranted() {
                int minimumBufferSize;
                // On the same channel while still recording, for example after pause, the existing
                // recorder restarts; this clears paused and keeps the open connection.
                if (TalkiManager.this.talkiThread != null && TalkiManager.this.talkiThread.recording && channelId.equals(TalkiManager.this.talkiThread.channelId)) {
                    TalkiManager.this.talkiThread.startRecording();
                    return;
                }
                // A different channel releases the old recorder, and that thread's loop then ends
                // because recording is false.
                if (TalkiManager.this.talkiThread != null && !channelId.equals(TalkiManager.this.talkiThread.channelId)) {
                    TalkiManager.this.talkiThread.release();
                }
                TalkiManager.this.talkiThread = new TalkiThread();
                TalkiThread thread = TalkiManager.this.talkiThread;
                thread.host = host;
                thread.port = port;
                thread.channelId = channelId;
                thread.token = token;
                thread.secure = secure;
                // Uses 8000 Hz 16-bit PCM, with a buffer fifteen times the platform minimum; for
                // example, a 640-byte minimum gives 9600 bytes.
                minimumBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
                thread.recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, minimumBufferSize * 15);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && AcousticEchoCanceler.isAvailable()) {
                    AcousticEchoCanceler.create(thread.recorder.getAudioSessionId()).setEnabled(true);
                }
                // The Handler binds to the looper of the thread running onGranted, and the
                // streaming thread later posts its inactivity timeout there.
                thread.handler = new Handler();
                // Recording starts before the thread does, so the loop's recording check is
                // already true when run begins.
                TalkiManager.this.talkiThread.startRecording();
                TalkiManager.this.talkiThread.start();
            }

            @Override
            public final void onDenied() {
                if (TalkiManager.this.talkiThread != null) {
                    TalkiManager.this.talkiThread.release();
                }
            }
        });
        return true;
    }
}
