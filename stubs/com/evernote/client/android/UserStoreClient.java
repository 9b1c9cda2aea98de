// Stand-in for the Evernote Android SDK, which no registry serves.
package com.evernote.client.android;

import com.evernote.edam.userstore.UserStore;

public class UserStoreClient {
	private final UserStore.Client _client;

	UserStoreClient(UserStore.Client client) {
		_client = client;
	}

	public UserStore.Client getClient() {
		return _client;
	}
}
