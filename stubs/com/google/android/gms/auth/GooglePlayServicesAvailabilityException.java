// Stand-in for Google Play services' auth classes, which no registry serves; sign-in is not rebuilt.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
	private final int _statusCode;

	public GooglePlayServicesAvailabilityException(int statusCode, String message, Intent intent) {
		super(message, intent);
		_statusCode = statusCode;
	}

	public int getConnectionStatusCode() {
		return _statusCode;
	}
}
