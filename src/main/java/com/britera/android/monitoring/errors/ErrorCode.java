/*
 * Maps each kind of page error (network, SSL, invalid SSL) to the string resource of the message
 * that ErrorReporter shows the user.
 */
package com.britera.android.monitoring.errors;

import com.mes_cameras.app.R;

public enum ErrorCode {
	NETWORK(R.string.error_network),
	SSL(R.string.error_ssl),
	SSL_INVALID(R.string.error_ssl_invalid);

	/** The message shown to the user. */
	final int message;

	ErrorCode(final int message) {
		this.message = message;
	}
}
