/*
 * Serves upcoming calendar events as a read-only list through a content provider, one cursor row
 * per event. Events are grouped under at most seven dates that fall within one month from today.
 * query asks CalendarManager for the groups and orders each date's events with timed ones first
 * and all-day ones last. It then fills only the requested columns, including a time text built
 * with Today and Tomorrow labels. onCreate has to run before getType or query, because it
 * registers the URI matcher and initializes the CalendarProfile and TwitcalEvent helpers they use.
 */
package com.pelvonia.hyperion.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.DateInfo;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class EventProvider extends ContentProvider
{
   // content provider URIs
   public static final String AUTHORITY = "com.pelvonia.hyperion.provider";
   /**
    * Its path matches the one registered in onCreate, so queries on this URI resolve to
    * CODE_EVENTS.
    */
   public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
   
   // columns being returned in the cursor
   public static final String COLUMN_DATE = "date";
   public static final String COLUMN_START_DATE = "start_date";
   public static final String COLUMN_UID = "uid";
   public static final String COLUMN_TITLE = "title";
   public static final String COLUMN_TIME = "time";
   public static final String COLUMN_LOCATION = "location";
   public static final String COLUMN_COLOR = "color";
   
   // code matching the event list URI
   private static final int CODE_EVENTS = 1;
   
   // maximum number of different dates
   private static final int MAX_DATES = 7;
   
   /**
    * Built in onCreate; getType and query both depend on it.
    */
   private UriMatcher _uriMatcher;

	@Override
	public String getType (Uri uri)
	{
      // Only the events path is known; any other URI throws here, whereas query returns null for
      // it.
      if (_uriMatcher.match(uri) == CODE_EVENTS)
      {
         return "vnd.android.cursor.dir/com.pelvonia.hyperion.event";
      }
      else
      {
         throw new IllegalArgumentException("unknown uri: " + uri);
      }
	}
	
	@Override
	public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String[] columns;
		
		if (_uriMatcher.match(uri) != CODE_EVENTS)
			return null;
		
		// get current time
		long currentTime = System.currentTimeMillis();
		
		// determine start and end date
		long startDate = CalendarProfile.today();
		
		// advance calendar one month
		Calendar calendar = CalendarProfile.calendar();
		// The end date is exactly one calendar month after today. It bounds the event lookup, and
		// dateString also uses it to pick a format.
		calendar.setTimeInMillis(startDate);
		calendar.add(Calendar.MONTH, 1);
		long endDate = calendar.getTimeInMillis();
		
		// get array of upcoming events grouped by date
		List<DateInfo> recurrentEventInfoArray = CalendarManager.dateInfoArrayForUpcomingEvents(getContext(), MAX_DATES, endDate, projection);
		
		// determine final projection
		if (projection == null)
			columns = new String[] { COLUMN_DATE, COLUMN_UID, COLUMN_START_DATE, COLUMN_TITLE, COLUMN_TIME, COLUMN_LOCATION, COLUMN_COLOR };
		else
			columns = projection;
		
		// get 'Today', 'Tomorrow' local strings
		Resources resources = getContext().getResources();
		// The labels come from app resources, so they follow the device language.
		String todayString = resources.getString(R.string.Today);
		long tomorrow = CalendarProfile.tomorrow();
		String tomorrowString = resources.getString(R.string.Tomorrow);
		
		MatrixCursor cursor = new MatrixCursor(columns);
		// One row array is reused for every event; Arrays.fill below resets it so columns not set
		// for a row stay null.
		Object[] eventProjection = new Object[columns.length];
		StringBuilder stringBuilder = new StringBuilder();
		
		// getColumnIndex gives -1 for a column absent from the projection, and each write below
		// checks this. A caller can therefore request any subset, and unknown column names simply
		// stay null.
		int dateIndex = cursor.getColumnIndex(COLUMN_DATE);
		int uidIndex = cursor.getColumnIndex(COLUMN_UID);
		int startDateIndex = cursor.getColumnIndex(COLUMN_START_DATE);
		int titleIndex = cursor.getColumnIndex(COLUMN_TITLE);
		int timeIndex = cursor.getColumnIndex(COLUMN_TIME);
		int locationIndex = cursor.getColumnIndex(COLUMN_LOCATION);
		int colorIndex = cursor.getColumnIndex(COLUMN_COLOR);

		// create dynamic object array to store all events and startdates on a particular day
		List<TwitcalEvent> eventArray = new ArrayList<TwitcalEvent>();
		// Kept parallel to eventArray: index j in both gives an event and the start of the
		// occurrence listed on this date.
		List<Long> startDateArray = new ArrayList<Long>();
		
		// populate cursor
		for (int i = 0; i < recurrentEventInfoArray.size() && i < MAX_DATES; i++)
		{
			DateInfo dateInfo = recurrentEventInfoArray.get(i);
			long date = dateInfo.date();
			
			// construct array of events, first with non all-day events, then all-day events
			eventArray.clear();
			// Both lists are reused per date, so they are cleared before each date's events are
			// collected.
			startDateArray.clear();
			for (int j = 0; j < dateInfo.eventCount(); j++)
			{
				TwitcalEvent event = dateInfo.eventAtIndex(j);
				long eventStartDate = dateInfo.startDateAtIndex(j);
				
				// Timed occurrences that have already ended before now are dropped. All-day events
				// are never filtered by time and are added in the next pass.
				if (!event.allday() && currentTime <= event.endTimeForStartDate(eventStartDate))
				{
					eventArray.add(event);
					startDateArray.add(eventStartDate);
				}
			}
			
			// The second pass appends all-day events after the timed ones, so they come last
			// within each date.
			for (int j = 0; j < dateInfo.eventCount(); j++)
			{
				TwitcalEvent event = dateInfo.eventAtIndex(j);
				long eventStartDate = dateInfo.startDateAtIndex(j);
				
				if (event.allday())
				{
					eventArray.add(event);
					startDateArray.add(eventStartDate);
				}
			}
			
			// Each kept event becomes one row. A date whose events were all dropped adds no rows.
			for (int j = 0; j < eventArray.size(); j++)
			{
				TwitcalEvent event = eventArray.get(j);
				long eventStartDate = startDateArray.get(j);
				
				Arrays.fill(eventProjection, null);
				
				// This is the grouping date, which differs from start_date when an occurrence
				// began on an earlier day.
				if (dateIndex != -1)
					eventProjection[dateIndex] = date;
				if (uidIndex != -1)
					eventProjection[uidIndex] = event.uid();
				if (startDateIndex != -1)
					eventProjection[startDateIndex] = eventStartDate;
				if (titleIndex != -1)
					eventProjection[titleIndex] = event.summary();
				
				if (timeIndex != -1)
				{
					// construct time string
					stringBuilder.setLength(0);
					
					// get start time and end time
					long startTime, endTime;
					
					// A recurrent event takes the times of the occurrence at eventStartDate; any
					// other event uses its own dtstart and dtend.
					if (event.isRecurrent())
					{
						long[] startAndEndTime = event.getTimeForStart(eventStartDate);
						startTime = startAndEndTime[0];
						endTime = startAndEndTime[1];
					}
					else
					{
						startTime = event.dtstart();
						endTime = event.dtend();
					}
					
					long eventEndDate = event.endDateForStartDate(eventStartDate);
					boolean allday = event.allday();
					// True when the event spans at most one day; only then is the end date left
					// out of the text.
					boolean onlyDate = event.eventDayCount() <= 1;
					
					// The occurrence began before the date it is listed under, so only its end is
					// shown. For example, an event from Monday 10:00 to Wednesday 12:00 listed
					// under Tuesday gives " - " plus Wednesday's label plus its end time.
					if (eventStartDate < date)
					{
						stringBuilder.append(" - ");
						stringBuilder.append(dateString(eventEndDate, startDate, todayString, tomorrow, tomorrowString, endDate));
						
						if (!allday)
						{
							stringBuilder.append(' ');
							stringBuilder.append(CalendarProfile.endTimeStringFromDate(endTime));
						}

					}
					else
					{	
						// The occurrence starts on this date. A timed one-day event today gives
						// "Today", then the start time, " - " and the end time. A one-day all-day
						// event gives just "Today".
						stringBuilder.append(dateString(eventStartDate, startDate, todayString, tomorrow, tomorrowString, endDate));
						
						if (!allday)
						{
							stringBuilder.append(' ');
							stringBuilder.append(CalendarProfile.startTimeStringFromDate(startTime));
						}
						
						// The separator is left out only for an all-day event of a single day,
						// which has nothing to show after the date.
						if (allday == false || onlyDate == false)
							stringBuilder.append(" - ");
						
						if (!onlyDate)
						{
							stringBuilder.append(dateString(eventEndDate, startDate, todayString, tomorrow, tomorrowString, endDate));
							stringBuilder.append(' ');
						}
						
						if (!allday)
							stringBuilder.append(CalendarProfile.endTimeStringFromDate(endTime));
					}
						
					eventProjection[timeIndex] = stringBuilder.toString();
				}
				
				if (locationIndex != -1)
				   eventProjection[locationIndex] = event.location();
				
				if (colorIndex != -1)
				   eventProjection[colorIndex] = event.calendar().color();
				
				cursor.addRow(eventProjection);
			}
		}
		
		// An empty cursor is returned when no upcoming events remain.
		return cursor;
	}
	
	/**
	 * Today and Tomorrow are matched by exact equality, so only values identical to
	 * CalendarProfile's day values get these labels. Dates before endDate use the short week
	 * format, and later ones the medium day format.
	 */
	private String dateString (long date, long startDate, String todayString, long tomorrow, String tomorrowString, long endDate)
	{
		if (date == startDate)
			return todayString;
		else if (date == tomorrow)
			return tomorrowString;
		
		String defaultDate;
		
		// dates before the end date use the short week format
		if (date < endDate)
			defaultDate = CalendarProfile.shortWeekStringFromDate(date);
		else
			defaultDate = CalendarProfile.mediumDayStringFromDate(date);
		
		return defaultDate;
	}

	@Override
	public int delete (Uri uri, String selection, String[] selectionArgs)
	{
      // Writes are not supported: delete and update report zero rows and insert returns null.
      return 0;
	}

	@Override
	public Uri insert (Uri uri, ContentValues values)
	{
      return null;
	}

	@Override
	public boolean onCreate ()
	{
      // NO_MATCH makes unregistered URIs return -1, which getType and query treat as unknown.
      _uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      _uriMatcher.addURI(AUTHORITY, "events", CODE_EVENTS);
      
      Context applicationContext = getContext().getApplicationContext();
      // The static calendar helpers are set up here, with the application context, before any
      // query uses them.
      CalendarProfile.initialize(applicationContext, null);
      TwitcalEvent.initialize(applicationContext);
      
      return true;
	}

	@Override
	public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
	    return 0;
	}
	
}
