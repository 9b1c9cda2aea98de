/*
 * Drives TwitcalMain through its view buttons, raw taps, its calendars panel and the back key, and
 * reads which child of the main flipper is shown. As the clicks show, child 0 is the start view, 1
 * the week view and 2 the day view. Each test starts the app on a 360 by 640 dp, mdpi screen, so
 * tap coordinates are pixels on that screen.
 */
package com.pelvonia.hyperion.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.pelvonia.hyperion.AppTest;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private TwitcalMain _main;

	/**
	 * Index of the flipper's shown child: 0 at start, 1 after the week button, 2 for the day view.
	 */
	private int shownView() {
		return ((ViewFlipper) _main.findViewById(R.id.MainFlipper)).getDisplayedChild();
	}

	private void click(int id) {
		_main.findViewById(id).performClick();
		AppTest.idle();
	}

	@Test
	public void switchesViewsAndADoubleTapShowsThatDay() {
		_main = AppTest.startMain().get();
		assertEquals(0, shownView());
		click(R.id.MainWeekButton);
		assertEquals(1, shownView());
		click(R.id.MainMonthButton);

		// The third cell of the first row: the month's first Sunday-started week, plus two days.
		java.util.Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(CalendarManager.defaultCalendarManager().selectedDate());
		calendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
		// Moves back from the 1st to the Sunday that starts its week, then adds two days. For
		// example, if the 1st is a Wednesday (DAY_OF_WEEK 4), it adds 2 - 3 = -1 and lands on the
		// Tuesday before it.
		calendar.add(java.util.Calendar.DATE, 2 - (calendar.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY));
		long expected = calendar.getTimeInMillis();
		// On a screen 360 pixels wide each of seven columns is about 51.4 pixels, so x = 130 falls
		// in the third column; the double tap opens the day view.
		AppTest.tap(_main, 130, 110, true);
		assertEquals(2, shownView());
		assertEquals(expected, CalendarManager.defaultCalendarManager().selectedDate());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anEventTooTallForItsPlaceShowsThePlaceAfterItsTitle() {
		_main = AppTest.startMain().get();
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		TwitcalEvent review = AppTest.addEvent(cm.calendarAtIndex(0),
				"Quarterly planning review with the whole product team and guests", cm.selectedDate(), 10);
		review.setLocation("Main conference room in building four");
		click(R.id.MainDayButton);
		final List<String> texts = new ArrayList<String>();
		View root = _main.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				super.drawText(text, x, y, paint);
			}
		});
		// The title's end followed by " at " and the place shows that the place is drawn after the
		// title.
		assertTrue(texts.toString(), texts.toString().contains("guests at Main conference"));
	}

	@Test
	public void turningAllOffInTheTogglesHidesTheOtherCalendarsEvents() {
		_main = AppTest.startMain().get();
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		TwitcalCalendar work = cm.calendarWithTitle("Work");
		TwitcalEvent meeting = AppTest.addEvent(work, "Meeting", cm.selectedDate(), 10);
		// A newly created calendar's events count as selected at first.
		assertTrue(cm.isSelectedEvent(meeting));

		click(R.id.MainCalendarsButton);
		ViewGroup rows = (ViewGroup) _main.findViewById(R.id.CalendarRowButton).getParent().getParent();
		// "All" is the first row; turning it off keeps only the first calendar.
		rows.findViewById(R.id.CalendarRowButton).performClick();
		// The second click closes the panel.
		click(R.id.MainCalendarsButton);

		assertEquals(1, cm.selectedCalendars().size());
		assertEquals("Private", cm.selectedCalendars().get(0).title());
		assertFalse(cm.isSelectedEvent(meeting));
	}

	private void back() {
		_main.onBackPressed();
		AppTest.idle();
	}

	/**
	 * With the default setting, back steps through the views in the order they were opened: from
	 * day to week, from week to the start view, then finishing the activity.
	 */
	@Test
	public void theBackKeyFollowsItsSetting() {
		_main = AppTest.startMain().get();
		click(R.id.MainWeekButton);
		click(R.id.MainDayButton);
		back();
		assertEquals(1, shownView());
		back();
		assertEquals(0, shownView());
		back();
		assertTrue(_main.isFinishing());

		// The setting is static and is set before the next start. With 1, back goes straight to
		// the start view.
		TwitcalMain.setBackKeyBehavior(1);
		_main = AppTest.startMain().get();
		click(R.id.MainWeekButton);
		click(R.id.MainDayButton);
		back();
		assertEquals(0, shownView());
		back();
		assertTrue(_main.isFinishing());

		// With 2, back from any view but the start view finishes at once, as long as no panel is
		// open.
		TwitcalMain.setBackKeyBehavior(2);
		_main = AppTest.startMain().get();
		click(R.id.MainCalendarsButton);
		back();
		// The open panel closes first.
		assertFalse(_main.isFinishing());
		assertEquals(View.VISIBLE, _main.findViewById(R.id.MainMonthView).getVisibility());
		click(R.id.MainWeekButton);
		back();
		assertTrue(_main.isFinishing());
	}
}
