/*
 * Checks how DataDetector.parse joins dates and times into results and ranges. time() builds the
 * expected values in a fixed year, and only() asserts that a single date result came back.
 */
package com.pelvonia.hyperion.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataDetectorTest {
	private static long time(int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the minutes, seconds and milliseconds as well, so expected values match
		// parsed dates exactly.
		c.clear();
		c.set(2027, month, day, hour, 0);
		return c.getTimeInMillis();
	}

	private static DataDetector.DateResult only(List<DataDetector.Result> results) {
		assertEquals(1, results.size());
		return (DataDetector.DateResult) results.get(0);
	}

	@Test
	public void rangesJoinOnlyAcrossADelimiterAndATimeJoinsTheDateBeforeIt() {
		// The detector is initialized from the app's resources before any parse call.
		DataDetector.initialize(RuntimeEnvironment.getApplication().getResources());
		// A range of more than 25 days keeps its length.
		DataDetector.DateResult trip = only(DataDetector.parse("Trip 2027-01-05 - 2027-02-20", 3));
		assertEquals(time(Calendar.JANUARY, 5, 0), trip.date);
		// The duration is the gap from start to end, 46 days here, well above 25.
		assertEquals(time(Calendar.FEBRUARY, 20, 0) - trip.date, trip.duration);

		// A delimiter before other words joins nothing that comes later.
		List<DataDetector.Result> dates = DataDetector.parse("2027-01-05 - see you 2027-03-01 2027-03-02", 3);
		// Three separate dates, none with a duration: the dash before "see you" pairs nothing.
		assertEquals(3, dates.size());
		for (DataDetector.Result date : dates)
			assertEquals(0, ((DataDetector.DateResult) date).duration);

		List<DataDetector.Result> meeting = DataDetector.parse("2027-01-05 - see you 2027-03-01 10:00", 3);
		// The time joins the date just before it, giving one DATETIME result at index 1, after the
		// first date.
		DataDetector.DateResult start = (DataDetector.DateResult) meeting.get(1);
		assertEquals(DataDetector.DATETIME, start.type);
		assertEquals(time(Calendar.MARCH, 1, 10), start.date);
		assertEquals(0, start.duration);
	}
}
