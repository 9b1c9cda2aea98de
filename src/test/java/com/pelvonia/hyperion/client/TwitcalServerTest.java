/*
 * Drives the app's account and sharing service against a local TapiServer, whose base URL reaches
 * the app through the twitcal.server property before the main screen starts. login fills in the
 * login screen, then registers or logs in and waits until the progress dialog gives way. The tests
 * cover password checks, events sent to a shared calendar's recipients, shared events downloaded
 * on resume into a calendar picked per sender, and calendar files opened through a view intent.
 * pick answers the calendar picker the main screen started, if it started one.
 */
package com.pelvonia.hyperion.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.pelvonia.hyperion.AppTest;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.EditCalendarActivity;
import com.pelvonia.hyperion.activity.ListCalendarActivity;
import com.pelvonia.hyperion.activity.LoginActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.TapiServer;

@RunWith(RobolectricTestRunner.class)
public class TwitcalServerTest {
	/**
	 * One event with a UTC start, its lines ended by CRLF as iCalendar requires. Other files are
	 * made from it by replacing the uid or the start line.
	 */
	private static final String ICS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:concert-1\r\n"
			+ "DTSTART:20261223T190000Z\r\nDTEND:20261223T210000Z\r\nSUMMARY:Concert\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	private TapiServer _server;
	private ActivityController<TwitcalMain> _main;
	private CalendarManager _cm;

	@Before
	public void start() throws Exception {
		_server = new TapiServer().start(0);
		System.setProperty("twitcal.server", _server.base());
		_main = AppTest.startMain();
		_cm = CalendarManager.defaultCalendarManager();
	}

	@After
	public void stop() {
		_server.stop();
	}

