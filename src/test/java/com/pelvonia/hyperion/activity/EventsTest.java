/*
 * Checks event editing, deletion and the last-action rows. Events are created either through the
 * add button and EditEventActivity or directly through the manager's updateEvent. Changes are
 * checked against the first calendar's events and the manager's per-day DateInfo. A shared helper
 * saves an edit to a weekly occurrence and answers the option dialog, so a test can save only that
 * occurrence or all later ones.
 */
package com.pelvonia.hyperion.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.pelvonia.hyperion.AppTest;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.DateInfo;
import com.pelvonia.hyperion.calendar.RecurrenceRule;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.view.ViewEventDialog;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	private CalendarManager _cm;
	private TwitcalMain _main;

	/**
	 * Builds and sets up the editor from the intent the main screen started.
	 */
	private EditEventActivity openEditor(Intent intent) {
		return Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();
	}

	/**
	 * All events of the first calendar, Private, where both helpers and the add button put them.
	 */
	private List<TwitcalEvent> events() {
		return _cm.eventsByCalendar(_cm.calendarAtIndex(0));
	}

	@Test
	public void theAddControlAddsAnEventWithTheDefaultTitleWhenNoneIsGiven() {
		_main = AppTest.startMain().get();
		_cm = CalendarManager.defaultCalendarManager();
		_main.findViewById(R.id.MainAddButton).performClick();
		EditEventActivity editor = openEditor(shadowOf(_main).getNextStartedActivity());
		editor.findViewById(R.id.EditEventAlldayCheck).performClick();
		// No title was typed, so saving uses the default title "New event".
		editor.endEdit(null);
		AppTest.idle();

		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		TwitcalEvent event = events().get(0);
		assertEquals("New event", event.summary());
		assertTrue(event.allday());
		assertEquals(_cm.selectedDate(), event.dtstart());
		assertTrue(_cm.dateInfoOnDate(_cm.selectedDate()).events().contains(event));
	}

	/**
	 * Creates a weekly event starting today at 10:00 in the default calendar.
	 */
	private TwitcalEvent weeklyEvent() {
		Map<String, Object> dict = _cm.eventDictWithEvent(null, _cm.today(), 10);
		dict.put("summary", "Yoga");
		dict.put("recurrence_rule", new RecurrenceRule(RecurrenceRule.FREQ_WEEKLY));
		return _cm.updateEvent(null, dict, 0);
	}

	/** Opens the editor on the second occurrence, retitles it and saves with the chosen option. */
	private void retitleSecondOccurrence(TwitcalEvent series, String title, int option) {
		// startDateArray lists the occurrences' start dates, so index 1 is the second one.
		long second = series.startDateArray().get(1);
		TwitcalMain.startEditEventActivity(_main, series, second);
		EditEventActivity editor = openEditor(shadowOf(_main).getNextStartedActivity());
		((EditText) editor.findViewById(R.id.EditEventSummaryText)).setText(title);
		editor.endEdit(null);
		// Saving an edit to a recurring event opens a dialog of options; item 0 saves only this
		// occurrence and item 1 saves all future ones.
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(option);
		AppTest.idle();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}

	@Test
	public void editingOneOccurrenceOfAWeeklyEventSavesOnlyItOrAllFutureOnes() {
		_main = AppTest.startMain().get();
		_cm = CalendarManager.defaultCalendarManager();
		TwitcalEvent series = weeklyEvent();
		long second = series.startDateArray().get(1);

		retitleSecondOccurrence(series, "Yoga moved", 0);
		// The series and the detached single occurrence make two events.
		assertEquals(2, events().size());
		assertFalse(series.startDateArray().contains(second));
		TwitcalEvent single = _cm.dateInfoOnDate(second).events().get(0);
		assertEquals("Yoga moved", single.summary());
		assertFalse(single.isRecurrent());

		// The second date has left the series, so index 1 now holds the date that was third.
		long third = series.startDateArray().get(1);
		retitleSecondOccurrence(series, "Pilates", 1);
		assertEquals(3, events().size());
		// The old series ends before the chosen occurrence, and a new one starts there.
		assertEquals(1, series.startDateArray().size());
		TwitcalEvent future = _cm.dateInfoOnDate(third).events().get(0);
		assertEquals("Pilates", future.summary());
		assertTrue(future.isRecurrent());
		assertEquals(third, (long) future.startDateArray().get(0));
	}

	@Test
	public void theEventDialogDeletesAnEvent() {
		_main = AppTest.startMain().get();
		_cm = CalendarManager.defaultCalendarManager();
		TwitcalEvent event = AppTest.addEvent(_cm.calendarAtIndex(0), "Dentist", _cm.today(), 9);
		// Opens the delete confirmation, and its first vertical button confirms it.
		ViewEventDialog.doRemoveEvent(_main, event, event.startDate());
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.VerticalButton1).performClick();
		AppTest.idle();

		assertTrue(events().isEmpty());
		DateInfo day = _cm.dateInfoOnDate(CalendarProfile.date(event.dtstart()));
		// Once its only event is gone the day may have no DateInfo at all, so null also passes.
		assertTrue(day == null || !day.events().contains(event));
	}

	/**
	 * Counts the children of the last-action layout, which are rebuilt each time an event is
	 * shown.
	 */
	private static int lastActionViews(Window window) {
		return ((ViewGroup) window.findViewById(R.id.ViewEventLastActionLayout)).getChildCount();
	}

	@Test
	public void fewerLastActionsLeaveNoSeparatorBehind() {
		_main = AppTest.startMain().get();
		_cm = CalendarManager.defaultCalendarManager();
		TwitcalEvent review = AppTest.addEvent(_cm.calendarAtIndex(0), "Review", _cm.today(), 9);
		// Three nonzero times give three child views.
		review.setLastShared(1000L);
		review.setLastSaved(2000L);
		review.setLastUpdated(3000L);
		TwitcalMain.startViewEventActivity(_main, review, review.startDate());
		ActivityController<ViewEventActivity> screen = Robolectric.buildActivity(ViewEventActivity.class,
				shadowOf(_main).getNextStartedActivity()).setup();
		assertEquals(3, lastActionViews(screen.get().getWindow()));
		review.setLastUpdated(0);
		// Pausing and resuming rebuilds the screen from the changed event, so the views for the
		// removed action must not stay behind.
		screen.pause().resume();
		assertEquals(1, lastActionViews(screen.get().getWindow()));

		// The main screen's dialog, shown again for an event with fewer actions.
		TwitcalEvent lunch = AppTest.addEvent(_cm.calendarAtIndex(0), "Lunch", _cm.today(), 12);
		lunch.setLastShared(1000L);
		// One dialog is reused for both events, so the second setEvent must clear what the first
		// one added.
		ViewEventDialog dialog = new ViewEventDialog(_main);
		dialog.setEvent(review, review.startDate());
		assertEquals(3, lastActionViews(dialog.getWindow()));
		dialog.setEvent(lunch, lunch.startDate());
		assertEquals(1, lastActionViews(dialog.getWindow()));
	}
}
