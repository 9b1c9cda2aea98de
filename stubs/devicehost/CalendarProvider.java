// Stand-in for the device's calendar provider (content://com.android.calendar), a host part: it
// keeps, in memory, the calendars and events that a run or a test puts in, and answers queries
// on them. The host registers it; the app's manifest does not declare it.
package devicehost;

public class CalendarProvider extends TableProvider {
	public static final String AUTHORITY = "com.android.calendar";

	@Override
	public boolean onCreate() {
		return create("calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, calendar_color INTEGER,"
				+ " account_type TEXT)", "events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, _sync_id TEXT,"
				+ " eventStatus INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, title TEXT, description TEXT,"
				+ " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0,"
				+ " rrule TEXT, original_sync_id TEXT, originalInstanceTime INTEGER, eventTimezone TEXT)");
	}
}
