// Stand-in for Firebase's instance ID (a push service, not rebuilt): it gives this install's push
// token, made once at random and kept.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    /** The push token. */
    public synchronized String getToken() {
        // The token is made locally at random here, whereas Firebase's token is issued by its
        // servers.
        if (token == null) token = UUID.randomUUID().toString();
        return token;
    }
}
