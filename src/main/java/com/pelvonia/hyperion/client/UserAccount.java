package com.pelvonia.hyperion.client;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An account on the app's server: its password, its e-mail addresses and whether it is
 * activated. Each account is kept in the preferences under keys that carry its username.
 */
public class UserAccount {
	private final String _username;
	private String _password;
	private List<String> _emails;
	private boolean _activated;
	private boolean _modified;

	public UserAccount(String username, SharedPreferences preferences) {
		_username = username;
		_password = preferences.getString(key("password"), null);
		String emails = preferences.getString(key("emails"), null);
		_emails = emails == null || emails.length() == 0 ? new ArrayList<String>()
				: new ArrayList<String>(Arrays.asList(emails.split(",")));
		_activated = preferences.getBoolean(key("activated"), false);
	}

	private String key(String name) {
		return "UserAccount." + _username + "." + name;
	}

	public String username() {
		return _username;
	}

	public String password() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
		_modified = true;
	}

	public List<String> emails() {
		return _emails;
	}

	/**
	 * null clears the list.
	 */
	public void setEmails(List<String> emails) {
		_emails = emails == null ? new ArrayList<String>() : new ArrayList<String>(emails);
		_modified = true;
	}

	/**
	 * null, a state the server did not report, leaves the flag as it is.
	 */
	public void setActivated(Boolean activated) {
		if (activated != null) {
			_activated = activated.booleanValue();
			_modified = true;
		}
	}

	public boolean isActivated() {
		return _activated;
	}

	/**
	 * Events are shared to the username and to each e-mail address.
	 */
	public List<String> inboxes() {
		List<String> inboxes = new ArrayList<String>();
		inboxes.add(_username);
		for (String email : _emails) {
			if (!inboxes.contains(email))
				inboxes.add(email);
		}
		return inboxes;
	}

	public boolean modified() {
		return _modified;
	}

	public void save(SharedPreferences.Editor editor) {
		editor.putString(key("password"), _password);
		StringBuilder sb = new StringBuilder();
		for (String email : _emails) {
			if (sb.length() != 0)
				sb.append(',');
			sb.append(email);
		}
		editor.putString(key("emails"), sb.toString());
		editor.putBoolean(key("activated"), _activated);
		_modified = false;
	}
}
