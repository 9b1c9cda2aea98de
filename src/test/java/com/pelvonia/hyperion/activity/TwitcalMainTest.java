/*
 * Checks that starting the main activity leaves a default calendar manager holding only the
 * calendar named "Private", and that the reported version is "1.0".
 */
package com.pelvonia.hyperion.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelvonia.hyperion.AppTest;
import com.pelvonia.hyperion.calendar.CalendarManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitcalMainTest {
	@Test
	public void startUpCreatesTheCalendarManagerWithItsFirstCalendar() {
		AppTest.startMain();

		CalendarManager cm = CalendarManager.defaultCalendarManager();
		assertNotNull(cm);
		assertEquals(1, cm.calendarCount());
		assertEquals("Private", cm.calendarAtIndex(0).title());
		assertEquals("1.0", TwitcalMain.getVersion());
	}
}
