/*
 * Checks calendar management through its screens. One test drags rows in the calendar list,
 * another adds a calendar and then renames and recolors it in the editor, and another changes the
 * week start day. The last test fills a content provider at the system calendar authority with
 * rows and imports the one device calendar the user chooses. Each test starts the app first, and
 * helper methods either send raw touches or dig through the view tree to read back what is shown.
 */
package com.pelvonia.hyperion.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvonia.hyperion.AppTest;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.view.DraggableListView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarsTest {
	private CalendarManager _cm;

	@Test
	public void draggingACalendarInReorderModeMovesIt() {
		AppTest.startMain();
		_cm = CalendarManager.defaultCalendarManager();
		_cm.calendarWithTitle("Work");
		_cm.calendarWithTitle("Family");
		// Opens the list with the containable extra set to false.
		Intent intent = new Intent().putExtra("com.pelvonia.hyperion.calendar.containable", false);
		ListCalendarActivity list = Robolectric.buildActivity(ListCalendarActivity.class, intent).setup().get();
		DraggableListView view = (DraggableListView) list.findViewById(R.id.CalendarListView);
		// Not in edit mode: a drag does nothing.
		drag(list, view, 2, 0);
		assertEquals("Private", _cm.calendarAtIndex(0).title());

		// The menu's edit item switches edit mode to reorder mode.
		shadowOf(list).clickMenuItem(android.view.Menu.FIRST + 1);
		drag(list, view, 2, 0);
		// After the drag, Family is first and Private moves to index 1, in the manager and in the
		// list's first row alike.
		assertEquals("Family", _cm.calendarAtIndex(0).title());
		assertEquals("Private", _cm.calendarAtIndex(1).title());
		assertEquals("Family", ((TextView) view.getChildAt(0).findViewById(R.id.CalendarRowText)).getText().toString());
	}

	/**
	 * Draws first so the rows have positions. It then sends down, move and up events 20 ms apart,
	 * all at the list's horizontal center and 5 pixels below each row's top, so each event lands
	 * inside the intended row.
	 */
	private static void drag(Activity activity, View list, int from, int to) {
		AppTest.draw(activity);
		View fromRow = ((ViewGroup) list).getChildAt(from), toRow = ((ViewGroup) list).getChildAt(to);
		float x = list.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromRow.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, toRow.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, toRow.getTop() + 5, 0));
		AppTest.idle();
	}

	@Test
	public void theEditorAddsACalendarOnceAndRenamesAndRecolorsIt() {
		AppTest.startMain();
		_cm = CalendarManager.defaultCalendarManager();
		// Without a calendar uid in its intent, the editor creates a calendar.
		EditCalendarActivity editor = Robolectric.buildActivity(EditCalendarActivity.class).setup().get();
		((EditText) editor.findViewById(R.id.EditCalendarTitleEditText)).setText("Work");
		editor.endEdit(null);
		// The new calendar and the first calendar, Private, make two.
		assertEquals(2, _cm.calendarCount());
		TwitcalCalendar work = _cm.calendarByTitle("Work");
		assertEquals(work.uid(), shadowOf(editor).getResultIntent().getStringExtra("com.pelvonia.hyperion.calendar.uid"));

		Intent intent = new Intent().putExtra("com.pelvonia.hyperion.calendar.uid", work.uid());
		editor = Robolectric.buildActivity(EditCalendarActivity.class, intent).setup().get();
		// Clicks the first menu item before changing the title.
		shadowOf(editor).clickMenuItem(android.view.Menu.FIRST);
		((EditText) editor.findViewById(R.id.EditCalendarTitleEditText)).setText("Office");
		editor.findViewById(R.id.EditCalendarColorLayout).performClick();
		// The color row starts a picker for a result, and the test answers it directly with the
		// color extra.
		Intent color = shadowOf(editor).getNextStartedActivityForResult().intent;
		shadowOf(editor).receiveResult(color, Activity.RESULT_OK, new Intent().putExtra("com.pelvonia.hyperion.colorValue", 0xFF123456));
		editor.endEdit(null);
		assertEquals("Office", work.title());
		assertEquals(0xFF123456, work.color());

		// A new start reads the same two calendars back from the database.
		AppTest.startMain();
		assertEquals(2, CalendarManager.defaultCalendarManager().calendarCount());
	}

	@Test
	public void theWeekViewStartsOnTheDaySetInTheViewSettings() {
		// The week view shows Monday first before any setting is changed.
		TwitcalMain main = AppTest.startMain().get();
		main.findViewById(R.id.MainWeekButton).performClick();
		AppTest.idle();
		assertEquals(Calendar.MONDAY, firstShownDay(main));

		ViewSettingActivity settings = Robolectric.buildActivity(ViewSettingActivity.class).setup().get();
		settings.editWeekStartDay(null);
		// The first item of the week start day list gives a week that starts on Sunday, as the
		// later assertion checks.
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settings.endEdit(null);
		AppTest.idle();
		assertEquals(Calendar.SUNDAY, firstShownDay(main));
	}

	/** The weekday of the first date label of the week page on screen. */
	private static int firstShownDay(TwitcalMain main) {
		// The first child of the week view holds the pages, and its page at index 1 is read as the
		// one on screen. That page's first non-empty text is parsed with the pattern "MMM d,
		// yyyy".
		ViewGroup pages = (ViewGroup) ((ViewGroup) main.findViewById(R.id.MainWeekView)).getChildAt(0);
		TextView label = findText((ViewGroup) pages.getChildAt(1));
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(new java.text.SimpleDateFormat("MMM d, yyyy").parse(label.getText().toString()));
		} catch (java.text.ParseException e) {
			throw new AssertionError(e);
		}
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Searches depth first and returns the first TextView with any text, or null when the group
	 * has none.
	 */
	private static TextView findText(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView && ((TextView) child).getText().length() > 0)
				return (TextView) child;
			if (child instanceof ViewGroup && findText((ViewGroup) child) != null)
				return findText((ViewGroup) child);
		}
		return null;
	}

	/**
	 * Takes alternating column names and values and stores every value as its string form, so an
	 * odd number of arguments fails with an index error.
	 */
	private static Uri insert(ContentResolver resolver, String table, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		return resolver.insert(Uri.parse("content://com.android.calendar/" + table), values);
	}

	@Test
	public void choosingADeviceCalendarImportsOnlyItsEvents() {
		// Registers the test's provider at the calendar authority, so the app queries it as it
		// would the device's calendars.
		Robolectric.setupContentProvider(devicehost.CalendarProvider.class, devicehost.CalendarProvider.AUTHORITY);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		insert(resolver, "calendars", "calendar_displayName", "Home", "calendar_color", 0xFF2E7DD8, "account_type", "LOCAL");
		insert(resolver, "calendars", "calendar_displayName", "Work", "calendar_color", 0xFFD83A2E, "account_type", "LOCAL");
		long start = System.currentTimeMillis() + CalendarProfile.DAY_IN_MILLIS;
		// The events name their calendar by id; Home and Work are expected to get ids 1 and 2 in
		// insert order.
		insert(resolver, "events", "calendar_id", 1, "_sync_id", "a", "title", "Dinner", "dtstart", start, "dtend", start + 3600000);
		// A weekly row keeps its length in duration.
		insert(resolver, "events", "calendar_id", 1, "_sync_id", "b", "title", "Gym", "dtstart", start, "duration", "P3600S",
				"rrule", "FREQ=WEEKLY");
		insert(resolver, "events", "calendar_id", 2, "_sync_id", "c", "title", "Review", "dtstart", start, "dtend", start + 3600000);
		// The app starts only after the rows exist, and settle lets its background reading finish.
		AppTest.startMain();
		AppTest.settle();
		_cm = CalendarManager.defaultCalendarManager();

		AndroidCalendarsActivity choose = Robolectric.buildActivity(AndroidCalendarsActivity.class).setup().get();
		ViewGroup rows = (ViewGroup) choose.findViewById(R.id.CalendarRowButton).getParent().getParent();
		// The first row button chooses Home only, so Work's event must not be imported.
		rows.findViewById(R.id.CalendarRowButton).performClick();
		choose.endEdit(null);
		// The import runs in the background, so the test waits until Home exists and holds both of
		// its events.
		AppTest.settleUntil(() -> _cm.calendarByTitle("Home") != null && _cm.eventsByCalendar(_cm.calendarByTitle("Home")).size() == 2);

		TwitcalCalendar home = _cm.calendarByTitle("Home");
		assertEquals(null, _cm.calendarByTitle("Work"));
		assertEquals(2, _cm.eventsByCalendar(home).size());
		for (TwitcalEvent event : _cm.eventsByCalendar(home))
			assertEquals(3600000, event.dtend() - event.dtstart());
		// The order of the two events is not fixed, so either title is accepted.
		assertTrue(_cm.eventsByCalendar(home).get(0).summary().matches("Dinner|Gym"));
	}
}
