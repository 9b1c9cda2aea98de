// Stand-in for Google Play services' token source; sign-in is not rebuilt: every account of the
// device gets a bearer token made from its name, which the Calendar replacement in stubs/ accepts.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		if (accountName == null)
			throw new GoogleAuthException("BadUsername");
		return "standin-" + accountName;
	}

	public static void clearToken(Context context, String token) {
	}
}
