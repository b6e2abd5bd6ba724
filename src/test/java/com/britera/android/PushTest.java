/*
 * Delivers push payloads to the app's messaging service by creating it with an intent whose extras
 * hold the message, then checks the notifications that the shadow NotificationManager recorded.
 * Image keys point at a small HTTP server on the loopback address that serves an animated GIF, so
 * image fetching runs for real; a missing path exercises the failure case. Notifications are
 * looked up by the id key, which also drives cancellation. The token service is started on its own
 * to check that it stops itself.
 */
package com.britera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.britera.android.firebase.notifications.MyFirebaseInstanceIDService;
import com.britera.android.firebase.notifications.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mes_cameras.app.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

/** Jobs 14 and 15: push messages delivered to the app's services, as the push service does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Created in the constructor, so each test instance gets its own server, which stopServer
     * closes after the test.
     */
    private final HttpServer images;

    public PushTest() throws IOException {
        images = serveGif();
    }

    /** A GIF of three 1x1 frames, red, green and blue, at /anim.gif; only the green one has a control extension. */
    private static HttpServer serveGif() throws IOException {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        gif.write(new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x81, 0, 0});
        gif.write(new byte[] {(byte) 0xFF, 0, 0, 0, (byte) 0xFF, 0, 0, 0, (byte) 0xFF, 0, 0, 0});
        for (int index = 0; index < 3; index++) {
            if (index == 1) gif.write(new byte[] {0x21, (byte) 0xF9, 4, 0, 10, 0, 0, 0});
            gif.write(new byte[] {0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0});
            // LZW with 3-bit codes: clear (4), the colour index, end (5).
            int codes = 4 | index << 3 | 5 << 6;
            // The 9 bits of codes are written low byte first; for index 1, codes is 4 | 8 | 320 =
            // 332, written as the bytes 76 and 1.
            gif.write(new byte[] {2, 2, (byte) codes, (byte) (codes >> 8), 0});
        }
        gif.write(0x3B);
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/anim.gif", exchange -> {
            exchange.sendResponseHeaders(200, gif.size());
            exchange.getResponseBody().write(gif.toByteArray());
            exchange.close();
        });
        server.start();
        return server;
    }

    @After
    public void stopServer() {
        images.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + images.getAddress().getPort() + path;
    }

    /**
     * Reads the arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * when it reaches the last key.
     */
    private static Bundle message(String... keysAndValues) {
        Bundle message = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) message.putString(keysAndValues[i], keysAndValues[i + 1]);
        return message;
    }

    /**
     * Puts the bundle into the start intent, creates the service and runs one start command, so
     * the notification is posted before this returns.
     */
    private void push(Bundle message) {
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtras(message)).create().startCommand(0, 1);
    }

    @Test
    public void dataMessagePostsItsNotificationThatOpensTheTargetUrl() {
        // Data keys only: channel picks the alert channel and its colour, id becomes the
        // notification id, number the badge count, and largeIcon is fetched from the local server.
        push(message("channel", "alert", "title", "Alerte", "body", "Mouvement", "number", "4", "bigText", "Mouvement au salon",
                "largeIcon", url("/anim.gif"), "sound", "true", "id", "7", "targetUrl", "http://localhost:8080/camera/3"));
        Notification notification = notifications.getNotification(7);
        assertEquals("alert", notification.getChannelId());
        assertEquals("Alerte", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Mouvement", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Mouvement au salon", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals(app.getColor(R.color.alertNotification), notification.color);
        assertEquals(4, notification.number);
        // The icon pixel is green, the colour of the only frame with a control extension, not the
        // red of the first frame.
        assertEquals(Color.GREEN, notification.getLargeIcon().getBitmap().getPixel(0, 0));
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // On a channel, NotificationCompat leaves sound, vibration and light colour to the channel.
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

        // The tap intent goes to SchemeActivity, which forwards targetUrl to the web view activity
        // as EXTRA_URL.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, tap).setup().get();
        assertEquals("http://localhost:8080/camera/3",
                shadowOf(scheme).getNextStartedActivity().getStringExtra(BriteraWebViewActivity.EXTRA_URL));
    }

    @Test
    public void notificationPartBigPictureAndBrokenImages() {
        // The gcm.notification keys supply the title and body; the body also becomes the summary
        // beside the big picture, and the largeIcon fetch that finds nothing leaves the
        // notification without an icon.
        push(message("gcm.notification.title", "Caméra", "gcm.notification.body", "Hors ligne", "id", "8",
                "largeIcon", url("/missing.gif"), "bigPicture", url("/anim.gif"), "bigLargeIcon", ""));
        Notification notification = notifications.getNotification(8);
        assertEquals("Caméra", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hors ligne", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Hors ligne", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        // With no alert channel given, the colour is the information one.
        assertEquals(app.getColor(R.color.informationNotification), notification.color);
        assertNull(notification.getLargeIcon());
        // With no targetUrl, tapping the notification opens app_url.
        assertEquals(app.getString(R.string.app_url), shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void cancelsAndMessagesThatShowNothing() {
        push(message("title", "Un", "id", "1"));
        push(message("title", "Deux", "id", "2"));
        push(message("title", "Trois", "id", "3"));
        // cancelNotification removes only id 2, and noDisplay stops this message from posting one
        // of its own, so two remain.
        push(message("cancelNotification", "2", "noDisplay", "true"));
        assertNull(notifications.getNotification(2));
        assertEquals(2, notifications.size());

        // expiration is in epoch seconds: a time one minute in the past posts nothing, while one
        // minute ahead posts a notification with a timeout.
        push(message("title", "Expirée", "id", "4", "expiration", String.valueOf(System.currentTimeMillis() / 1000 - 60)));
        assertNull(notifications.getNotification(4));
        push(message("title", "Valable", "id", "5", "expiration", String.valueOf(System.currentTimeMillis() / 1000 + 60)));
        assertTrue(notifications.getNotification(5).getTimeoutAfter() > 0);

        // cancelAllNotification clears every posted notification.
        push(message("cancelAllNotification", "true", "noDisplay", "true"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void tokenRefreshReadsThePushToken() {
        // One start command is enough for the token service to read the token and stop itself.
        ServiceController<MyFirebaseInstanceIDService> service =
                Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(36, FirebaseInstanceId.getInstance().getToken().length());
    }
}
