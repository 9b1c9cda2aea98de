// Stand-in for the Evernote Android SDK, which no registry serves.
package com.evernote.client.android;

import com.evernote.edam.notestore.NoteStore;

public class NoteStoreClient {
	private final NoteStore.Client _client;

	NoteStoreClient(NoteStore.Client client) {
		_client = client;
	}

	public NoteStore.Client getClient() {
		return _client;
	}
}
