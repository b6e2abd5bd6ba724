// Stand-in for Firebase's push message, under the names that the app's build gave its members.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public final class RemoteMessage {
    /** The message as delivered. */
    public Bundle a;
    /** Its data, filled by the caller. */
    public Map<String, String> b;
    /** Its notification part, filled by the caller. */
    public Notification c;

    public RemoteMessage(Bundle bundle) {
        a = bundle;
    }

    public static class Notification {
        /** The title. */
        public final String a;
        /** The body. */
        public final String b;

        public Notification(Bundle bundle) {
            a = bundle.getString(e.TITLE);
            b = bundle.getString(e.BODY);
        }
    }
}
