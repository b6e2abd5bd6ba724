/*
 * Turns each incoming Firebase message into a system notification. onMessageReceived first fills
 * in the notification part and a filtered map of string extras from the raw bundle when they are
 * missing. It then reads keys such as channel, title, body, sound, expiration and targetUrl to set
 * up a NotificationCompat builder; tapping the notification opens SchemeActivity with a view URL.
 * Icons and pictures given by URL go through loadBitmap, which downloads the bytes, tries to take
 * the middle frame of a GIF and otherwise decodes them as an ordinary image. Downloaded bitmaps
 * are kept in a per-instance map keyed by URL, so a repeated URL is fetched only once for the life
 * of this service object.
 */
package com.britera.android.firebase.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.NotificationParams;
import com.google.firebase.messaging.RemoteMessage;
import com.britera.android.SchemeActivity;
import com.britera.android.gif.GifDecoder;
import com.mes_cameras.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	/**
	 * Keyed by the exact URL string, this map grows without bound for the life of this service
	 * object and holds only successful decodes, because failures throw before the put.
	 */
	private Map<String, Bitmap> bitmapCache = new HashMap<>();

	/**
	 * Returns the cached bitmap for url, or else downloads the whole response into memory, decodes
	 * it and caches it. It throws IOException on a network failure or when neither the GIF path
	 * nor BitmapFactory yields an image.
	 */
	private Bitmap loadBitmap(final String url) throws IOException {
		Bitmap bitmap = bitmapCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		URL imageUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection)imageUrl.openConnection();
		connection.setDoInput(true);
		connection.connect();
		InputStream imageStream = connection.getInputStream();

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		int bytesRead;
		// Reads in 160 KiB chunks and copies only bytesRead bytes of each chunk, so a short final
		// read leaves no stale data in the output.
		byte[] chunk = new byte[160 * 1024];
		while ((bytesRead = imageStream.read(chunk, 0, chunk.length)) != -1) {
			outputStream.write(chunk, 0, bytesRead);
		}
		outputStream.flush();
		imageStream.close();
		connection.disconnect();
		byte[] buf = outputStream.toByteArray();

		// Try to decode the data as a GIF and keep the frame halfway through it
		GifDecoder gifDecoder = new GifDecoder();
		// The decoder's fields are reset by hand before parsing, giving an empty frame list, a
		// frame pointer one before the first frame and no global color table.
		gifDecoder.status = 0;
		gifDecoder.frameCount = 0;
		gifDecoder.framePointer = -1;
		gifDecoder.frames = new ArrayList<>();
		gifDecoder.globalColorTable = null;

		if (buf != null) {
			gifDecoder.buffer = ByteBuffer.wrap(buf);
			gifDecoder.buffer.rewind();
			gifDecoder.buffer.order(ByteOrder.LITTLE_ENDIAN);
			gifDecoder.readHeader();
			if (!gifDecoder.hasError()) {
				gifDecoder.readFrames();
				if (gifDecoder.frameCount < 0) {
					gifDecoder.status = 1;
				}
			}
		} else {
			gifDecoder.status = 2;
		}

		// Trace: framePointer starts at -1 and advances once per pass, so after n + 1 passes it
		// sits at frame n. With frameCount 5, n is 2 and the passes render frames 0, 1 and 2; with
		// 4 frames the loop also stops at frame 2. Every earlier frame is rendered in turn before
		// the target one. A frameCount of 0 gives a single pass that leaves image null.
		int n = gifDecoder.frameCount / 2;
		Bitmap image = null;
		for (int i = 0; i <= n; i++) {
			if (gifDecoder.frameCount > 0)
				gifDecoder.framePointer = (gifDecoder.framePointer + 1)
						% gifDecoder.frameCount;
			if (gifDecoder.frameCount > 0 && gifDecoder.framePointer >= 0 && gifDecoder.frameBitmap != null) {

				GifDecoder.GifFrame frame = gifDecoder.frames.get(gifDecoder.framePointer);
				if (frame.localColorTable == null) {
					gifDecoder.activeColorTable = gifDecoder.globalColorTable;
				} else {
					gifDecoder.activeColorTable = frame.localColorTable;
					// With a local table, a background index equal to the frame's transparent
					// index forces the background color to 0.
					if (gifDecoder.backgroundIndex == frame.transparentIndex) {
						gifDecoder.backgroundColor = 0;
					}
				}
				int save = 0;
				// The transparent entry is zeroed for rendering and restored afterwards, so the
				// color table keeps its real value for later frames.
				if (frame.hasTransparency) {
					save = gifDecoder.activeColorTable[frame.transparentIndex];
					gifDecoder.activeColorTable[frame.transparentIndex] = 0;
				}
				if (gifDecoder.activeColorTable != null) {
					gifDecoder.renderFrame(gifDecoder.framePointer);
					if (frame.hasTransparency){
						gifDecoder.activeColorTable[frame.transparentIndex] = save;
					}
					image = gifDecoder.frameBitmap;
				} else {
					gifDecoder.status = 1;
					image = null;
				}
			} else {
				image = null;
			}
		}
		// image holds only what the last pass produced, so a failure on the final pass leaves it
		// null even if earlier frames rendered.
		bitmap = image;
		if (bitmap == null) {
			// Fallback for non-GIF data, or for a GIF that produced no frame: decode the raw bytes
			// with BitmapFactory.
			bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
		}
		if (bitmap == null) {
			throw new IOException("Null frame for " + url);
		}
		// Reached only with a non-null bitmap, so the cache never stores null.
		bitmapCache.put(url, bitmap);
		return bitmap;
	}

	/**
	 * Runs for every message, and drops it entirely when the notification service is unavailable.
	 * It returns without posting when noDisplay is present or the expiration has passed, but only
	 * after any cancel requests have been carried out. A malformed number in cancelNotification,
	 * expiration, number or id throws NumberFormatException out of this method.
	 */
	@Override
	public final void onMessageReceived(final RemoteMessage remoteMessage) {
		// Get the Notification Manager
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			// The notification part is rebuilt from the raw bundle only when it is missing and the
			// bundle carries notification keys. Otherwise notification stays null and every later
			// fallback to it is skipped.
			if (remoteMessage.notification == null && NotificationParams.isNotification(remoteMessage.bundle)) {
				remoteMessage.notification = new RemoteMessage.Notification(remoteMessage.bundle);
			}
			RemoteMessage.Notification notification = remoteMessage.notification;
			// Collect the string extras that are not reserved by Google / GCM
			if (remoteMessage.data == null) {
				remoteMessage.data = new ArrayMap<>();
				// Keeps only String values and excludes keys with the google. or gcm. prefix as
				// well as from, message_type and collapse_key. The map is built once and stored
				// back on the message.
				for (String key : remoteMessage.bundle.keySet()) {
					Object value = remoteMessage.bundle.get(key);
					if (value instanceof String) {
						String stringValue = (String)value;
						if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
								&& !key.equals("message_type") && !key.equals("collapse_key")) {
							remoteMessage.data.put(key, stringValue);
						}
					}
				}
			}
			Map<String, String> data = remoteMessage.data;

			// The channel id used by the builder; the value alert also selects the alert color
			// below, and any other id selects the information color.
			String id = "defaultChannel";
			if (data.containsKey("channel")) {
				id = data.get("channel");
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);

			// From Lollipop on, a dedicated small icon tinted by channel is used; older versions
			// fall back to the launcher icon with no color.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setSmallIcon(R.mipmap.ic_notification);
				if (id.equals("alert")) {
					builder.setColor(ResourcesCompat.getColor(getResources(), R.color.alertNotification, getTheme()));
				} else {
					builder.setColor(ResourcesCompat.getColor(getResources(), R.color.informationNotification, getTheme()));
				}
			} else {
				builder.setSmallIcon(R.mipmap.ic_launcher);
			}

			// Cancels run before the noDisplay check, so a message with noDisplay can still clear
			// notifications silently; cancelNotification must hold an integer id.
			if (data.containsKey("cancelAllNotification"))
				notificationManager.cancelAll();
			if (data.containsKey("cancelNotification"))
				notificationManager.cancel(Integer.parseInt(data.get("cancelNotification")));

			if (data.containsKey("noDisplay"))
				return ;

			Uri ringtoneUri = null;
			long[] vibratePattern = null;
			int ledColor = 0x000000;

			boolean ringtone = false;
			// Sound is on only for the exact string true; any other value, including True, leaves
			// it off.
			if (data.containsKey("sound") && data.get("sound").equals("true")) {
				ringtone = true;
			}
			if (ringtone) {
				ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				// A pattern of five 1000 ms steps; in an Android vibrate pattern the first value
				// is a delay before vibrating, after which on and off alternate.
				vibratePattern = new long[] { 1000, 1000, 1000, 1000, 1000 };
				ledColor = ResourcesCompat.getColor(this.getResources(), R.color.colorAccent, this.getTheme());
			}

			if (data.containsKey("expiration")) {
				// expiration is read as epoch seconds, so a value 60 seconds in the future gives a
				// timeout of about 60000 ms. A past or current value drops the message.
				long expiration = Long.parseLong(data.get("expiration")) * 1000 - System.currentTimeMillis();
				if (expiration <= 0) {
					return ;
				} else {
					builder.setTimeoutAfter(expiration);
				}
			}
			CharSequence title = "";
			// Data keys take priority over the notification part for both title and body; when
			// neither has a value, the text stays unset.
			if (data.containsKey("title")) {
				title = data.get("title");
				builder.setContentTitle(title);
			} else if (notification != null && notification.title != null) {
				title = notification.title;
				builder.setContentTitle(title);
			}
			CharSequence body = "";
			if (data.containsKey("body")) {
				body = data.get("body");
				builder.setContentText(body);
			} else if (notification != null && notification.body != null) {
				body = notification.body;
				builder.setContentText(body);
			}
			if (data.containsKey("largeIcon")) {
				try {
					// A failed large icon download is logged and the notification is still shown
					// without the icon.
					builder.setLargeIcon(this.loadBitmap(data.get("largeIcon")));
				} catch (IOException e) {
					Log.e("BITMAP", "Large icon error", e);
					e.printStackTrace();
				}
			}

			if (data.containsKey("number"))
				builder.setNumber(Integer.valueOf(data.get("number")));

			// Defaults to true; a given value is parsed so that only true, in any letter case,
			// keeps auto-cancel on.
			if (data.containsKey("autoCancel"))
				builder.setAutoCancel(Boolean.parseBoolean(data.get("autoCancel")));
			else
				builder.setAutoCancel(true);
			// A later bigPicture style replaces this one, since the builder keeps only the last
			// style set. If the big picture fails to load, this style stays.
			if (data.containsKey("bigText"))
				builder.setStyle((new NotificationCompat.BigTextStyle()).bigText(data.get("bigText")));

			if (data.containsKey("bigPicture")) {
				try {
					NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
					bigPictureStyle.bigPicture(this.loadBitmap(data.get("bigPicture")));

					// The inner try means a failed bigLargeIcon leaves the big picture in place.
					// An empty bigLargeIcon value passes null to bigLargeIcon instead of
					// downloading anything.
					try {
						if (data.containsKey("bigLargeIcon")) {
							String largeIconUrl = data.get("bigLargeIcon");
							if (largeIconUrl.isEmpty()) {
								bigPictureStyle.bigLargeIcon(null);
							} else {
								bigPictureStyle.bigLargeIcon(this.loadBitmap(largeIconUrl));
							}
						}
					} catch (IOException e) {
						Log.e("BITMAP", "Big large icon error", e);
						e.printStackTrace();
					}

					CharSequence bigBody;
					// Summary text comes from bigBody, then body, then the notification body; an
					// empty bigBody still takes the place of body.
					if (data.containsKey("bigBody")) {
						bigBody = data.get("bigBody");
						if (bigBody != null) {
							bigPictureStyle.setSummaryText(bigBody);
						}
					} else if (data.containsKey("body")) {
						bigBody = data.get("body");
						bigPictureStyle.setSummaryText(bigBody);
					} else if (notification != null && notification.body != null) {
						bigBody = notification.body;
						bigPictureStyle.setSummaryText(bigBody);
					}

					builder.setStyle(bigPictureStyle);

				} catch (IOException e) {
					Log.e("BITMAP", "Big picture error", e);
					e.printStackTrace();
				}
			}

			// A tap opens SchemeActivity as a fresh task, clearing any existing one, with the
			// target URL as intent data; targetUrl defaults to the app_url string.
			Intent notifIntent = new Intent(this, SchemeActivity.class);
			notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			notifIntent.setAction(Intent.ACTION_VIEW);
			String targetUrl = this.getString(R.string.app_url);
			if (data.containsKey("targetUrl"))
				targetUrl = data.get("targetUrl");
			notifIntent.setData(Uri.parse(targetUrl));
			// Request code 0 and no flags: a PendingIntent with the same URL matches and the
			// existing one is reused unchanged, while different URLs give distinct intents.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, notifIntent, 0));
			// Sound, vibration and lights are applied together, and only when sound was requested;
			// the LED blinks 3000 ms on and 3000 ms off.
			if (ringtone) {
				builder.setSound(ringtoneUri);
				builder.setVibrate(vibratePattern);
				builder.setLights(ledColor, 3000, 3000);
			}

			Notification notif = builder.build();

			long nanoTime = System.nanoTime();
			int notifyId = (int)nanoTime;
			// Without an id key, the truncated nanoTime is reduced modulo 2147483597 and shifted
			// by 50. The remainder is at most 2147483596, so adding 50 cannot overflow. Java keeps
			// the sign of the dividend, so a negative truncated value stays negative. Example:
			// 2147483600 gives 3, then 53. Sending the same explicit id again replaces that
			// notification.
			if (data.containsKey("id"))
				notifyId = Integer.parseInt(data.get("id"));
			else
				notifyId = (notifyId%2147483597) + 50;
			Log.e("Notif ID", "id=" + notifyId + ";nanoTime="+nanoTime+";");

			notificationManager.notify(notifyId, notif);
		}
	}
}
