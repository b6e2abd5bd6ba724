/*
 * Handles a Firebase instance-ID token refresh by fetching the current token and discarding it, so
 * nothing is stored or sent.
 */
package com.britera.android.firebase.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
	@Override
	public final void onTokenRefresh() {
		FirebaseInstanceId.getInstance().getToken();
	}
}