	/** Logs in (or registers) through the login screen and returns it. */
	private LoginActivity login(String username, String password, boolean register) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.LoginSettingUsernameText)).setText(username);
		((EditText) login.findViewById(R.id.LoginSettingPasswordText)).setText(password);
		// Registering and logging in both end in the same wait.
		if (register)
			login.startRegisterAccount(null);
		else
			login.endEdit(null);
		// The progress dialog shows until the answer comes.
		AppTest.settleUntil(() -> login.isFinishing() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return login;
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheRightOneLogsIn() {
		assertTrue(login("ann@example.com", "secret", true).isFinishing());
		// Signing out after registering sends the next logins through the password check.
		TwitcalServer.defaultServer().signOut();

		LoginActivity wrong = login("ann@example.com", "wrong", false);
		// A refused password leaves an alert titled with the invalid-credentials string, and the
		// login screen stays open.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Invalidtwitcalusernameorpassword),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(!wrong.isFinishing());

		LoginActivity right = login("ann@example.com", "secret", false);
		// The right password finishes the screen with RESULT_OK, and the server's account then
		// holds the username.
		assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
		assertEquals("ann@example.com", TwitcalServer.defaultServer().account().username());
	}

	@Test
	public void anEventOfASharedCalendarReachesEachRecipient() {
		login("ann@example.com", "secret", true);
		TwitcalCalendar calendar = _cm.currentCalendar();
		Intent intent = new Intent().putExtra("com.pelvonia.hyperion.calendar.uid", calendar.uid());
		EditCalendarActivity editor = Robolectric.buildActivity(EditCalendarActivity.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.EditCalendarRecipientsText)).setText("bob@example.com, carol@example.com");
		editor.endEdit(null);

		AppTest.addEvent(calendar, "Team lunch", _cm.today(), 12);
		// Waits on the last recipient only. Each inbox's first entry must hold the event's
		// iCalendar text with the sender in X-INFT-FROM.
		AppTest.settleUntil(() -> _server.inbox("carol@example.com").size() == 1);
		for (String recipient : new String[] { "bob@example.com", "carol@example.com" }) {
			String ics = _server.inboxEvents(recipient).get(0);
			assertTrue(ics, ics.contains("SUMMARY:Team lunch") && ics.contains("X-INFT-FROM:ann@example.com"));
		}
	}

	@Test
	public void aSharedEventIsDownloadedIntoTheCalendarChosenForItsSender() {
		login("bob@example.com", "secret", true);
		// The event is delivered straight into the inbox on the server, and it is fetched when the
		// main screen resumes.
		_server.deliver("ann@example.com", "bob@example.com", ICS);
		_main.pause().resume();
		AppTest.settleUntil(() -> shadowOf(_main.get()).peekNextStartedActivityForResult() != null);

		// The sender has no calendar yet: the user picks one, and the event goes into it.
		Intent pick = shadowOf(_main.get()).getNextStartedActivityForResult().intent;
		assertEquals(ListCalendarActivity.class.getName(), pick.getComponent().getClassName());
		TwitcalCalendar calendar = _cm.currentCalendar();
		shadowOf(_main.get()).receiveResult(pick, Activity.RESULT_OK,
				new Intent(pick).putExtra("com.pelvonia.hyperion.calendar.uid", calendar.uid()));
		AppTest.idle();
		// The imported event keeps its iCalendar UID.
		TwitcalEvent event = _cm.eventByUid("concert-1");
		assertEquals("Concert", event.summary());
		assertEquals(calendar, event.calendar());
		// Once the event is imported, the user's inbox on the server is emptied.
		AppTest.settleUntil(() -> _server.inbox("bob@example.com").isEmpty());
		assertTrue(_server.inbox("bob@example.com").isEmpty());
	}

	/** The user picks the calendar in the picker the main screen opened, if it opened one. */
	private Intent pick(TwitcalCalendar calendar) {
		// Takes the next activity started for a result, so each call consumes one picker. A null
		// return means the main screen asked for nothing.
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(_main.get()).getNextStartedActivityForResult();
		if (started == null)
			return null;
		assertEquals(ListCalendarActivity.class.getName(), started.intent.getComponent().getClassName());
		// The result copies the picker's intent and adds the chosen calendar's uid, so extras the
		// main screen set, such as the sender, come back with it.
		shadowOf(_main.get()).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent(started.intent).putExtra("com.pelvonia.hyperion.calendar.uid", calendar.uid()));
		AppTest.idle();
		return started.intent;
	}

	@Test
	public void eachNewSenderIsAskedForOnce() {
		login("ann@example.com", "secret", true);
		_server.deliver("erin@example.com", "ann@example.com", ICS);
		_server.deliver("frank@example.com", "ann@example.com", ICS.replace("concert-1", "bike-1"));
		_main.pause().resume();
		AppTest.settleUntil(() -> shadowOf(_main.get()).peekNextStartedActivityForResult() != null);
		TwitcalCalendar calendar = _cm.currentCalendar();
		pick(calendar);
		// The main screen resumes and downloads again while the second sender's picker is open.
		TwitcalServer.defaultServer().asynchronousDownloadEvents();
		AppTest.settle();
		pick(calendar);
		AppTest.settle();
		// After both senders are answered, no further picker is waiting, so the repeated download
		// asked nothing new.
		assertNull(shadowOf(_main.get()).getNextStartedActivityForResult());
		assertEquals(calendar, _cm.eventByUid("bike-1").calendar());
		assertEquals(calendar, _cm.eventByUid("concert-1").calendar());
	}

	private void open(String name, String ics) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// The file goes in the app's cache directory and is opened by a view intent with the
		// text/calendar type.
		Files.write(file.toPath(), ics.getBytes(StandardCharsets.UTF_8));
		// newIntent delivers the intent to the running main screen, which imports the file.
		_main.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/calendar"));
		AppTest.settle();
	}

	@Test
	public void aFileOpenedWhileSignedInGoesToTheCalendarChosenForTheAccount() throws Exception {
		login("ann@example.com", "secret", true);
		open("concert.ics", ICS);
		TwitcalCalendar calendar = _cm.currentCalendar();
		// A file opened while signed in is attributed to the account itself, so the picker intent
		// carries its username as the sender.
		assertEquals("ann@example.com", pick(calendar).getStringExtra("com.pelvonia.hyperion.event.from"));
		assertEquals(calendar, _cm.eventByUid("concert-1").calendar());
		// A later file goes there without asking.
		open("play.ics", ICS.replace("concert-1", "play-1"));
		// The account now has a chosen calendar, so no picker starts.
		assertNull(pick(calendar));
		assertEquals(calendar, _cm.eventByUid("play-1").calendar());
	}

	@Test
	public void anOpenedCalendarFileIsImportedOnce() throws Exception {
		open("concert.ics", ICS);
		assertEquals("Concert", _cm.eventByUid("concert-1").summary());
		// Exactly one event in the current calendar shows that the file was imported once.
		assertEquals(1, _cm.eventsByCalendar(_cm.currentCalendar()).size());
	}

	@Test
	public void aFileThatCannotBeReadStopsNoLaterImportAndAZonedTimeKeepsItsZone() throws Exception {
		// This file was never written, and its failed read must not stop the import that follows.
		_main.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(
				Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.ics")), "text/calendar"));
		AppTest.settle();
		open("play.ics", ICS.replace("concert-1", "play-1").replace("DTSTART:20261223T190000Z",
				"DTSTART;TZID=Asia/Tokyo:20261224T190000"));
		// 19:00 in Tokyo is 10:00 UTC.
		assertEquals(Instant.parse("2026-12-24T10:00:00Z").toEpochMilli(), _cm.eventByUid("play-1").dtstart());
	}

	@Test
	public void aChangeFromAnotherSourceKeepsTheEventsTweetTime() {
		login("ann@example.com", "secret", true);
		TwitcalEvent event = AppTest.addEvent(_cm.currentCalendar(), "Recital", _cm.today(), 18);
		// A fixed tweet time. An update marked as coming from Evernote, with an image, must leave
		// it unchanged.
		event.setLastTwittered(1234567890000L);
		_cm.updateEvent(event, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "DATASOURCE_EVERNOTE");
		assertEquals(1234567890000L, event.lastTwittered());
	}
}
