package com.britera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;

import com.britera.android.core.BriteraApplication;
import com.britera.android.javascript.TalkiInterface;
import com.britera.android.javascript.WebBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import talki.TalkiServer;

/** Jobs 8 and 13: push-to-talk to a talki server on 127.0.0.1, and pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class TalkiTest {
    /**
     * Field initializers run in order, so the activity is created and resumed before the bridge is
     * looked up on its WebView.
     */
    private final ActivityController<BriteraWebViewActivity> controller = Robolectric.buildActivity(BriteraWebViewActivity.class).setup();
    private final BriteraWebViewActivity activity = controller.get();
    /**
     * Takes the object registered under "britera" on the WebView, so the tests call talki as the
     * page would.
     */
    private final TalkiInterface talki = ((WebBridge) shadowOf(activity.getWebView()).getJavascriptInterface("britera")).getTalki();
    private final ServerSocket server = bind();
    /**
     * Volatile because it is written on the app's recording thread and read on the test thread.
     */
    private volatile AudioRecord recorder;

    public TalkiTest() throws IOException {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A later accept() fails after 10 s with a SocketTimeoutException instead of hanging the
        // test.
        server.setSoTimeout(10000);
        // The microphone: 0x1234 in every sample, at about the pace of 8 kHz.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                // Keeps the AudioRecord the app is reading from, so the tests can check its
                // states.
                recorder = record;
                java.util.Arrays.fill(samples, offset, offset + size, (short) 0x1234);
                try {
                    // Eight samples per millisecond: a read of 480 samples sleeps 60 ms, about 8
                    // kHz.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** The app takes the port as a short, so the server listens below 32768. */
    private static ServerSocket bind() throws IOException {
        // Tries ports 20000 to 20101 in turn and rethrows the last failure once all are busy.
        for (int port = 20000; ; port++) {
            try {
                return new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
            } catch (IOException busy) {
                if (port > 20100) throw busy;
            }
        }
    }

    private int state() {
        return talki.getTalkiState();
    }

    @After
    public void endTheThread() throws Exception {
        // Closing the server first ends any accept still waiting, and the join keeps a talki
        // thread from running into the next test.
        server.close();
        Thread thread = ((BriteraApplication) activity.getApplication()).talkiManager.talkiThread;
        if (thread != null) thread.join(5000);
    }

    @Test
    public void startStreamsLittleEndianPcmPauseStopsSendingAndStopEnds() throws Exception {
        talki.startTalki("cam-1", "secret", "127.0.0.1", (short) server.getLocalPort(), false);
        assertEquals(1, state());
        try (Socket socket = server.accept()) {
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            assertEquals("TALKI", TalkiServer.readLine(in));
            assertEquals("cam-1", TalkiServer.readLine(in));
            assertEquals("secret", TalkiServer.readLine(in));
            socket.getOutputStream().write("IS_READY\n".getBytes(StandardCharsets.US_ASCII));

            // 960 bytes are 480 samples of 2 bytes; 0x1234 little-endian arrives as 0x34, then
            // 0x12.
            byte[] packet = new byte[960];
            new DataInputStream(in).readFully(packet);
            for (int i = 0; i < packet.length; i += 2) {
                assertEquals(0x34, packet[i]);
                assertEquals(0x12, packet[i + 1]);
            }
            assertEquals(2, state());

            talki.pauseTalki();
            assertEquals(3, state());
            assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
            // Waits, drops whatever was sent before the pause, waits again and expects nothing
            // new: a paused stream sends no more audio.
            Thread.sleep(300);
            in.skip(in.available());
            Thread.sleep(300);
            assertEquals(0, in.available());
            // Switching to the same channel while paused resumes the same recorder.
            talki.switchTalki("cam-1", "secret", "127.0.0.1", (short) server.getLocalPort(), false);
            assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder.getRecordingState());

            talki.stopTalki();
            assertEquals(0, state());
            // Reads until end of stream, so the test only finishes once the app has closed the
            // connection.
            while (in.read(packet) != -1) { }
        }
    }

    @Test
    public void anotherChannelKeepsItsOwnRecorder() throws Exception {
        talki.startTalki("cam-1", "secret", "127.0.0.1", (short) server.getLocalPort(), false);
        Thread first = ((BriteraApplication) activity.getApplication()).talkiManager.talkiThread;
        try (Socket one = server.accept()) {
            // Starts a second channel while the first connection is still waiting for IS_READY.
            talki.startTalki("cam-2", "secret", "127.0.0.1", (short) server.getLocalPort(), false);
            Socket two = server.accept();
            two.getOutputStream().write("IS_READY\n".getBytes(StandardCharsets.US_ASCII));
            // The second handshake is 19 bytes ("TALKI\n" 6, "cam-2\n" 6, "secret\n" 7), followed
            // by one 960-byte packet.
            new DataInputStream(two.getInputStream()).readFully(new byte[19 + 960]);
        }
        // Closing the first connection ends the first thread; after it ends, the recorder last
        // read from is still initialized and the state is still 2.
        first.join(5000);
        assertEquals(AudioRecord.STATE_INITIALIZED, recorder.getState());
        assertEquals(2, state());
        talki.stopTalki();
    }

    @Test
    public void pauseEndsPushToTalkAndPausesTheTimersAndResumeReloads() throws Exception {
        HostWebViewShadow page = Shadow.extract(activity.getWebView());
        talki.startTalki("cam-1", "secret", "127.0.0.1", (short) server.getLocalPort(), false);
        assertEquals(1, state());
        controller.pause();
        // Pausing the activity ends push-to-talk, so the state drops from 1 to 0.
        assertEquals(0, state());
        assertTrue(page.timersPaused);

        int reloads = page.getReloadInvocations();
        controller.resume();
        assertFalse(page.timersPaused);
        // Resuming reloads the page exactly once.
        assertEquals(reloads + 1, page.getReloadInvocations());
        // Accepts and closes the connection that startTalki opened, so the app's connection
        // attempt ends before @After joins the thread.
        server.accept().close();
    }
}
