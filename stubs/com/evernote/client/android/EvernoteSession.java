// Stand-in for the Evernote Android SDK's session, which no registry serves; sign-in is not
// rebuilt: authenticate opens EvernoteOAuthActivity, which signs in at once. The store clients talk
// to the service at the "evernote.host" setting (the Evernote replacement in stubs/ when run here).
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class EvernoteSession {
	public enum EvernoteService {
		SANDBOX, PRODUCTION
	}

	static final int REQUEST_CODE_OAUTH = 14390;
	private static final String PREFERENCES = "evernote.session";
	private static EvernoteSession _instance;

	private final Context _context;
	private final String _consumerKey;

	private EvernoteSession(Context context, String consumerKey) {
		_context = context.getApplicationContext();
		_consumerKey = consumerKey;
	}

	public static EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret,
			EvernoteService service) {
		if (_instance == null || _instance._context != context.getApplicationContext())
			_instance = new EvernoteSession(context, consumerKey);
		return _instance;
	}

	static EvernoteSession getInstance() {
		return _instance;
	}

	private SharedPreferences preferences() {
		return _context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory(System.getProperty("evernote.host", "https://www.evernote.com"));
	}

	public String getAuthToken() {
		return preferences().getString("token", null);
	}

	public boolean isLoggedIn() {
		return getAuthToken() != null;
	}

	/**
	 * The result comes back to the activity with request code 14390.
	 */
	public void authenticate(Context context) {
		if (context instanceof Activity)
			((Activity) context).startActivityForResult(new Intent(context, EvernoteOAuthActivity.class),
					REQUEST_CODE_OAUTH);
	}

	void completeLogin() {
		preferences().edit().putString("token", "standin-" + _consumerKey).commit();
	}

	public void logOut(Context context) throws InvalidAuthenticationException {
		if (!isLoggedIn())
			throw new InvalidAuthenticationException("not logged in");
		preferences().edit().remove("token").commit();
	}
}
