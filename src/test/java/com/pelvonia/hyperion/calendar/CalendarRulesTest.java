/*
 * Checks recurrence rules and calendar selection under Robolectric, with the main screen started
 * before each test so the default CalendarManager is in place. The date helper builds midnight
 * timestamps that the rule tests compare with nextDate results. The selection test puts events on
 * the first calendar and then selects only a newly created calendar.
 */
package com.pelvonia.hyperion.calendar;

import static org.junit.Assert.assertEquals;

import com.pelvonia.hyperion.AppTest;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {
	private CalendarManager _cm;

	@Before
	public void start() {
		AppTest.startMain();
		_cm = CalendarManager.defaultCalendarManager();
	}

	private static long date(int year, int month, int day) {
		Calendar c = CalendarProfile.calendar();
		// clear() drops every time field, so the result is midnight of the given day in the
		// profile's calendar rather than carrying the current hour. Months are zero-based, as
		// Calendar expects.
		c.clear();
		c.set(year, month, day);
		return c.getTimeInMillis();
	}

	@Test
	public void monthlyAndYearlyRulesComeBackToADayThatSomeMonthsLack() {
		RecurrenceRule monthly = new RecurrenceRule(RecurrenceRule.FREQ_MONTHLY);
		// From the 31st of January, the next monthly date is the 31st of March. February has no
		// 31st, so the rule skips that month instead of clamping to its last day.
		assertEquals(date(2027, Calendar.MARCH, 31), monthly.nextDate(date(2027, Calendar.JANUARY, 31)));
		RecurrenceRule yearly = new RecurrenceRule(RecurrenceRule.FREQ_YEARLY);
		// A yearly rule from a leap day lands on the next leap day four years on, passing over the
		// years that have no 29th of February.
		assertEquals(date(2032, Calendar.FEBRUARY, 29), yearly.nextDate(date(2028, Calendar.FEBRUARY, 29)));
	}

	@Test
	public void aRulesCopyAndItsStoredFormKeepItsOwnValues() {
		RecurrenceRule rule = new RecurrenceRule(RecurrenceRule.FREQ_YEARLY);
		rule.setCount(1);
		rule.setByMonths(Arrays.asList(1, 6));
		// Replacing the month list on the clone must leave the original's list as it was.
		RecurrenceRule copy = (RecurrenceRule) rule.clone();
		copy.setByMonths(Arrays.asList(3));
		assertEquals(Arrays.asList(1, 6), rule.byMonths());

		// A fresh rule filled from the serialized text must carry the count over.
		RecurrenceRule stored = new RecurrenceRule();
		stored.deserialize(rule.serialize());
		assertEquals(1, stored.count());
	}

	@Test
	public void aDayCountsOnlyTheSelectedCalendarsEvents() {
		TwitcalCalendar mine = _cm.calendarAtIndex(0);
		java.util.Map<String, Object> dict = _cm.newCalendarDict(null);
		dict.put("title", "Work");
		TwitcalCalendar work = _cm.updateCalendar(null, dict);
		AppTest.addEvent(mine, "Run", _cm.today(), 7);
		AppTest.addEvent(mine, "Swim", _cm.today(), 18);
		// Only the new calendar is selected, so the two events on the first calendar today count
		// as zero.
		_cm.setSelectedCalendar(Collections.singletonList(work));
		assertEquals(0, _cm.selectedEventCount(_cm.dateInfoOnDate(_cm.today())));

		// A synced calendar marks itself with G, then E for Evernote.
		work.setSyncInfo(0x101);
		assertEquals("GE", work.colorInitials());
	}
}
