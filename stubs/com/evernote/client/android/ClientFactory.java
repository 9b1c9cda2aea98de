// Stand-in for the Evernote Android SDK, which no registry serves: thrift clients over HTTP from
// the served EDAM library.
package com.evernote.client.android;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.evernote.thrift.transport.TTransportException;

public class ClientFactory {
	private final String _host;

	ClientFactory(String host) {
		_host = host;
	}

	public UserStoreClient createUserStoreClient() throws TTransportException {
		return new UserStoreClient(new UserStore.Client(new TBinaryProtocol(new THttpClient(_host + "/edam/user"))));
	}

	public NoteStoreClient createNoteStoreClient() throws TTransportException {
		return new NoteStoreClient(new NoteStore.Client(new TBinaryProtocol(new THttpClient(_host + "/edam/note"))));
	}
}
