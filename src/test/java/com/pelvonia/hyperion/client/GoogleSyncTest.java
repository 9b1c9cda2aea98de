/*
 * Exercises Google Calendar sync against a local GoogleCalendarServer, whose root URL reaches the
 * app through the google.calendar.rootUrl property. A Google account is added to the shadow
 * AccountManager before the main screen starts. syncWork signs in through the account and settings
 * screens, imports the server's Work calendar, and waits for the main screen's progress dialog to
 * close. Each test then checks events arriving from the server, changes sent to it, or a retry
 * after the server was down.
 */
package com.pelvonia.hyperion.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvonia.hyperion.AppTest;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.GoogleAccountActivity;
import com.pelvonia.hyperion.activity.GoogleSettingActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.GoogleCalendarServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleSyncTest {
	private GoogleCalendarServer _server;
	/**
	 * Holds the id addCalendar returned; events are put into that calendar through it.
	 */
	private String _work;
	private CalendarManager _cm;
	private ActivityController<TwitcalMain> _main;

	@Before
	public void startServer() throws Exception {
		_server = new GoogleCalendarServer().start(0);
		System.setProperty("google.calendar.rootUrl", _server.rootUrl());
		_work = _server.addCalendar("Work");
		// The account is added before sign-in, so the name the picker answers with below matches
		// an account on the device.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@example.com", "com.google"));
		_main = AppTest.startMain();
		AppTest.settle();
		_cm = CalendarManager.defaultCalendarManager();
	}

	@After
	public void stopServer() {
		_server.stop();
	}

	/**
	 * Gson's JsonParser reads leniently, which is what lets the tests write their JSON with single
	 * quotes.
	 */
	private static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	/** Signs in through the account screen and picks the server's Work calendar. */
	private GoogleSettingActivity signIn() {
		GoogleAccountActivity account = Robolectric.buildActivity(GoogleAccountActivity.class).setup().get();
		// doLogin starts the account picker for a result. Answering it with the added account's
		// name completes sign-in, after which the account screen finishes and starts the settings
		// screen.
		account.doLogin(null);
		Intent picker = shadowOf(account).getNextStartedActivityForResult().intent;
		shadowOf(account).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
		AppTest.settleUntil(account::isFinishing);
		GoogleSettingActivity settings = Robolectric.buildActivity(GoogleSettingActivity.class,
				shadowOf(account).getNextStartedActivity()).setup().get();
		return settings;
	}

	private TwitcalCalendar syncWork() {
		GoogleSettingActivity settings = signIn();
		ViewGroup header = (ViewGroup) settings.findViewById(R.id.GoogleSettingGoogleToSnapcalLayout);
		ViewGroup parent = (ViewGroup) header.getParent();
		// The imports list follows its header; its first row is Work.
		AppTest.settleUntil(() -> parent.getChildAt(parent.indexOfChild(header) + 1) instanceof ViewGroup
				&& parent.getChildAt(parent.indexOfChild(header) + 1).findViewById(R.id.CalendarRowButton) != null);
		((ViewGroup) parent.getChildAt(parent.indexOfChild(header) + 1)).findViewById(R.id.CalendarRowButton).performClick();
		// Ending the edit starts the sync, and the main screen covers it with a progress dialog
		// that is checked right after.
		settings.endEdit(null);
		// The main screen shows the sync's progress until the sync ends.
		android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof android.app.ProgressDialog && progress.isShowing());
		// The wait needs both the imported calendar, under the server's title, and the progress
		// dialog gone.
		AppTest.settleUntil(() -> _cm.calendarByTitle("Work") != null && !progress.isShowing());
		assertFalse(progress.isShowing());
		return _cm.calendarByTitle("Work");
	}

	/**
	 * Finds an event by summary in the server's copy of Work, and returns null when none matches.
	 */
	private JsonObject serverEvent(String summary) {
		for (JsonObject event : _server.events("Work"))
			if (event.get("summary").getAsString().equals(summary))
				return event;
		return null;
	}

	@Test
	public void inboundSyncBringsTheServersEventsWithAnExcludedDate() {
		long start = CalendarProfile.nextDate(System.currentTimeMillis()) + 9 * 3600000L;
		String startText = new com.google.api.client.util.DateTime(start).toStringRfc3339();
		String endText = new com.google.api.client.util.DateTime(start + 3600000L).toStringRfc3339();
		// EXDATE is written in UTC basic form, one week after the first start, so the second
		// weekly occurrence is dropped.
		String exdate = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'") {
			{
				setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			}
		}.format(new java.util.Date(start + 7 * CalendarProfile.DAY_IN_MILLIS));
		_server.putEvent(_work, json("{'summary':'Swimming','start':{'dateTime':'" + startText + "'},'end':{'dateTime':'"
				+ endText + "'},'recurrence':['RRULE:FREQ=WEEKLY','EXDATE:" + exdate + "']}"));

		TwitcalCalendar work = syncWork();
		AppTest.settleUntil(() -> _cm.eventsByCalendar(work).size() > 0);
		List<TwitcalEvent> events = _cm.eventsByCalendar(work);
		assertEquals(1, events.size());
		TwitcalEvent swimming = events.get(0);
		assertEquals("Swimming", swimming.summary());
		List<Long> dates = swimming.startDateArray();
		// startDateArray's first entry is the first occurrence's date. The next entry is two weeks
		// on, because week two is excluded.
		assertEquals(CalendarProfile.date(start), (long) dates.get(0));
		// The second week is excluded.
		assertEquals(CalendarProfile.date(start + 14 * CalendarProfile.DAY_IN_MILLIS), (long) dates.get(1));
	}

	@Test
	public void outboundSyncSendsAddedEditedAndDeletedEvents() {
		TwitcalCalendar work = syncWork();
		// Adding an event to the synced calendar is enough to send it; the test only waits for the
		// server to see it.
		TwitcalEvent lunch = AppTest.addEvent(work, "Lunch", _cm.today(), 12);
		AppTest.settleUntil(() -> serverEvent("Lunch") != null);
		assertEquals("confirmed", serverEvent("Lunch").get("status").getAsString());

		java.util.Map<String, Object> dict = _cm.eventDictWithEvent(lunch, 0, 0);
		dict.put("summary", "Lunch with Ann");
		_cm.updateEvent(lunch, dict, 0);
		AppTest.settleUntil(() -> serverEvent("Lunch with Ann") != null);
		assertTrue(serverEvent("Lunch with Ann") != null);

		// A removal reaches the server as a status change to cancelled. The server keeps the
		// event, so serverEvent still finds it by summary.
		_cm.removeEvent(lunch, lunch.startDate(), 0);
		AppTest.settleUntil(() -> serverEvent("Lunch with Ann").get("status").getAsString().equals("cancelled"));
		assertEquals("cancelled", serverEvent("Lunch with Ann").get("status").getAsString());
	}

	@Test
	public void aSyncWhileTheServerIsDownIsReportedAndTriedAgain() throws Exception {
		TwitcalCalendar work = syncWork();
		// Reads the port from the root URL's trailing :port/ so the server can be restarted on the
		// same address. A URL ending in :51234/ yields 51234.
		int port = Integer.parseInt(_server.rootUrl().replaceAll(".*:(\\d+)/$", "$1"));
		_server.stop();

		AppTest.addEvent(work, "Offline lunch", _cm.today(), 12);
		AppTest.settle();
		GoogleSettingActivity settings = Robolectric.buildActivity(GoogleSettingActivity.class).setup().get();
		// With the server stopped, the download fails, and the app shows an alert with the
		// unavailable message.
		settings.pressDownloadButton(null);
		String unavailable = RuntimeEnvironment.getApplication().getString(R.string.GoogleServiceUnavailable);
		AppTest.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& unavailable.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(unavailable, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Back on the same port, the server still lacks the event that was added while it was
		// down.
		_server.start(port);
		assertFalse(serverEvent("Offline lunch") != null);
		// Coming back to the main screen tries the failed requests again.
		_main.pause().resume();
		AppTest.settleUntil(() -> serverEvent("Offline lunch") != null);
		assertEquals("confirmed", serverEvent("Offline lunch").get("status").getAsString());
	}
}
