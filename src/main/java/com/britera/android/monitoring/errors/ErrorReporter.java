/*
 * Logs an error code with its detail, then shows a long toast made of the code's message followed
 * by the detail in brackets, as in "message (web_-2)".
 */
package com.britera.android.monitoring.errors;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.britera.android.WebViewHolder;

/**
 * Logs the page errors and tells the user.
 */
public final class ErrorReporter {
	public static void report(final WebViewHolder holder, final ErrorCode code, final String detail) {
		Log.e("ErrorReporter", code + " " + detail);
		// The cast requires the holder to be an Activity; a WebViewHolder that is not one throws
		// ClassCastException before anything is shown.
		final Activity activity = (Activity)holder;
		Toast.makeText(activity, activity.getString(code.message) + " (" + detail + ")", Toast.LENGTH_LONG).show();
	}
}
