// Stand-in for Firebase's push message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public final class RemoteMessage {
    /** The message as delivered. */
    public Bundle bundle;
    /** Its data, filled by the caller. */
    public Map<String, String> data;
    /** Its notification part, filled by the caller. */
    public Notification notification;

    public RemoteMessage(Bundle bundle) {
        // Only keeps the bundle: data and notification stay null until set, whereas Firebase's
        // RemoteMessage derives them from the bundle.
        this.bundle = bundle;
    }

    public static class Notification {
        /** The title. */
        public final String title;
        /** The body. */
        public final String body;

        public Notification(Bundle bundle) {
            title = bundle.getString(NotificationParams.TITLE);
            body = bundle.getString(NotificationParams.BODY);
        }
    }
}
