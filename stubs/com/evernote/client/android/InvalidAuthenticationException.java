// Stand-in for the Evernote Android SDK, which no registry serves.
package com.evernote.client.android;

public class InvalidAuthenticationException extends Exception {
	public InvalidAuthenticationException(String message) {
		super(message);
	}
}
