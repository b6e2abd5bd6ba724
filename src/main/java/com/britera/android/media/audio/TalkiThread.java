/*
 * Streams microphone audio to a talk server over a plain or TLS socket. TalkiManager fills the
 * package-private fields and calls startRecording before start. run then performs a text handshake
 * and sends the recorder's samples as little-endian 16-bit PCM until recording goes false. It
 * finally closes the socket and releases the recorder. The volatile flags are the shared state:
 * TalkiInterface reads them, while TalkiManager and release write them.
 */
package com.britera.android.media.audio;

import android.media.AudioRecord;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TalkiThread extends Thread {
    AudioRecord recorder;
    Handler handler;
    String host;
    short port;
    String channelId;
    String token;
    private Runnable timeoutTask;
    boolean secure;
    public volatile boolean recording = false;
    public volatile boolean paused = false;
    public volatile boolean connected = false;

    final void startRecording() {
        // An AudioRecord that failed to initialise is never started and recording stays false, so
        // run would skip its loop.
        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.startRecording();
            recording = true;
            paused = false;
        }
    }

    public final void release() {
        // Clearing recording first makes the run loop exit after its current read; release is also
        // called from run's cleanup and from the inactivity timeout.
        recording = false;
        connected = false;
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
            recorder.stop();
        recorder.release();
    }

    public final void run() {
        short[] buffer = new short[480];
        Socket socket = null;
        try {
            int len;
            // The secure path uses the platform's default SSLSocketFactory, and the plain path
            // resolves the host name first.
            socket = this.secure
                    ? SSLSocketFactory.getDefault().createSocket(this.host, this.port)
                    : new Socket(InetAddress.getByName(this.host), this.port);
            if (this.secure && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The server's certificate must name the host
                SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) socket).setSSLParameters(parameters);
            }

            OutputStream outputStream = socket.getOutputStream();
            InputStream inputStream = socket.getInputStream();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // The handshake is three newline-terminated lines, TALKI, the channel id and the
            // token, encoded with the platform default charset.
            outputStream.write(("TALKI\n" + this.channelId + "\n" + this.token + "\n").getBytes());

            // The reply must arrive within 15 seconds; a timeout raises an IOException and ends
            // the thread.
            socket.setSoTimeout(15000);

            String response = bufferedReader.readLine();

            // CAM_CONN or IS_READY marks the thread connected and any other line aborts; a closed
            // stream (null) goes on to stream with connected left false.
            if (response != null) {
                if (response.equals("CAM_CONN") || response.equals("IS_READY"))
                    this.connected = true;
                else
                    throw new IOException("Invalid state");
            }

            // A timeout of zero makes reads block with no limit during the streaming phase.
            socket.setSoTimeout(0);

            while (this.recording) {
                len = recorder.read(buffer, 0, 480);

                if (len > 0 && !this.paused) try {
                    // Each send turns 480 shorts into 960 bytes in little-endian order.
                    ByteBuffer bBuf = ByteBuffer.allocate(960);
                    bBuf.order(ByteOrder.LITTLE_ENDIAN);
                    bBuf.asShortBuffer().put(buffer);
                    byte[] array = bBuf.array();

                    outputStream.write(array, 0, array.length);

                    // Stop talking automatically when no audio has been sent for a while
                    if (this.timeoutTask == null) {
                        this.timeoutTask = new Runnable() {
                            @Override
                            public final void run() {
                                TalkiThread.this.release();
                            }
                        };
                    } else {
                        this.handler.removeCallbacks(this.timeoutTask);
                    }
                    // Each send cancels and re-posts the task, so release fires only after
                    // 2,100,000 ms (35 minutes) without a send.
                    this.handler.postDelayed(this.timeoutTask, 2100000);
                } catch (SocketException e2) {
                    Log.e("TalkThread", "Socket closed by server: " + e2.toString());
                    this.recording = false;

                    break;
                }
            }
        } catch (IOException e) {
            // An IOException, including the handshake timeout, falls through to the normal cleanup
            // after the try.
            Log.e("TalkThread", "IOException: " + e.toString(), e);
        } catch (Throwable th) {
            // Any other throwable closes the socket and releases the recorder here, then is
            // rethrown.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e3) {
                    Log.e("TalkThread", "IOException (2): " + e3.toString(), e3);
                }
            }
            release();
            throw th;
        }
        // Both a normal end of the loop and a caught IOException reach this cleanup.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e4) {
                Log.e("TalkThread", "IOException (2): " + e4.toString(), e4);
            }
        }
        release();
        super.run();
    }
}
