/*
 * Checks the home-screen widget and the event content provider it reads. ShadowWidgetHost passes
 * updates on to the created widget and runs the started update services, so the widget's views can
 * be read after each change. The provider is queried once with every column and once with a
 * projection, to check the values and the column order.
 */
package com.pelvonia.hyperion.appwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.pelvonia.hyperion.AppTest;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.ShadowWidgetHost;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.contentprovider.EventProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class SnapCalWidgetTest {
	private Context _app;
	private CalendarManager _cm;

	/**
	 * Each test starts the app first, so the manager and its first calendar exist.
	 */
	@Before
	public void start() {
		AppTest.startMain();
		_app = RuntimeEnvironment.getApplication();
		_cm = CalendarManager.defaultCalendarManager();
	}

	@Test
	public void theWidgetShowsTodayAndTheEventAddedInTheApp() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(_app));
		int id = widgets.createWidget(SnapCalWidget.class, R.layout.appwidget);
		// Creating the widget starts the update service, and running it fills the widget's views.
		ShadowWidgetHost.runStartedServices();
		// FLAG_NO_CREATE returns only a pending intent that the widget has already made, and its
		// date extra must be today.
		PendingIntent today = PendingIntent.getActivity(_app, 0, new Intent(_app, TwitcalMain.class)
				.setAction("com.pelvonia.hyperion.VIEW.TODAY"), PendingIntent.FLAG_NO_CREATE);
		assertEquals(_cm.today(), shadowOf(today).getSavedIntent().getLongExtra("com.pelvonia.hyperion.date", 0));
		// With no events, the first event row is hidden.
		assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.AppWidgetEvent1).getVisibility());

		AppTest.addEvent(_cm.currentCalendar(), "Dentist", CalendarProfile.tomorrow(), 9);
		// Adding the event starts another update, which has to run before the row shows it.
		ShadowWidgetHost.runStartedServices();
		View widget = widgets.getViewFor(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.AppWidgetEvent1).getVisibility());
		assertEquals("Dentist", ((TextView) widget.findViewById(R.id.AppWidgetEvent1Desc)).getText().toString());
	}

	@Test
	public void theProviderGivesTheUpcomingEventsInTheColumnsAskedFor() {
		AppTest.addEvent(_cm.currentCalendar(), "Dentist", CalendarProfile.tomorrow(), 9);
		// A null projection gives all columns.
		try (Cursor cursor = _app.getContentResolver().query(EventProvider.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("Dentist", cursor.getString(cursor.getColumnIndex("title")));
			// For an event tomorrow from 9:00 to 10:00, the time reads the word for tomorrow, then
			// the start and end times joined by " - ".
			assertEquals(_app.getString(R.string.Tomorrow) + " " + CalendarProfile.startTimeStringFromDate(
					CalendarProfile.tomorrow() + 9 * 3600000L) + " - " + CalendarProfile.endTimeStringFromDate(
					CalendarProfile.tomorrow() + 10 * 3600000L), cursor.getString(cursor.getColumnIndex("time")));
			assertEquals(_cm.currentCalendar().color(), cursor.getInt(cursor.getColumnIndex("color")));
		}
		// The requested columns come back in the order asked for, so column 0 is the title.
		try (Cursor cursor = _app.getContentResolver().query(EventProvider.CONTENT_URI, new String[] { "title", "time" },
				null, null, null)) {
			assertArrayEquals(new String[] { "title", "time" }, cursor.getColumnNames());
			cursor.moveToFirst();
			assertEquals("Dentist", cursor.getString(0));
		}
	}
}
