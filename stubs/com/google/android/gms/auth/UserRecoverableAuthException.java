// Stand-in for Google Play services' auth classes, which no registry serves; sign-in is not rebuilt.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
	private final Intent _intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		_intent = intent;
	}

	public Intent getIntent() {
		return _intent;
	}
}
