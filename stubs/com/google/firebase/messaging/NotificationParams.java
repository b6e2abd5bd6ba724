// Stand-in for Firebase's notification-part helper.
// The notification keys are reserved ones ("gcm."), which the app leaves out of the message data.
package com.google.firebase.messaging;

import android.os.Bundle;

public final class NotificationParams {
    static final String TITLE = "gcm.notification.title";
    static final String BODY = "gcm.notification.body";

    /** Whether the message carries a notification part. */
    public static boolean isNotification(Bundle bundle) {
        return bundle.containsKey(TITLE) || bundle.containsKey(BODY);
    }
}
