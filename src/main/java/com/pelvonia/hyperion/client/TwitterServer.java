package com.pelvonia.hyperion.client;

import android.content.SharedPreferences;

/**
 * The Twitter account the app's server tweets events with: its screen name and OAuth token.
 * Signing in to Twitter is not part of the app; the values are read from the preferences.
 */
public class TwitterServer {
	private static TwitterServer _server;

	private final String _screenName;
	private final String _token;
	private final String _tokenSecret;

	private TwitterServer(SharedPreferences preferences) {
		_screenName = preferences.getString("TwitterScreenName", "");
		_token = preferences.getString("TwitterToken", "");
		_tokenSecret = preferences.getString("TwitterTokenSecret", "");
	}

	public static void initialize(SharedPreferences preferences) {
		_server = new TwitterServer(preferences);
	}

	public static TwitterServer defaultServer() {
		return _server;
	}

	public String screenName() {
		return _screenName;
	}

	public String token() {
		return _token;
	}

	public String tokenSecret() {
		return _tokenSecret;
	}
}
