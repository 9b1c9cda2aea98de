/*
 * Drives the Evernote screens against a local EvernoteService started on a free port. Its host
 * reaches the app through the evernote.host property, set before the main screen starts. Each test
 * signs in through signIn, which walks the settings screen through its OAuth activity. Notes are
 * seeded with note(), and each test then checks either the notes stored on the service or the
 * events the CalendarManager holds. The service is stopped after each test; the last test stops it
 * early so that listings fail.
 */
package com.pelvonia.hyperion.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.pelvonia.hyperion.AppTest;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.EditEventActivity;
import com.pelvonia.hyperion.activity.EditCalendarActivity;
import com.pelvonia.hyperion.activity.EvernoteSaveEventActivity;
import com.pelvonia.hyperion.activity.EvernoteSearchActivity;
import com.pelvonia.hyperion.activity.EvernoteSelectNotebookActivity;
import com.pelvonia.hyperion.activity.EvernoteSelectTagActivity;
import com.pelvonia.hyperion.activity.EvernoteSettingActivity;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.EvernoteService;

@RunWith(RobolectricTestRunner.class)
public class EvernoteTest {
	private EvernoteService _service;
	private CalendarManager _cm;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port. The property is set before startMain, so it
		// is already in place when the app starts.
		_service = new EvernoteService().start(0);
		System.setProperty("evernote.host", _service.host());
		AppTest.startMain();
		_cm = CalendarManager.defaultCalendarManager();
	}

	@After
	public void stop() {
		_service.stop();
	}

	/** Signs in through the settings screen, whose stand-in sign-in answers at once. */
	private ActivityController<EvernoteSettingActivity> signIn(Intent intent) {
		// setup() takes the activity through create, start and resume, so its views exist before
		// doLogin is called.
		ActivityController<EvernoteSettingActivity> settings = Robolectric.buildActivity(EvernoteSettingActivity.class,
				intent).setup();
		// doLogin starts the OAuth activity for a result. The test runs that activity on the same
		// intent, then hands RESULT_OK back to the settings screen, which completes the sign-in.
		settings.get().doLogin(null);
		Intent oauth = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		Robolectric.buildActivity(com.evernote.client.android.EvernoteOAuthActivity.class, oauth).setup();
		shadowOf(settings.get()).receiveResult(oauth, Activity.RESULT_OK, null);
		// Signed in: the screen hands over to the save screen, or shows the account's settings.
		AppTest.settleUntil(() -> settings.get().isFinishing()
				|| settings.get().findViewById(R.id.EvernoteSettingSyncFoodButton) != null);
		// The controller is returned so callers can read which activity the settings screen
		// started next, or reach its views.
		return settings;
	}

	/**
	 * Wraps the text in a single div inside ENML content, sets the content class (null for a plain
	 * note), and adds tags only when some are given. It returns whatever the service's save gives
	 * back.
	 */
	private Note note(String title, String text, String contentClass, long created, String... tags) {
		Note note = new Note();
		note.setTitle(title);
		note.setCreated(created);
		note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM "
				+ "\"http://xml.evernote.com/pub/enml2.dtd\"><en-note><div>" + text + "</div></en-note>");
		note.setAttributes(new NoteAttributes());
		note.getAttributes().setContentClass(contentClass);
		if (tags.length > 0)
			note.setTagNames(Arrays.asList(tags));
		return _service.save(note);
	}

	@Test
	public void anEventIsSavedAsANoteInTheChosenNotebookWithTags() {
		// addNotebook returns the new notebook's guid, which is compared later with the saved
		// note's notebook guid.
		String travel = _service.addNotebook("Travel");
		TwitcalEvent event = AppTest.addEvent(_cm.calendarAtIndex(0), "Flight to Oslo", _cm.today(), 9);
		// The event uid extra is what makes the signed-in settings screen hand over to the save
		// screen for that event.
		ActivityController<EvernoteSettingActivity> settings = signIn(
				new Intent().putExtra("com.pelvonia.hyperion.event.uid", event.uid()));
		// The settings screen opens the save screen for the event itself.
		EvernoteSaveEventActivity save = Robolectric.buildActivity(EvernoteSaveEventActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup().get();
		AppTest.settle();
		// selectNotebook starts the notebook picker for a result. Its intent is run in a real
		// picker activity, and the picker's result intent is fed back to the save screen.
		save.selectNotebook(null);
		Intent choose = shadowOf(save).getNextStartedActivityForResult().intent;
		EvernoteSelectNotebookActivity notebooks = Robolectric.buildActivity(EvernoteSelectNotebookActivity.class,
				choose).setup().get();
		ListView list = (ListView) notebooks.findViewById(R.id.EvernoteSelectNotebookList);
		// The rows arrive asynchronously from the service. More than one row means the default
		// notebook and the added one are both listed.
		AppTest.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// Drawing lays the rows out, so getChildAt below has views to click.
		AppTest.draw(notebooks);
		// The second row, after the default notebook.
		list.getChildAt(1).performClick();
		shadowOf(save).receiveResult(choose, Activity.RESULT_OK, shadowOf(notebooks).getResultIntent());
		AppTest.settle();
		((EditText) save.findViewById(R.id.EvernoteSaveTagsText)).setText("SnapCal,trips");
		save.endEdit(null);
		// Waits for both the stored note and the event's recorded note guid, because the
		// assertions below read both.
		AppTest.settleUntil(() -> !_service.notes().isEmpty() && event.ennoteId() != null);

		Note saved = _service.notes().get(0);
		assertEquals("Flight to Oslo", saved.getTitle());
		assertEquals(travel, saved.getNotebookGuid());
		assertEquals(Arrays.asList("SnapCal", "trips"), saved.getTagNames());
		assertEquals(saved.getGuid(), event.ennoteId());
	}

	@Test
	public void theFoodCalendarGetsTheFoodNotesOnceAfterTwoSyncs() {
		// If today() is midnight, this is noon of the day before. The second food note is one hour
		// later.
		long yesterday = _cm.today() - CalendarProfile.DAY_IN_MILLIS + 12 * 3600000L;
		note("Ramen", "Ramen", "evernote.food.meal", yesterday);
		note("Salad", "Salad", "evernote.food.meal", yesterday + 3600000L);
		// This note has no content class, so it must not become a food event; only the two meal
		// notes should.
		note("Groceries", "milk", null, yesterday);
		ActivityController<EvernoteSettingActivity> settings = signIn(new Intent());
		settings.get().findViewById(R.id.EvernoteSettingSyncFoodButton).performClick();
		AppTest.idle();
		// After going back, the test waits until the server has a food calendar holding exactly
		// two events.
		settings.get().onBackPressed();
		AppTest.settleUntil(() -> EvernoteServer.defaultServer().foodCalendar() != null
				&& _cm.eventsByCalendar(EvernoteServer.defaultServer().foodCalendar()).size() == 2);
		TwitcalCalendar food = EvernoteServer.defaultServer().foodCalendar();
		assertEquals(2, _cm.eventsByCalendar(food).size());

		// A full sync from the calendar editor reads every note again.
		Intent intent = new Intent().putExtra("com.pelvonia.hyperion.calendar.uid", food.uid());
		EditCalendarActivity editor = Robolectric.buildActivity(EditCalendarActivity.class, intent).setup().get();
		shadowOf(editor).clickMenuItem(android.view.Menu.FIRST + 2);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.VerticalButton1)
				.performClick();
		AppTest.settle();
		List<TwitcalEvent> events = _cm.eventsByCalendar(food);
		// Still two after every note is read again, so a second sync adds no duplicates.
		assertEquals(2, events.size());
		// Only the meal notes' titles can appear as summaries; the plain note never does.
		assertTrue(events.get(0).summary().matches("Ramen|Salad"));
	}

	@Test
	public void aSearchedNoteWithoutAnEventOpensTheEditorFilledFromItsText() {
		// The text holds a date, a time and a place that the event editor is expected to fill in
		// from. Its tag is the one searched for below.
		note("Dinner with Kim", "Dinner on Jul 9, 2027 at 7:30 pm at Cafe Blue, bring the book.", null,
				System.currentTimeMillis(), "social");
		note("Groceries", "milk", null, System.currentTimeMillis(), "home");
		ActivityController<EvernoteSettingActivity> settings = signIn(new Intent());
		((EditText) settings.get().findViewById(R.id.EvernoteSettingTagsText)).setText("social");
		// The search uses the tag typed above. Only one of the two notes carries that tag, so the
		// list should show one row.
		settings.get().searchNotes(null);
		EvernoteSearchActivity search = Robolectric.buildActivity(EvernoteSearchActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup().get();
		ListView notes = (ListView) search.findViewById(R.id.EvernoteSearchNoteList);
		AppTest.settleUntil(() -> notes.getAdapter() != null && notes.getAdapter().getCount() > 0);
		assertEquals(1, notes.getAdapter().getCount());

		AppTest.draw(search);
		// Clicking a note that has no linked event starts the event editor for a result, filled
		// from the note's title and text.
		notes.getChildAt(0).performClick();
		EditEventActivity editor = Robolectric.buildActivity(EditEventActivity.class,
				shadowOf(search).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("Dinner with Kim", ((EditText) editor.findViewById(R.id.EditEventSummaryText)).getText().toString());
		// The location is taken from the phrase after the time, up to the comma.
		assertEquals("Cafe Blue", ((EditText) editor.findViewById(R.id.EditEventLocationText)).getText().toString());
		editor.endEdit(null);
		AppTest.idle();

		// Saving the editor links the new event to the note's guid. The first stored note is the
		// searched one, because it was saved first.
		TwitcalEvent event = _cm.eventByENnoteId(_service.notes().get(0).getGuid());
		assertNotNull(event);
		Calendar start = CalendarProfile.calendar();
		start.setTimeInMillis(event.dtstart());
		assertEquals(2027, start.get(Calendar.YEAR));
		assertEquals(Calendar.JULY, start.get(Calendar.MONTH));
		assertEquals(9, start.get(Calendar.DAY_OF_MONTH));
		// The text's 7:30 pm becomes hour 19, minute 30 in the profile's calendar.
		assertEquals(19, start.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, start.get(Calendar.MINUTE));
	}

	@Test
	public void aFailedNotebookOrTagListingShowsItsErrorAndCancelsWhenClosed() {
		signIn(new Intent());
		// Stopping the service after sign-in makes both pickers' listing requests fail.
		_service.stop();
		for (Class<? extends Activity> type : Arrays.asList(EvernoteSelectNotebookActivity.class,
				EvernoteSelectTagActivity.class)) {
			// Resetting means the previous screen's alert cannot be taken for this one.
			ShadowAlertDialog.reset();
			Activity screen = Robolectric.buildActivity(type, new Intent()).setup().get();
			// ProgressDialog extends AlertDialog, so the loading dialog has to be excluded in
			// order to reach the error alert.
			AppTest.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(alert.isShowing());
			// The error alone does not finish the screen. Only the positive button does, and the
			// screen then finishes with RESULT_CANCELED.
			assertFalse(screen.isFinishing());
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppTest.idle();
			assertTrue(screen.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		}
	}
}
