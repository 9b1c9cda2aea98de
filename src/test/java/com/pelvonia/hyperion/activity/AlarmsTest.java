/*
 * Checks event alarms end to end: an event saved with an alarm offset in seconds arms an
 * AlarmManager alarm, and firing that alarm's pending intent builds AlarmActivity, which posts a
 * notification. A far alarm is armed only after the manager's today moves forward and
 * refreshEventAlarms runs. A weekly event re-arms for its next occurrence after firing. Each test
 * starts the app first so that defaultCalendarManager returns a fresh manager.
 */
package com.pelvonia.hyperion.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelvonia.hyperion.AppTest;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.RecurrenceRule;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
	private CalendarManager _cm;

	/**
	 * Builds a one-hour event at start whose single alarm comes alarmSeconds before it; for
	 * example 600 gives a trigger 600000 ms before start.
	 */
	private TwitcalEvent eventWithAlarm(long start, RecurrenceRule rule, int alarmSeconds) {
		Map<String, Object> dict = _cm.eventDictWithEvent(null, CalendarProfile.date(start), 10);
		dict.put("summary", "Standup");
		dict.put("dtstart", start);
		dict.put("dtend", start + CalendarProfile.HOUR_IN_MILLIS);
		dict.put("alarms", Arrays.asList(alarmSeconds));
		if (rule != null)
			dict.put("recurrence_rule", rule);
		return _cm.updateEvent(null, dict, 0);
	}

	/**
	 * The shadow of the application's AlarmManager, which records each alarm that is set.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Checks that the alarm opens AlarmActivity, runs that activity, and returns the newest
	 * notification, which is last in the shadow's list.
	 */
	private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(AlarmActivity.class, intent).setup();
		AppTest.idle();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().get(shadowOf(manager).getAllNotifications().size() - 1);
	}

	@Test
	public void anAlarmIsArmedAtItsTimeAndOnceAFarOneComesWithinTwoWeeks() throws Exception {
		AppTest.startMain();
		_cm = CalendarManager.defaultCalendarManager();
		// Tomorrow at 10:00, so the alarm ten minutes earlier is still in the future.
		long start = CalendarProfile.nextDate(_cm.today()) + 10 * CalendarProfile.HOUR_IN_MILLIS;
		eventWithAlarm(start, null, 600);
		// getNextScheduledAlarm also removes the alarm it returns, so the peek below sees only
		// alarms armed later.
		assertEquals(start - 600000, alarms().getNextScheduledAlarm().triggerAtTime);

		// Twenty days ahead is outside the window ...
		long later = start + 19 * CalendarProfile.DAY_IN_MILLIS;
		eventWithAlarm(later, null, 600);
		assertNull(alarms().peekNextScheduledAlarm());
		// ... until the days pass: a week later the midnight refresh arms it.
		java.lang.reflect.Field today = CalendarManager.class.getDeclaredField("_today");
		today.setAccessible(true);
		// Moves the manager's today forward a week, so the later event is about thirteen days away
		// instead of twenty.
		today.set(_cm, _cm.today() + 7 * CalendarProfile.DAY_IN_MILLIS);
		_cm.refreshEventAlarms(false);
		assertEquals(later - 600000, alarms().getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void theFiredAlarmPostsANotificationThatOpensTheEvent() {
		AppTest.startMain();
		_cm = CalendarManager.defaultCalendarManager();
		long start = CalendarProfile.nextDate(_cm.today()) + 10 * CalendarProfile.HOUR_IN_MILLIS;
		TwitcalEvent event = eventWithAlarm(start, null, 600);

		// The content text ends with the offset, here "10 minutes before" for 600 seconds.
		Notification notification = fire(alarms().getNextScheduledAlarm());
		assertEquals("Standup", shadowOf(notification).getContentTitle());
		assertTrue(shadowOf(notification).getContentText().toString().endsWith("10 minutes before"));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ViewEventActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(event.uid(), open.getStringExtra("com.pelvonia.hyperion.event.uid"));
		assertEquals(CalendarProfile.date(start), open.getLongExtra("com.pelvonia.hyperion.startDate", 0));
	}

	@Test
	public void aWeeklyEventsAlarmArmsTheNextOccurrenceWithItsDate() throws Exception {
		AppTest.startMain();
		_cm = CalendarManager.defaultCalendarManager();
		// Two days before, so the text names the occurrence's date; the first alarm is two seconds
		// away.
		int before = 2 * 24 * 3600;
		// The start is two days and two seconds from now, so the first trigger, 172800 seconds
		// earlier, lands two seconds from now.
		long start = System.currentTimeMillis() + before * 1000L + 2000;
		eventWithAlarm(start, new RecurrenceRule(RecurrenceRule.FREQ_WEEKLY), before);
		ShadowAlarmManager.ScheduledAlarm first = alarms().getNextScheduledAlarm();
		// Waits past that trigger in real time, so when it fires, the next occurrence is the one a
		// week later.
		Thread.sleep(2500);

		fire(first);
		ShadowAlarmManager.ScheduledAlarm next = alarms().getNextScheduledAlarm();
		long nextStart = start + 7 * CalendarProfile.DAY_IN_MILLIS;
		// The next alarm keeps the same two-day offset from the next start.
		assertEquals(nextStart - before * 1000L, next.triggerAtTime);
		Notification notification = fire(next);
		assertTrue(shadowOf(notification).getContentText().toString()
				.startsWith(CalendarProfile.shortDateTimeStringFromDate(nextStart)));
		assertNotNull(notification.contentIntent);
	}
}
