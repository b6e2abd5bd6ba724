// Stand-in for the support library's NotificationCompat, with the members that the app calls under
// the names that its build gave them; it builds the framework's Notification.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public final class NotificationCompat {
    public static class Builder {
        /** The colour. */
        public int B;
        /** The timeout in ms, none when 0. */
        public long K;
        /** The large icon. */
        public Bitmap h;
        /** The number. */
        public int j;
        /** The content intent. */
        public PendingIntent e;
        /** Vibration, lights and flags, copied to the built notification. */
        public Notification M = new Notification();

        private final Context context;
        private final String channelId;
        private int smallIcon;
        private CharSequence title, text;
        private boolean autoCancel;
        private Style style;
        private Uri sound;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        public Builder a(int smallIcon) { this.smallIcon = smallIcon; return this; }
        public Builder a(CharSequence title) { this.title = title; return this; }
        public Builder b(CharSequence text) { this.text = text; return this; }
        public Builder a(boolean autoCancel) { this.autoCancel = autoCancel; return this; }
        public Builder setStyle(Style style) { this.style = style; return this; }
        public Builder setSound(Uri sound) { this.sound = sound; return this; }

        public Notification a() {
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(autoCancel)
                    .setColor(B)
                    .setLargeIcon(h)
                    .setNumber(j)
                    .setContentIntent(e)
                    .setSound(sound);
            if (K > 0) builder.setTimeoutAfter(K);
            if (style != null) builder.setStyle(style.build());
            Notification notification = builder.build();
            notification.vibrate = M.vibrate;
            notification.ledARGB = M.ledARGB;
            notification.ledOnMS = M.ledOnMS;
            notification.ledOffMS = M.ledOffMS;
            notification.flags |= M.flags;
            return notification;
        }
    }

    public abstract static class Style {
        abstract Notification.Style build();
    }

    public static class BigTextStyle extends Style {
        private CharSequence bigText;

        public BigTextStyle a(CharSequence bigText) { this.bigText = bigText; return this; }

        @Override
        Notification.Style build() { return new Notification.BigTextStyle().bigText(bigText); }
    }

    public static class BigPictureStyle extends Style {
        /** The picture. */
        public Bitmap a;
        private Bitmap bigLargeIcon;
        private boolean bigLargeIconSet;
        private CharSequence summary;

        /** The large icon of the expanded view; null hides it there. */
        public BigPictureStyle a(Bitmap bigLargeIcon) {
            this.bigLargeIcon = bigLargeIcon;
            this.bigLargeIconSet = true;
            return this;
        }

        /** The summary text of the expanded view. */
        public BigPictureStyle a(CharSequence summary) { this.summary = summary; return this; }

        @Override
        Notification.Style build() {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle().bigPicture(a);
            if (bigLargeIconSet) style.bigLargeIcon(bigLargeIcon);
            if (summary != null) style.setSummaryText(summary);
            return style;
        }
    }
}
