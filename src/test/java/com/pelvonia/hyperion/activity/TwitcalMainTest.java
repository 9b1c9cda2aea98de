package com.pelvonia.hyperion.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelvonia.hyperion.calendar.CalendarManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TwitcalMainTest {
	@Test
	public void startUpCreatesTheCalendarManagerWithItsFirstCalendar() {
		Robolectric.buildActivity(TwitcalMain.class).setup();
		ShadowLooper.idleMainLooper();

		CalendarManager cm = CalendarManager.defaultCalendarManager();
		assertNotNull(cm);
		assertEquals(1, cm.calendarCount());
		assertEquals("Private", cm.calendarAtIndex(0).title());
		assertEquals("1.0", TwitcalMain.getVersion());
	}
}
