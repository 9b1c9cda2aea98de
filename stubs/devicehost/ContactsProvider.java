// Stand-in for the device's contacts provider (content://com.android.contacts), a host part: it
// keeps, in memory, the contacts and e-mail addresses that a run or a test puts in. The host
// registers it; the app's manifest does not declare it.
package devicehost;

import android.database.Cursor;
import android.net.Uri;

public class ContactsProvider extends TableProvider {
	public static final String AUTHORITY = "com.android.contacts";

	@Override
	public boolean onCreate() {
		return create("contacts (_id INTEGER PRIMARY KEY, display_name TEXT)",
				"emails (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
	}

	/** contacts[/ID] or data/emails. */
	@Override
	protected String table(Uri uri) {
		return uri.getPathSegments().get(0).equals("contacts") ? "contacts" : "emails";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (table(uri).equals("contacts") && uri.getPathSegments().size() > 1) {
			selection = "_id=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
