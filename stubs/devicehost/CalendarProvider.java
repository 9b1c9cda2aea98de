// Stand-in for the device's calendar provider (content://com.android.calendar), a host part: it
// keeps, in memory, the calendars and events that a run or a test puts in, and answers queries
// on them. The host registers it; the app's manifest does not declare it.
package devicehost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CalendarProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.calendar";
	private SQLiteDatabase _db;

	@Override
	public boolean onCreate() {
		_db = SQLiteDatabase.create(null);
		_db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT,"
				+ " calendar_color INTEGER, account_type TEXT)");
		_db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, _sync_id TEXT,"
				+ " eventStatus INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, title TEXT, description TEXT,"
				+ " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0,"
				+ " rrule TEXT, original_sync_id TEXT, originalInstanceTime INTEGER, eventTimezone TEXT)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return _db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return Uri.withAppendedPath(uri, String.valueOf(_db.insert(table(uri), null, values)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return _db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return _db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
