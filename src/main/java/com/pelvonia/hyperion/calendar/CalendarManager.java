/*
 * Stores the app's calendars and events in a SQLite database and keeps them in memory. It also
 * builds a per-day index of DateInfo entries, sorted by date, which views read through
 * dateInfoArray and dateInfoOnDate. The static initialize must run first: it sets the file paths,
 * the recurrence label tables and the shared DatabaseHelper, then builds the default instance.
 * That instance's initEventArray loads the events through a chain of posted UI operations, which
 * ends by telling CalendarChangeListeners the manager is initialized. Edits go through
 * updateEvent, removeEvent, importEventFromDictionary and the calendar methods, and each one
 * brings the database rows, the in-memory lists, the day index and the alarm rows into step before
 * it notifies listeners. Alarms are first stored as rows and are registered with AlarmManager only
 * once they fall inside a rolling window after today.
 */
package com.pelvonia.hyperion.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.util.Log;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.AlarmActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.util.DataDetector;
import com.pelvonia.hyperion.util.SerializeUtil;
import com.pelvonia.hyperion.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The constructor is private: initialize builds the one default instance, and
 * defaultCalendarManager returns it.
 */
public class CalendarManager {
	/**
	 * Payload for dateChanged and todayChanged. It carries the day value before and after the
	 * change, with the manager as the source.
	 */
	public static class DateChangeEvent extends EventObject {
		private long _oldDate;
		private long _newDate;

		public long newDate() {
			return _newDate;
		}

		public DateChangeEvent(CalendarManager cManager, long oldDate,
				long newDate) {
			super(cManager);
			_oldDate = oldDate;
			_newDate = newDate;
		}

		public long oldDate() {
			return _oldDate;
		}
	}

	/**
	 * Payload for the calendar callbacks. Each constructor fills only its own fields and leaves
	 * the rest null or false. The no-argument form, used for initialized and calendarChanged,
	 * leaves the target list null, so getTarget and getTargets only serve events built with a
	 * target.
	 */
	public static class CalendarChangeEvent extends EventObject {
		private List<TwitcalCalendar> _targets;
		private List<TwitcalEvent> _removedEvents;
		private boolean _changeSyncCalendar;
		private Map<String, Object> _oldValues;
		private Map<String, Object> _newValues;
		private String _source;

		public CalendarChangeEvent(CalendarManager cManager) {
			super(cManager);
		}

		public CalendarChangeEvent(CalendarManager cManager,
				List<TwitcalCalendar> targets, String source) {
			super(cManager);
			_targets = targets;
			_source = source;
		}

		/**
		 * Used for one calendar's edit. Either map may be null: moveCalendarFromIndex passes null
		 * for both, and a newly created calendar has no old values.
		 */
		public CalendarChangeEvent(CalendarManager cManager,
				TwitcalCalendar target, Map<String, Object> oldValues,
				Map<String, Object> newValues) {
			super(cManager);
			_targets = Collections.singletonList(target);
			_oldValues = oldValues;
			_newValues = newValues;
		}

		/**
		 * removedEvents holds the events that were fetched before their rows were deleted.
		 * changeSyncCalendar is passed through unchanged from removeCalendar.
		 */
		public CalendarChangeEvent(CalendarManager cManager,
				TwitcalCalendar target, List<TwitcalEvent> removedEvents,
				boolean changeSyncCalendar) {
			super(cManager);
			_targets = Collections.singletonList(target);
			_removedEvents = removedEvents;
			_changeSyncCalendar = changeSyncCalendar;
		}

		public List<TwitcalCalendar> getTargets() {
			return _targets;
		}

		public TwitcalCalendar getTarget() {
			return _targets.get(0);
		}

		public Map<String, Object> getOldValues() {
			return _oldValues;
		}

		public Map<String, Object> getNewValues() {
			return _newValues;
		}

		public List<TwitcalEvent> getRemovedEvents() {
			return _removedEvents;
		}

		public boolean withSyncCalendar() {
			return _changeSyncCalendar;
		}

		public String getDataSource() {
			return _source;
		}
	}

	/**
	 * Each fire method calls the listeners on its own thread, in the order in which they were
	 * added.
	 */
	public static interface CalendarChangeListener extends EventListener {
		void dateChanged(DateChangeEvent event);

		void todayChanged(DateChangeEvent event);

		void initialized(CalendarChangeEvent event);

		void calendarUpdated(CalendarChangeEvent event);

		void calendarRemoved(CalendarChangeEvent event);

		void calendarChanged(CalendarChangeEvent event);
	}

	/**
	 * INSERT, UPDATE and REMOVE say what happened to the changed events. Each single-event
	 * constructor sets only one of source, exdate and oldCalendar.
	 */
	public static class EventChangeEvent extends EventObject {
		public static final int INSERT = 0;
		public static final int UPDATE = 1;
		public static final int REMOVE = 2;

		private int _operation;
		private TwitcalEvent _oldEvent;
		private List<TwitcalEvent> _changedEvents;
		private String _source;
		private boolean _forUploading;
		private long _exdate;
		private TwitcalCalendar _oldCalendar;

		/**
		 * Copies the list so that later changes to the caller's list do not reach listeners. This
		 * form is used for bulk removals.
		 */
		public EventChangeEvent(CalendarManager cManager, int operation,
				List<TwitcalEvent> changedEvents) {
			super(cManager);
			_changedEvents = new ArrayList<TwitcalEvent>(changedEvents);
			_operation = operation;
		}

		public EventChangeEvent(CalendarManager cManager, int operation,
				TwitcalEvent changedEvent, TwitcalEvent oldEvent, String source,
				boolean forUploading) {
			super(cManager);
			_changedEvents = Collections.singletonList(changedEvent);
			_oldEvent = oldEvent;
			_operation = operation;
			_source = source;
			_forUploading = forUploading;
		}

		/**
		 * exdate carries the start time of the one occurrence that removeEvent cancelled, read
		 * back through getStartTimeToCancel. It is 0 when the whole event was removed.
		 */
		public EventChangeEvent(CalendarManager cManager, int operation,
				TwitcalEvent changedEvent, TwitcalEvent oldEvent, long exdate,
				boolean forUploading) {
			super(cManager);
			_changedEvents = Collections.singletonList(changedEvent);
			_oldEvent = oldEvent;
			_operation = operation;
			_exdate = exdate;
			_forUploading = forUploading;
		}

		public EventChangeEvent(CalendarManager cManager, int operation,
				TwitcalEvent changedEvent, TwitcalEvent oldEvent,
				TwitcalCalendar oldCalendar, boolean forUploading) {
			super(cManager);
			_changedEvents = Collections.singletonList(changedEvent);
			_oldEvent = oldEvent;
			_operation = operation;
			_oldCalendar = oldCalendar;
			_forUploading = forUploading;
		}

		public int getOperation() {
			return _operation;
		}

		public TwitcalCalendar getOldCalendar() {
			return _oldCalendar;
		}

		public String getDataSource() {
			return _source;
		}

		/**
		 * Returns the flag the caller chose. updateEvent computes it from the event's recipients
		 * and sync settings; the other single-event callers pass true.
		 */
		public boolean needUpload() {
			return _forUploading;
		}

		public long getStartTimeToCancel() {
			return _exdate;
		}

		public int getEventCount() {
			return _changedEvents.size();
		}

		public TwitcalEvent getEventAt(int index) {
			return _changedEvents.get(index);
		}

		/**
		 * The first changed event, which is the only one for the single-event forms.
		 */
		public TwitcalEvent getNewEvent() {
			return _changedEvents.get(0);
		}

		/**
		 * The old event is matched only by identity, while the changed list is searched with
		 * equals.
		 */
		public boolean hasEvent(TwitcalEvent event) {
			if (_oldEvent == event)
				return true;

			return _changedEvents.contains(event);
		}

		public boolean hasEventBetween(long startDate, long endDate) {
			// An event that moved out of the range counts, as does one that moved in.
			if (_oldEvent != null && _oldEvent.occursBetween(startDate, endDate)) {
				return true;
			}

			for (TwitcalEvent e : _changedEvents) {
				if (e.occursBetween(startDate, endDate))
					return true;
			}

			return false;
		}
	}

	public static interface EventChangeListener extends EventListener {
		void eventChanged(EventChangeEvent event);

		void allEventsInCalendarRemoved(EventChangeEvent event);
	}

	/**
	 * Builds the main day index in slices of 200 events, one slice per posted UI operation, with
	 * each slice posting the next. No single UI operation therefore handles more than 200 events.
	 */
	private class DateInfoArrayInitializer implements Runnable {
		private int _startIndex;

		DateInfoArrayInitializer(int startIndex) {
			_startIndex = startIndex;
		}

		@Override
		public void run() {
			// Example with 450 events: the slices cover 0–199, 200–399 and 400–449. The third
			// slice has an endIndex of 600, which is not below 450, so it fires initialized
			// instead of posting another slice.
			int startIndex = _startIndex;
			int endIndex = _startIndex + 200;
			int totalCount = _events.size();
			int lastIndex = endIndex < totalCount ? endIndex : totalCount;

			for (int i = startIndex; i < lastIndex; ++i) {
				TwitcalEvent event = _events.get(i);

				// Recurrent events with alarms get their alarm rows here. The index is then filled
				// with scheduleAlarm false, so no other alarm work happens while loading.
				if (event.alarms() != null && event.isRecurrent()) {
					setAlarmsForRecurrentEvent(event);
				}

				addEventToDateInfoArray(event, _dateInfos, false);
			}

			if (endIndex < totalCount) {
				TwitcalMain.postUIOperation(new DateInfoArrayInitializer(
						endIndex));
			} else {
				fireCalendarManagerInitialized();
			}
		}
	}

	/**
	 * Reloads every event of every known calendar from the database; a null calendar means no
	 * filter. It replaces _events and empties the day index before the slices refill it.
	 */
	private class EventArrayInitializer implements Runnable {
		@Override
		public void run() {
			List<TwitcalEvent> events = _databaseHelper.fetchEventsForCalendar(
					null, _calendars);
			_events.clear();
			_events.addAll(events);
			_dateInfos.clear();

			TwitcalMain
					.postUIOperation(new DateInfoArrayInitializer(0));
		}
	}

	/**
	 * First step of the loading chain that initEventArray starts. It refreshes the alarms, then
	 * posts the event load, which in turn posts the first slice.
	 */
	private class EventAlarmInitializer implements Runnable {
		private boolean _resetAlarms;

		EventAlarmInitializer(boolean resetAlarms) {
			_resetAlarms = resetAlarms;
		}

		@Override
		public void run() {
			refreshEventAlarms(_resetAlarms);

			TwitcalMain.postUIOperation(new EventArrayInitializer());
		}
	}

	/**
	 * Save options for a recurring event. 1 affects only one occurrence, and 2 affects that
	 * occurrence and every later one. Callers use 0 for the whole event, and eventSaveOptionsFor
	 * may OR the two flags to offer both.
	 */
	public static final int EventSaveOptionOnlyThis = 1;
	public static final int EventSaveOptionAllFuture = 2;

	/**
	 * Sentinel values for the startHour argument of eventDictWithEvent. Any value of 0 or above is
	 * taken as an hour of the day.
	 */
	public static final int START_HOUR_BASED_ON_NOW = -1;
	public static final int START_HOUR_FOR_ALLDAY = -2;

	private static final String ALARMS_TABLE_NAME = "alarms";
	private static final String CALENDARS_TABLE_NAME = "calendars";
	private static final String DATABASE_NAME = "twitcal.db";
	/**
	 * onUpgrade keeps existing data only for the step from 3 to this version.
	 */
	private static final int DATABASE_VERSION = 4;
	/**
	 * Preference keys that the constructor reads and savePreferences writes.
	 */
	private static final String DefaultKeyForLastAlarmRequestId = "LastAlarmId";
	private static final String DefaultKeyForSelectedCalendar = "SelectedCalendarUid";
	private static final String DefaultKeyForSelectedDate = "SelectedDate";
	private static final String EVENTS_TABLE_NAME = "events";
	private static final String TAG = "SnapCal.CalendarManager";
	private static final String DataFileName = "Calendar.sqlite";
	private static final String ImageFolderPath = "images";
	private static final String IcsFolderPath = "ics";

	/**
	 * Alarms are registered with AlarmManager only for occurrences within this many days after
	 * today. Alarms for later occurrences wait as rows until refreshEventAlarms reaches them.
	 */
	private static final int ALARM_LIMIT_DATE = 14;

	/**
	 * Static state set by initialize and shared by every instance and by the static helpers.
	 * Before initialize runs these fields are null.
	 */
	private static Context _context;
	private static DatabaseHelper _databaseHelper;

	/**
	 * Parallel to RecurrenceRule.freqArray(): entry i holds the string resource for the frequency
	 * tag at index i.
	 */
	private static int[] _recurFreqLabelResIds;
	private static int[] _recurIntervalLabelResIds;
	private static File _filesDir;
	private static CalendarManager _defaultCalendarManager;
	private static File _externalFilesDir;

	/**
	 * Deletes the Calendar.sqlite file in the files folder, then the image folder. Image deletion
	 * stops at the first file that cannot be removed. The folder itself is deleted only if every
	 * file went, because the || short-circuits while deletedCount is short.
	 */
	public static void eraseData() {
		if (documentFile(DataFileName).delete())
			Log.i(TAG, "Data file removed.");
		else
			Log.w(TAG, "Failed to remove the data file.");

		File imageFiles = imageFolder();
		File[] files = imageFiles.listFiles();
		int deletedCount = 0;
		for (File f : files) {
			if (f.delete())
				++deletedCount;
			else
				break;
		}

		if (deletedCount < files.length || !imageFiles.delete())
			Log.w(TAG, "Failed to remove the image folder.");
		else
			Log.i(TAG, "The image folder removed.");
	}

	/**
	 * Static path that needs only the database, not the default instance. It reads the selected
	 * calendar uids straight from the "Twitcal.preference" file and loads every event that ends
	 * today or later or that recurs. It keeps the events in the selected calendars, or all events
	 * when none are selected. Each event goes through addUpcomingEventToDateInfoArray, which
	 * applies limit and endTime.
	 */
	public static List<DateInfo> dateInfoArrayForUpcomingEvents(Context context,
			int limit, long endTime, String[] projection) {
		initializeDatabaseHelper(context.getApplicationContext());

		List<TwitcalCalendar> calendars = new ArrayList<TwitcalCalendar>();
		_databaseHelper.fetchAllCalendars(calendars);

		List<TwitcalCalendar> selectedCalendars = new ArrayList<TwitcalCalendar>(
				5);
		SharedPreferences prefs = context.getSharedPreferences(
				"Twitcal.preference", 0);
		String selectedCalendarUids = prefs.getString(
				DefaultKeyForSelectedCalendar, null);
		if (selectedCalendarUids != null) {
			// Uids are split on commas, the format savePreferences writes, and uids with no
			// matching calendar are skipped.
			String[] uids = selectedCalendarUids.split(",");
			for (String uid : uids) {
				for (TwitcalCalendar calendar : calendars) {
					if (calendar.uid().equals(uid)) {
						selectedCalendars.add(calendar);
						break;
					}
				}
			}
		}

		List<TwitcalEvent> events = _databaseHelper
				.fetchUpcomingEvents(calendars);

		List<DateInfo> dateInfoArray = new ArrayList<DateInfo>();
		long today = CalendarProfile.today();
		Log.d(TAG, "today: " + today);
		// An empty selection means no filter, as elsewhere in this class.
		for (TwitcalEvent event : events) {
			if (selectedCalendars.size() != 0
					&& !selectedCalendars.contains(event.calendar()))
				continue;

			addUpcomingEventToDateInfoArray(event, dateInfoArray, today, limit,
					endTime);
		}
		return dateInfoArray;
	}

	/**
	 * These paths are built from _filesDir and _externalFilesDir, which initialize sets.
	 */
	public static File documentFile(String filename) {
		return new File(_filesDir, filename);
	}

	public static File icsFolder() {
		return new File(_externalFilesDir, IcsFolderPath);
	}

	public static File imageFolder() {
		return new File(_filesDir, ImageFolderPath);
	}

	public static void initialize(Context context, SharedPreferences prefs) {
		_context = context;
		_filesDir = context.getFilesDir();
		_externalFilesDir = context.getExternalFilesDir(null);
		File imageFolderFile = imageFolder();
		if (!imageFolderFile.exists())
			imageFolderFile.mkdirs();

		// Any tag other than the four named frequencies falls back to the None label.
		List<String> freqTags = RecurrenceRule.freqArray();
		_recurFreqLabelResIds = new int[freqTags.size()];
		for (int i = 0; i < freqTags.size(); ++i) {
			String freq = freqTags.get(i);
			if (freq.equals("DAILY"))
				_recurFreqLabelResIds[i] = R.string.DAILY;
			else if (freq.equals("WEEKLY"))
				_recurFreqLabelResIds[i] = R.string.WEEKLY;
			else if (freq.equals("MONTHLY"))
				_recurFreqLabelResIds[i] = R.string.MONTHLY;
			else if (freq.equals("YEARLY"))
				_recurFreqLabelResIds[i] = R.string.YEARLY;
			else
				_recurFreqLabelResIds[i] = R.string.None;
		}

		_recurIntervalLabelResIds = new int[freqTags.size()];
		for (int i = 0; i < freqTags.size(); ++i) {
			String freq = freqTags.get(i);
			if (freq.equals("DAILY"))
				_recurIntervalLabelResIds[i] = R.string.DAILY_INTERVAL;
			else if (freq.equals("WEEKLY"))
				_recurIntervalLabelResIds[i] = R.string.WEEKLY_INTERVAL;
			else if (freq.equals("MONTHLY"))
				_recurIntervalLabelResIds[i] = R.string.MONTHLY_INTERVAL;
			else if (freq.equals("YEARLY"))
				_recurIntervalLabelResIds[i] = R.string.YEARLY_INTERVAL;
			else
				_recurIntervalLabelResIds[i] = R.string.None;
		}

		// The helper must exist before the constructor runs, because the constructor reads
		// calendars through it.
		initializeDatabaseHelper(context);

		_defaultCalendarManager = new CalendarManager(context, prefs);
	}

	/**
	 * Labels come out in the order of RecurrenceRule.freqArray(), so index i matches the frequency
	 * tag at index i.
	 */
	public static String[] recurFreqLabels() {
		Resources resources = _context.getResources();

		String[] labels = new String[_recurFreqLabelResIds.length];
		for (int i = 0; i < labels.length; ++i) {
			labels[i] = resources.getString(_recurFreqLabelResIds[i]);
		}

		return labels;
	}

	public static long lastMidnight(long startTime) {
		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(startTime);

		if (calendar.get(Calendar.HOUR_OF_DAY) == 0
				&& calendar.get(Calendar.MINUTE) == 0
				&& calendar.get(Calendar.SECOND) == 0
				&& calendar.get(Calendar.MILLISECOND) == 0) {
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		} else {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * Returns 00:00 of the day after startTime in the profile's calendar. For example, 15:30 on
	 * the 10th gives 00:00 on the 11th, and exactly 00:00 on the 10th also gives the 11th.
	 */
	public static long nextMidnight(long startTime) {
		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(startTime);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
	}

	/**
	 * Steps back one day at a time until the weekday equals the calendar's first day of the week,
	 * keeping the time of day. A Wednesday with Sunday as the first day takes three steps; a start
	 * already on that weekday is returned unchanged.
	 */
	public static long firstDateOfWeek(long startTime) {
		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(startTime);

		int firstDayOfWeek = calendar.getFirstDayOfWeek();
		while (calendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * Moves to day 1 of the same month and keeps the time of day.
	 */
	public static long firstDateOfMonth(long startTime) {
		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(startTime);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
	}

	/**
	 * Adds each occurrence of event that falls before endTime to the sorted list, and returns
	 * whether any was added. The loop stops at the first occurrence at or past endTime, or at the
	 * first one whose date position would be at index limit or later. An occurrence that started
	 * before today is listed on today only if the event's days reach today. With today D, a 3-day
	 * event from D-2 reaches D and is kept; a 2-day event from D-2 ends on D-1 and is skipped.
	 */
	private static boolean addUpcomingEventToDateInfoArray(TwitcalEvent event,
			List<DateInfo> dateInfoArray, long today, int limit, long endTime) {
		boolean result = false;
		Calendar calendar = CalendarProfile.calendar();
		for (long startDate : event.startDateArray()) {
			if (startDate >= endTime)
				break;

			// events that started before today are listed on today
			long date;
			if (startDate < today) {
				int dayCount = event.eventDayCount();
				if (dayCount > 1) {
					calendar.setTimeInMillis(startDate);
					calendar.add(Calendar.DAY_OF_MONTH, dayCount - 1);
					if (calendar.getTimeInMillis() >= today) {
						date = today;
					} else {
						continue;
					}
				} else {
					continue;
				}
			} else {
				date = startDate;
			}

			// When the date is absent, binarySearch returns -(insertion point)-1. Undoing that
			// gives the position at which a new DateInfo keeps the list sorted; for example, -3
			// means insert at 2.
			int dateIndex = Collections.binarySearch(dateInfoArray,
					DateInfo.getDateInfoForSearch(date));
			if (dateIndex < 0) {
				dateIndex = -dateIndex - 1;
				if (dateIndex >= limit)
					break;

				dateInfoArray.add(dateIndex, new DateInfo(date, event,
						startDate));
			} else {
				if (dateIndex >= limit)
					break;
				dateInfoArray.get(dateIndex).addEvent(event, startDate);
			}

			result = true;
		}
		return result;
	}

	/**
	 * Creates the shared helper only once. Opening a writable database here runs onCreate or
	 * onUpgrade at once rather than on the first query.
	 */
	private static void initializeDatabaseHelper(Context context) {
		if (_databaseHelper == null) {
			_databaseHelper = new DatabaseHelper(context);
			_databaseHelper.getWritableDatabase();
		}
	}

	/**
	 * Sets day 1 before moving the month, so the result is always the first day of the previous
	 * month. From 31 March this gives 1 February at the same time of day.
	 */
	public static long lastMonth(long startTime) {
		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(startTime);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, -1);
		return calendar.getTimeInMillis();
	}

	/**
	 * Sets day 1 before adding the month, so 31 January gives 1 February and is never clamped to
	 * the end of a shorter month.
	 */
	public static long nextMonth(long startTime) {
		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(startTime);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MONTH, 1);
		return calendar.getTimeInMillis();
	}

	/**
	 * Writes the selected calendars as comma-joined uids, removing the key when none are selected
	 * so that it reads back as all. It also writes the selected date and the last alarm request
	 * id, so ids keep increasing across restarts.
	 */
	public static void savePreferences(SharedPreferences.Editor editor) {
		CalendarManager cManager = CalendarManager.defaultCalendarManager();

		List<TwitcalCalendar> calendars = cManager.selectedCalendars();
		if (calendars.size() == 0) {
			editor.remove(DefaultKeyForSelectedCalendar);
		} else {
			StringBuilder sb = new StringBuilder();
			for (TwitcalCalendar calendar : calendars) {
				if (sb.length() != 0)
					sb.append(',');

				sb.append(calendar.uid());
			}
			editor.putString(DefaultKeyForSelectedCalendar, sb.toString());
		}

		editor.putLong(DefaultKeyForSelectedDate, cManager.selectedDate());
		editor.putInt(DefaultKeyForLastAlarmRequestId,
				cManager._lastAlarmRequestId);
	}

	/**
	 * _dateInfos is the day index: one DateInfo per day that has events, sorted by date.
	 * _dateInfoDict maps the same day values to the same objects for direct lookup, and only
	 * changes made against _dateInfos touch it. A null _dateInfos means dateInfoArray must rebuild
	 * both.
	 */
	private List<DateInfo> _dateInfos;
	private Map<Long, DateInfo> _dateInfoDict;
	/**
	 * An empty list means every calendar is selected. selectedCalendars returns this same list
	 * object, and setSelectedCalendar refills it in place.
	 */
	private List<TwitcalCalendar> _selectedCalendars;
	private List<TwitcalCalendar> _calendars = new ArrayList<TwitcalCalendar>();

	private long _selectedDate;

	/**
	 * Last request code used for an alarm's PendingIntent. savePreferences persists it.
	 */
	private int _lastAlarmRequestId;
	private AlarmManager _alarmManager;

	/**
	 * Fire time of the earliest alarm registered after construction time, or 0 if there is none.
	 * It is read once, in the constructor.
	 */
	private long _nearestAlarmScheduledDate;

	private long _today;

	private String _todayString;
	/**
	 * All events loaded in memory. Event lookups check this list before the database.
	 */
	private List<TwitcalEvent> _events;

	private boolean _eventLoaded;
	private List<CalendarChangeListener> _calendarChangeListeners;
	private List<EventChangeListener> _eventChangeListeners;

	/**
	 * With an empty calendars table this creates the default Private calendar, which
	 * calendarWithTitle also inserts. Otherwise the color manager is reset to the calendar count.
	 */
	private CalendarManager(Context context, SharedPreferences prefs) {
		_databaseHelper.fetchAllCalendars(_calendars);
		if (_calendars.size() == 0)
			initialCalendar();
		else
			ColorManager.defaultColorManager().reset(_calendars.size());

		_events = new ArrayList<TwitcalEvent>(100);
		_dateInfos = new ArrayList<DateInfo>(100);
		_dateInfoDict = new HashMap<Long, DateInfo>();
		// This first call only records today, because _today is still 0.
		updateToday();

		// Selected calendars come from the comma-joined preference, and calendars no longer
		// present are dropped.
		_selectedCalendars = new ArrayList<TwitcalCalendar>(5);
		String selectedCalendarUids = prefs.getString(
				DefaultKeyForSelectedCalendar, null);
		if (selectedCalendarUids != null) {
			String[] uids = selectedCalendarUids.split(",");
			for (String uid : uids) {
				TwitcalCalendar calendar = calendarByUid(uid);
				if (calendar != null) {
					_selectedCalendars.add(calendar);
				}
			}
		}

		_lastAlarmRequestId = prefs.getInt(DefaultKeyForLastAlarmRequestId, 0);
		_alarmManager = (AlarmManager) _context
				.getSystemService(Context.ALARM_SERVICE);
		_nearestAlarmScheduledDate = _databaseHelper
				.nearestScheduledAlarmFireDate(System.currentTimeMillis());

		// The saved selected date defaults to today and is normalized through
		// CalendarProfile.date.
		_selectedDate = CalendarProfile.date(prefs.getLong(
				DefaultKeyForSelectedDate, _today));

		// Schedules the first midnight check; NotifyMidnightHandler reschedules itself each night.
		TwitcalMain.scheduleUIOperation(new NotifyMidnightHandler(),
				nextMidnight(_today));
	}

	/**
	 * Inserts every occurrence of event into dateInfoArray, which must already be sorted by date.
	 * For events that span several days it also adds the event to each following day. The dict is
	 * updated only when the target is _dateInfos. Alarms are considered only then, and only when
	 * scheduleAlarm is true, so search results built by dateInfoArrayBySearch never touch alarms
	 * or the dict.
	 */
	private void addEventToDateInfoArray(TwitcalEvent event,
			List<DateInfo> dateInfoArray, boolean scheduleAlarm) {
		List<Long> startDateArray = event.startDateArray();
		for (long startDate : startDateArray) {
			int dateIndex = Collections.binarySearch(dateInfoArray,
					DateInfo.getDateInfoForSearch(startDate));
			if (dateIndex < 0) {
				dateIndex = -dateIndex - 1;
				DateInfo dateInfo = new DateInfo(startDate, event, startDate);
				dateInfoArray.add(dateIndex, dateInfo);
				if (dateInfoArray == _dateInfos) {
					_dateInfoDict.put(startDate, dateInfo);
				}
			} else {
				DateInfo dateInfo = dateInfoArray.get(dateIndex);
				dateInfo.addEvent(event, startDate);
			}

			// Days 1 to totalDays-1 after this start are merged into the list from dateIndex+1
			// onward. A day earlier than entry j is inserted before it, and j is bumped so it
			// still points at that entry. A day equal to entry j gets the event added, and a later
			// day moves on to the next entry. Example: a 3-day event starting on day 10, with
			// entries for days 10, 12 and 15. Day 11 is inserted before 12, day 12 is merged into
			// its existing entry, and the loop ends.
			int totalDays = event.eventDayCount();
			if (totalDays > 1) {
				Calendar calendar = CalendarProfile.calendar();
				int i = 1;
				for (int j = dateIndex + 1; j < dateInfoArray.size(); ++j) {
					DateInfo dateInfo = dateInfoArray.get(j);
					while (i < totalDays) {
						calendar.setTimeInMillis(startDate);
						calendar.add(Calendar.DAY_OF_MONTH, i);
						long date = calendar.getTimeInMillis();

						long diff = date - dateInfo.date();
						if (diff < 0) {
							DateInfo newDateInfo = new DateInfo(date, event,
									startDate);
							dateInfoArray.add(j, newDateInfo);

							++j;
							if (dateInfoArray == _dateInfos) {
								_dateInfoDict.put(date, newDateInfo);
							}
							++i;
							continue;
						}
						if (diff == 0) {
							dateInfo.addEvent(event, startDate);
							++i;
						}
						break;
					}

					if (i >= totalDays)
						break;
				}

				// Days that lie past the last entry are appended, which keeps the list sorted
				// because they follow every existing date.
				for (; i < totalDays; ++i) {
					calendar.setTimeInMillis(startDate);
					calendar.add(Calendar.DAY_OF_MONTH, i);
					long date = calendar.getTimeInMillis();

					DateInfo dateInfo = new DateInfo(date, event, startDate);
					dateInfoArray.add(dateInfo);
					if (dateInfoArray == _dateInfos) {
						_dateInfoDict.put(date, dateInfo);
					}
				}
			}
		}

		if (dateInfoArray != _dateInfos || event.alarms() == null
				|| startDateArray.size() <= 0 || !scheduleAlarm)
			return;

		// Handles alarms for at most one occurrence: the first one on or after today that yields
		// notifications. Its rows are always stored. They are registered with AlarmManager now
		// only if the occurrence starts by the window limit, for example today plus 14 days.
		// Otherwise refreshEventAlarms registers them once the window reaches their fire time.
		long limitDate = _today + ALARM_LIMIT_DATE * CalendarProfile.DAY_IN_MILLIS;
		// If an alarm already registered fires later than that, the window stretches to it.
		limitDate = Math.max(_nearestAlarmScheduledDate, limitDate);
		for (long startDate : startDateArray) {
			if (startDate >= _today) {
				List<AlarmInfo> alarmInfoArray = event
						.localNotificationsOnStartDate(startDate);
				if (alarmInfoArray != null && alarmInfoArray.size() > 0) {
					_databaseHelper.addAlarms(alarmInfoArray);
					if (startDate <= limitDate) {
						setAlarms(alarmInfoArray);
					}
					break;
				}
			}
		}
	}

	/**
	 * The intent has no extras, and PendingIntent matching ignores extras. With the same request
	 * code it therefore finds the alarm that setAlarm registered and cancels it.
	 */
	private void cancelAlarms(int[] requestIds) {
		Intent intent = new Intent(_context, AlarmActivity.class);
		for (int requestId : requestIds) {
			PendingIntent pendingIntent = PendingIntent.getActivity(_context,
					requestId, intent, 0);
			_alarmManager.cancel(pendingIntent);

			Log.d(TAG, "Cancel alarm: id " + requestId);
		}
	}

	/**
	 * A listener that is already present is not added again. The list is created lazily, so the
	 * fire methods do nothing until the first listener is added.
	 */
	public void addChangeListener(CalendarChangeListener listener) {
		if (_calendarChangeListeners == null) {
			_calendarChangeListeners = new ArrayList<CalendarChangeListener>();
		} else if (_calendarChangeListeners.contains(listener)) {
			return;
		}

		_calendarChangeListeners.add(listener);
	}

	public void addEventChangeListener(EventChangeListener listener) {
		if (_eventChangeListeners == null) {
			_eventChangeListeners = new ArrayList<EventChangeListener>();
		} else if (_eventChangeListeners.contains(listener)) {
			return;
		}

		_eventChangeListeners.add(listener);
	}

	/**
	 * The event leaves the index, which cancels its alarms, before the exdates change its
	 * occurrences. It is then re-added so that the index and alarms match the new set of
	 * occurrences, saved, and reported as an UPDATE with a clone taken before the change. An
	 * unknown uid is ignored.
	 */
	public void addExdatesToEvent(String eventUid, List<Long> dates,
			String source) {
		TwitcalEvent event = eventByUid(eventUid);
		if (event == null)
			return;

		TwitcalEvent oldEvent = (TwitcalEvent) event.clone();
		removeEventFromDateInfoArray(event);
		event.calendar().setModified(true);

		for (long date : dates) {
			event.addExDate(date);
		}

		addEventToDateInfoArray(event, _dateInfos, true);
		_databaseHelper.updateEvent(event);
		fireEventChanged(EventChangeEvent.UPDATE, event, oldEvent, source, true);
	}

	/**
	 * Returns null for an index at or past the calendar count.
	 */
	public TwitcalCalendar calendarAtIndex(int index) {
		if (index < _calendars.size())
			return _calendars.get(index);
		return null;
	}

	public TwitcalCalendar calendarBySyncId(String syncId) {
		if (syncId == null)
			return null;

		for (TwitcalCalendar calendar : _calendars) {
			if (syncId.equals(calendar.syncId()))
				return calendar;
		}
		return null;
	}

	/**
	 * An androidId of 0 is treated as none and never matches.
	 */
	public TwitcalCalendar calendarByAndroidId(long androidId) {
		if (androidId == 0)
			return null;

		for (TwitcalCalendar calendar : _calendars) {
			if (androidId == calendar.androidId())
				return calendar;
		}

		return null;
	}

	public TwitcalCalendar calendarByUid(String uid) {
		if (uid == null)
			return null;

		for (TwitcalCalendar calendar : _calendars) {
			if (calendar.uid().equals(uid))
				return calendar;
		}
		return null;
	}

	public TwitcalCalendar calendarByTitle(String title) {
		if (title == null)
			return null;

		for (TwitcalCalendar calendar : _calendars) {
			if (calendar.title().equals(title))
				return calendar;
		}
		return null;
	}

	public int calendarCount() {
		return _calendars.size();
	}

	public List<TwitcalCalendar> calendarArray() {
		return new ArrayList<TwitcalCalendar>(_calendars);
	}

	/**
	 * The new calendar gets the color manager's next color.
	 */
	public TwitcalCalendar calendarWithTitle(String title) {
		return calendarWithTitle(title, ColorManager.defaultColorManager()
				.nextColor());
	}

	/**
	 * Creates a calendar with a fresh UUID as its uid and the current count as its index, so it
	 * goes at the end of the display order. The calendar is appended to the list and inserted into
	 * the database.
	 */
	public TwitcalCalendar calendarWithTitle(String title, int color) {
		TwitcalCalendar calendar = new TwitcalCalendar();
		calendar.setTitle(title);
		calendar.setColor(color);
		calendar.setUid(stringForUuid());
		calendar.setDtstamp(System.currentTimeMillis());
		calendar.setIndex(calendarCount());
		_calendars.add(calendar);

		_databaseHelper.addCalendar(calendar);
		return calendar;
	}

	/**
	 * Picks the calendar new events go into: the first selected calendar that is not read-only,
	 * then the first such calendar overall, or null when every calendar is read-only.
	 */
	public TwitcalCalendar currentCalendar() {
		for (TwitcalCalendar calendar : _selectedCalendars) {
			if (isContainableCalendar(calendar))
				return calendar;
		}
		for (TwitcalCalendar calendar : _calendars) {
			if (isContainableCalendar(calendar))
				return calendar;
		}
		return null;
	}

	/**
	 * Rebuilds the main index lazily after refreshDateInfoArray has set it to null. It calls
	 * dateInfoArrayBySearch(null), which covers every loaded event, and then refills the dict from
	 * the result.
	 */
	public List<DateInfo> dateInfoArray() {
		if (_dateInfos == null) {
			_dateInfos = dateInfoArrayBySearch(null);
			_dateInfoDict = new HashMap<Long, DateInfo>(_dateInfos.size());
			for (DateInfo dateInfo : _dateInfos) {
				_dateInfoDict.put(dateInfo.date(), dateInfo);
			}
		}
		return _dateInfos;
	}

	/**
	 * With a null search every loaded event is indexed, whatever the selection. With a search,
	 * only events in the selected calendars (all calendars when none are selected) whose summary,
	 * location or desc contains the text are indexed. The result is a new list, so alarms and the
	 * dict are left alone.
	 */
	public List<DateInfo> dateInfoArrayBySearch(String search) {
		ArrayList<DateInfo> result = new ArrayList<DateInfo>(100);

		List<TwitcalEvent> events;
		if (search == null) {
			events = _events;
		} else {
			if (_selectedCalendars.size() == 0) {
				events = filterEventArrayBySearch(_events, search);
			} else {
				List<TwitcalEvent> tempEvents = new ArrayList<TwitcalEvent>();
				for (TwitcalEvent event : _events) {
					if (_selectedCalendars.contains(event.calendar()))
						tempEvents.add(event);
				}
				events = filterEventArrayBySearch(tempEvents, search);
			}
		}

		for (TwitcalEvent event : events) {
			addEventToDateInfoArray(event, result, false);
		}
		return result;
	}

	/**
	 * Looks the date up by the exact day value that served as the key when the index was built.
	 * When no event falls on that day, it falls back to the holiday info for the date.
	 */
	public DateInfo dateInfoOnDate(long date) {
		if (_dateInfos == null)
			dateInfoArray();

		DateInfo dateInfo = _dateInfoDict.get(date);
		if (dateInfo != null)
			return dateInfo;

		return CalendarProfile.holidayInfoForDate(date);
	}

	/**
	 * Searches loaded events only; unlike the uid, sync id and ennoteId lookups, it does not fall
	 * back to the database.
	 */
	public TwitcalEvent eventByAndroidId(long androidId) {
		for (TwitcalEvent event : _events) {
			if (androidId == event.androidId())
				return event;
		}

		return null;
	}

	/**
	 * Checks loaded events first, then the database. An event found only in the database is a new
	 * object and is not added to _events.
	 */
	public TwitcalEvent eventByENnoteId(String ennoteId) {
		for (TwitcalEvent event : _events) {
			if (ennoteId.equals(event.ennoteId()))
				return event;
		}

		List<TwitcalEvent> events = _databaseHelper.fetchEventsForENnoteId(
				ennoteId, _calendars);
		if (events == null || events.size() == 0)
			return null;

		return events.get(0);
	}

	/**
	 * Matches both the fbId and the calendar uid, so the same fbId in two calendars yields the
	 * copy in the given calendar.
	 */
	public TwitcalEvent eventByFacebookId(String fbId, TwitcalCalendar calendar) {
		String calendarUid = calendar.uid();
		for (TwitcalEvent event : _events) {
			if (event.fbId() == null)
				continue;

			if (event.fbId().equals(fbId)
					&& event.calendar().uid().equals(calendarUid))
				return event;
		}

		return null;
	}

	public TwitcalEvent eventBySyncId(String syncId) {
		for (TwitcalEvent event : _events) {
			if (syncId.equals(event.syncId()))
				return event;
		}

		List<TwitcalEvent> events = _databaseHelper.fetchEventsForSyncId(syncId,
				_calendars);
		if (events == null || events.size() == 0)
			return null;
		return events.get(0);
	}

	public TwitcalEvent eventByUid(String eventUid) {
		for (TwitcalEvent event : _events) {
			if (eventUid.equals(event.uid()))
				return event;
		}

		List<TwitcalEvent> events = _databaseHelper.fetchEventsForUid(eventUid,
				_calendars);
		if (events == null || events.size() == 0)
			return null;
		return events.get(0);
	}

	/**
	 * Builds an event dictionary from free text, using DataDetector's date, time, address and
	 * location results in the order it returns them. The first date or time result sets the start.
	 * Later results fill in the part the start lacks, set the end, or replace both start and end
	 * when they carry a duration. Once the end is set, further date results are ignored. The first
	 * address or location found becomes the location.
	 */
	public Map<String, Object> eventDictWithContent(String content) {
		long startDate = 0;
		long endDate = 0;
		int startTypes = 0;
		int endTypes = 0;
		boolean incompletedData = false;
		Calendar calendar = CalendarProfile.calendar();
		String location = null;

		// result type bits: 1 = date part, 2 = time part, 4 = address, 8 = location
		for (DataDetector.Result result : DataDetector.parse(content, 13)) {
			if ((result.type & 3) != 0 && !incompletedData) {
				DataDetector.DateResult dateResult = (DataDetector.DateResult) result;
				long date = dateResult.date;
				long duration = dateResult.duration;
				if (startDate != 0) {
					if (endDate != 0) {
						if ((endTypes & result.type) == 0) {
							endDate += date;
							endTypes |= result.type;
						}
						incompletedData = true;
					} else {
						// The result supplies a part that the start lacks. A date result takes the
						// new year, month and day and keeps the start's time of day; a time result
						// keeps the start's date and takes the new time of day.
						if ((startTypes & result.type) == 0) {
							if ((result.type & 1) != 0) {
								calendar.setTimeInMillis(date);
								int year = calendar.get(Calendar.YEAR);
								int month = calendar.get(Calendar.MONTH);
								int day = calendar.get(Calendar.DAY_OF_MONTH);

								calendar.setTimeInMillis(startDate);
								calendar.set(Calendar.YEAR, year);
								calendar.set(Calendar.MONTH, month);
								calendar.set(Calendar.DAY_OF_MONTH, day);
							} else {
								calendar.setTimeInMillis(startDate);
								int year = calendar.get(Calendar.YEAR);
								int month = calendar.get(Calendar.MONTH);
								int day = calendar.get(Calendar.DAY_OF_MONTH);

								calendar.setTimeInMillis(date);
								calendar.set(Calendar.YEAR, year);
								calendar.set(Calendar.MONTH, month);
								calendar.set(Calendar.DAY_OF_MONTH, day);
							}

							startDate = calendar.getTimeInMillis();
							startTypes |= result.type;

							if (duration > 0) {
								endDate = startDate + duration;
								endTypes = startTypes | result.type;
							}
						} else {
							// The start already has this part. Without a duration, the result
							// becomes the end if it is later than the start or is a pure time; a
							// date result that is not later stops further parsing instead. With a
							// duration, the range restarts from this result.
							if (duration <= 0) {
								if (startDate < date || result.type == 2) {
									endDate = date;
									endTypes = result.type;
								} else if ((result.type & 1) != 0) {
									incompletedData = true;
								}
							} else if (duration > 0) {
								endDate = date + duration;
								startDate = date;
								startTypes = result.type;
								endTypes = startTypes;
							}
						}
					}
				} else if (duration > 0) {
					endDate = date + duration;
					startDate = date;
					startTypes = result.type;
					endTypes = startTypes;
				} else {
					startDate = date;
					startTypes = result.type;
				}
			} else if (result.type == 4) {
				if (location == null) {
					location = ((DataDetector.AddressResult) result).address;
				}
			} else if (result.type == 8) {
				if (location == null) {
					location = ((DataDetector.LocationResult) result).location;
				}
			}
		}

		// Defaults used when no date or time was found. The start becomes
		// CalendarProfile.nextHourlyAdjustedDate(0) and counts as having both a date and a time
		// part.
		if (startDate == 0) {
			startDate = CalendarProfile.nextHourlyAdjustedDate(0);
			startTypes = 3;
		}

		// A date-only start ends on the next date; any other start ends one hour, 3600000 ms,
		// later.
		if (endDate == 0) {
			if (startTypes == 1)
				endDate = CalendarProfile.nextDate(startDate);
			else
				endDate = startDate + 3600000L;

			endTypes = startTypes;
		}

		// A start or end without a date part takes the year, month and day of whichever one has a
		// date, or else of today. Example: if the only result is a time, the start is time-only
		// and the end one hour later. Both land on today, and allday is false.
		if ((startTypes & 1) == 0 || (endTypes & 1) == 0) {
			calendar
					.setTimeInMillis((startTypes & 1) != 0 ? startDate
							: ((endTypes & 1) != 0 ? endDate
									: _today));

			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			if ((startTypes & 1) == 0) {
				calendar.setTimeInMillis(startDate);
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				startDate = calendar.getTimeInMillis();
			}

			if ((endTypes & 1) == 0) {
				calendar.setTimeInMillis(endDate);
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				endDate = calendar.getTimeInMillis();
			}
		}

		// The event is all-day only when neither the start nor the end carries a time part.
		boolean allday = ((startTypes | endTypes) & 2) == 0;
		Map<String, Object> dict = new HashMap<String, Object>();
		dict.put("calendar", currentCalendar());
		dict.put("desc", content);
		dict.put("dtstart", startDate);
		dict.put("dtend", endDate);
		dict.put("allday", allday);
		if (location != null)
			dict.put("location", location);

		return dict;
	}

	/**
	 * Builds the editor's dictionary. With no event it proposes a slot: one hour at startHour on
	 * date, an all-day slot for START_HOUR_FOR_ALLDAY, or one hour from the next hourly adjusted
	 * time otherwise. In that case "calendar" holds the uid of currentCalendar. With an event it
	 * copies the event's fields, storing optional text only when it is not empty.
	 */
	public Map<String, Object> eventDictWithEvent(TwitcalEvent event,
			long date, int startHour) {
		Map<String, Object> dict = new HashMap<String, Object>();

		if (event == null) {
			long startTime = 0;
			long endTime = 0;
			// Example: a date at midnight of the 10th with startHour 9 gives 09:00 to 10:00 on the
			// 10th.
			if (startHour >= 0) {
				Calendar calendar = CalendarProfile.calendar();
				calendar.setTimeInMillis(date);
				calendar.set(Calendar.HOUR_OF_DAY, startHour);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);

				startTime = calendar.getTimeInMillis();
				endTime = startTime + 3600000L;
			} else if (startHour == START_HOUR_FOR_ALLDAY) {
				startTime = date;
				endTime = CalendarProfile.nextDate(startTime);
			} else // START_HOUR_BASED_ON_NOW
			{
				startTime = CalendarProfile.nextHourlyAdjustedDate(date);
				endTime = startTime + 3600000L;
			}

			dict.put("dtstart", startTime);
			dict.put("dtend", endTime);
			dict.put("allday", startHour == START_HOUR_FOR_ALLDAY);
			dict.put("calendar", currentCalendar().uid());
		} else {
			dict.put("dtstart", event.dtstart());
			dict.put("dtend", event.dtend());
			dict.put("allday", event.allday());
			dict.put("calendar", event.calendar().uid());

			String summary = event.summary();
			if (summary != null && summary.length() != 0)
				dict.put("summary", summary);

			String location = event.location();
			if (location != null && location.length() != 0)
				dict.put("location", location);

			// The rule is cloned so that edits made in the dictionary do not change the event.
			// When date names an occurrence, the times are that occurrence's own. "start_date" is
			// kept so that eventSaveOptionsFor and updateEvent know which occurrence was opened.
			if (event.isRecurrent()) {
				RecurrenceRule recurrenceRule = (RecurrenceRule) event
						.recurrenceRule().clone();
				dict.put("recurrence_rule", recurrenceRule);
				if (date != 0) {
					dict.put("start_date", date);

					long[] times = event.getTimeForStart(date);
					dict.put("dtstart", times[0]);
					dict.put("dtend", times[1]);
				}
			}

			List<Integer> alarms = event.alarms();
			if (alarms != null && alarms.size() > 0)
				dict.put("alarms", alarms);

			String desc = event.desc();
			if (desc != null && desc.length() != 0)
				dict.put("desc", desc);

			dict.put("image_type", event.imageType());
		}

		return dict;
	}

	/**
	 * Returns the save choices to offer for an edit. It returns 0 when no choice is needed,
	 * because the event does not recur or nothing changed. It returns both flags when a field
	 * other than the rule changed, or only EventSaveOptionOnlyThis when the opened occurrence is
	 * the last one. It returns only EventSaveOptionAllFuture when just the rule changed.
	 */
	public int eventSaveOptionsFor(TwitcalEvent event,
			Map<String, Object> eventDict) {
		if (event == null)
			return 0;

		RecurrenceRule recurrenceRule = event.recurrenceRule();
		if (recurrenceRule == null || !recurrenceRule.isRecurrent())
			return 0;

		int options = EventSaveOptionOnlyThis | EventSaveOptionAllFuture;
		Long startDate = (Long) eventDict.get("start_date");
		List<Long> startDates = event.startDateArray();
		// the last occurrence has no future occurrences to save
		if (startDate != null
				&& startDate.equals(startDates.get(startDates.size() - 1)))
			options = EventSaveOptionOnlyThis;

		if (differs(event.summary(), eventDict.get("summary")))
			return options;
		if (differs(event.location(), eventDict.get("location")))
			return options;
		if (event.allday() != (Boolean) eventDict.get("allday"))
			return options;
		if (differs(event.alarms(), eventDict.get("alarms")))
			return options;
		if (differs(event.desc(), eventDict.get("desc")))
			return options;
		if (differs(event.imageType(), eventDict.get("image_type")))
			return options;

		// When an occurrence was opened, its own start and end are compared, not the series' first
		// ones.
		if (startDate != null) {
			long[] times = event.getTimeForStart(startDate);
			if (times[0] != (Long) eventDict.get("dtstart"))
				return options;
			if (times[1] != (Long) eventDict.get("dtend"))
				return options;
		} else {
			if (event.dtstart() != (Long) eventDict.get("dtstart"))
				return options;
			if (event.dtend() != (Long) eventDict.get("dtend"))
				return options;
		}

		// A changed rule cannot apply to one occurrence alone, which is why only the all-future
		// option is returned.
		if (!recurrenceRule.equals(eventDict.get("recurrence_rule")))
			return EventSaveOptionAllFuture;

		return 0;
	}

	/**
	 * Case-sensitive substring match. An event is added once even when several of its fields
	 * match.
	 */
	private List<TwitcalEvent> filterEventArrayBySearch(
			List<TwitcalEvent> srcEvents, String search) {
		List<TwitcalEvent> result = new ArrayList<TwitcalEvent>();
		for (TwitcalEvent event : srcEvents) {
			String summary = event.summary();
			if (summary != null && summary.indexOf(search) != -1) {
				result.add(event);
				continue;
			}
			String location = event.location();
			if (location != null && location.indexOf(search) != -1) {
				result.add(event);
				continue;
			}
			String desc = event.desc();
			if (desc != null && desc.indexOf(search) != -1)
				result.add(event);
		}
		return result;
	}

	/**
	 * Each fire method builds one event object shared by every listener, and returns at once while
	 * no listener has ever been added.
	 */
	private void fireDateChanged(long oldDate, long newDate) {
		if (_calendarChangeListeners == null)
			return;

		DateChangeEvent e = new DateChangeEvent(this, oldDate, newDate);
		for (CalendarChangeListener listener : _calendarChangeListeners) {
			listener.dateChanged(e);
		}
	}

	private void fireCalendarChanged() {
		if (_calendarChangeListeners == null)
			return;

		CalendarChangeEvent e = new CalendarChangeEvent(this);
		for (CalendarChangeListener listener : _calendarChangeListeners) {
			listener.calendarChanged(e);
		}
	}

	private void fireCalendarManagerInitialized() {
		if (_calendarChangeListeners == null)
			return;

		CalendarChangeEvent e = new CalendarChangeEvent(this);
		for (CalendarChangeListener listener : _calendarChangeListeners) {
			listener.initialized(e);
		}
	}

	private void fireCalendarRemoved(TwitcalCalendar calendar,
			List<TwitcalEvent> removedEvents, boolean changeSyncCalendar) {
		if (_calendarChangeListeners == null)
			return;

		CalendarChangeEvent e = new CalendarChangeEvent(this, calendar,
				removedEvents, changeSyncCalendar);
		for (CalendarChangeListener listener : _calendarChangeListeners) {
			listener.calendarRemoved(e);
		}
	}

	private void fireCalendarUpdated(List<TwitcalCalendar> calendars,
			String source) {
		if (_calendarChangeListeners == null)
			return;

		CalendarChangeEvent e = new CalendarChangeEvent(this, calendars, source);
		for (CalendarChangeListener listener : _calendarChangeListeners) {
			listener.calendarUpdated(e);
		}
	}

	private void fireCalendarUpdated(TwitcalCalendar calendar,
			Map<String, Object> oldValues, Map<String, Object> newValues) {
		if (_calendarChangeListeners == null)
			return;

		CalendarChangeEvent e = new CalendarChangeEvent(this, calendar,
				oldValues, newValues);
		for (CalendarChangeListener listener : _calendarChangeListeners) {
			listener.calendarUpdated(e);
		}
	}

	/**
	 * The exdate form, used by removeEvent to report a cancelled occurrence.
	 */
	private void fireEventChanged(int operation, TwitcalEvent changedEvent,
			TwitcalEvent oldEvent, long exdate, boolean forUploading) {
		if (_eventChangeListeners == null)
			return;

		EventChangeEvent e = new EventChangeEvent(this, operation,
				changedEvent, oldEvent, exdate, forUploading);
		for (EventChangeListener listener : _eventChangeListeners) {
			listener.eventChanged(e);
		}
	}

	private void fireEventChanged(int operation, TwitcalEvent changedEvent,
			TwitcalEvent oldEvent, String source, boolean forUploading) {
		if (_eventChangeListeners == null)
			return;

		EventChangeEvent e = new EventChangeEvent(this, operation,
				changedEvent, oldEvent, source, forUploading);
		for (EventChangeListener listener : _eventChangeListeners) {
			listener.eventChanged(e);
		}
	}

	private void fireEventChanged(int operation, TwitcalEvent changedEvent,
			TwitcalEvent oldEvent, TwitcalCalendar oldCalendar,
			boolean forUploading) {
		if (_eventChangeListeners == null)
			return;

		EventChangeEvent e = new EventChangeEvent(this, operation,
				changedEvent, oldEvent, oldCalendar, forUploading);
		for (EventChangeListener listener : _eventChangeListeners) {
			listener.eventChanged(e);
		}
	}

	/**
	 * Bulk form used by removeEvents; the event object copies the list.
	 */
	private void fireEventsChanged(int operation, List<TwitcalEvent> events,
			String source) {
		if (_eventChangeListeners == null)
			return;

		EventChangeEvent e = new EventChangeEvent(this, operation, events);
		for (EventChangeListener listener : _eventChangeListeners) {
			listener.eventChanged(e);
		}
	}

	private void fireTodayChanged(long oldToday, long newToday) {
		if (_calendarChangeListeners == null)
			return;

		DateChangeEvent e = new DateChangeEvent(this, oldToday, newToday);
		for (CalendarChangeListener listener : _calendarChangeListeners) {
			listener.todayChanged(e);
		}
	}

	/**
	 * Returns the calendars that are not read-only, in display order.
	 */
	public List<TwitcalCalendar> containableCalendars() {
		List<TwitcalCalendar> calendars = new ArrayList<TwitcalCalendar>(
				_calendars.size());
		for (TwitcalCalendar calendar : _calendars) {
			if (isContainableCalendar(calendar))
				calendars.add(calendar);
		}

		return calendars;
	}

	public TwitcalEvent updatedEventByFacebookId(String fbId) {
		for (TwitcalEvent event : _events) {
			if (event.fbId() == null)
				continue;

			if (event.fbId().equals(fbId)
					&& !event.calendar().isFacebookCalendar())
				return event;
		}

		return null;
	}

	public boolean eventLoaded() {
		return _eventLoaded;
	}

	/**
	 * Marks events as loaded at once, before the chain of posted operations finishes. Listeners
	 * learn that loading has ended through initialized.
	 */
	public void initEventArray(boolean resetAlarms) {
		_eventLoaded = true;
		TwitcalMain.postUIOperation(new EventAlarmInitializer(resetAlarms));
	}

	/**
	 * Recomputes today. On the first call, or when the day has not changed, it only refreshes the
	 * day string. On a real day change it drops the index, registers the waiting alarms that the
	 * moved window now covers, and sends todayChanged.
	 */
	public void updateToday() {
		long oldToday = _today;
		_today = CalendarProfile.today();
		_todayString = CalendarProfile.dayStringFromDate(_today);

		if (oldToday == 0 || oldToday == _today)
			return;

		refreshDateInfoArray();
		refreshEventAlarms(false);
		fireTodayChanged(oldToday, _today);
	}

	public long today() {
		return _today;
	}

	public String todayString() {
		return _todayString;
	}

	/**
	 * True for every event when no calendar is selected.
	 */
	public boolean isSelectedEvent(TwitcalEvent event) {
		return _selectedCalendars.size() == 0
				|| _selectedCalendars.contains(event.calendar());
	}

	/**
	 * Matches on the calendar uid, among loaded events only.
	 */
	public List<TwitcalEvent> eventsByCalendar(TwitcalCalendar calendar) {
		List<TwitcalEvent> result = new ArrayList<TwitcalEvent>();
		String calendarUid = calendar.uid();
		for (TwitcalEvent event : _events) {
			if (event.calendar().uid().equals(calendarUid))
				result.add(event);
		}
		return result;
	}

	public int indexOfCalendar(TwitcalCalendar calendar) {
		if (calendar == null)
			return -1;
		return _calendars.indexOf(calendar);
	}

	/**
	 * Reuses a calendar titled with the localized Private string if one exists, so repeated calls
	 * do not create duplicates.
	 */
	public TwitcalCalendar initialCalendar() {
		String title = _context.getResources().getString(R.string.Private);

		TwitcalCalendar calendar = calendarByTitle(title);
		if (calendar != null)
			return calendar;

		return calendarWithTitle(title);
	}

	public boolean isContainableCalendar(TwitcalCalendar calendar) {
		return calendar != null && !calendar.readOnly();
	}

	/**
	 * Moves a calendar in the display order and renumbers every index to match its list position.
	 * Only calendars whose index changed are written back, in one transaction, and the selected
	 * list is re-sorted to the new order. Example: moving from 0 to 2 in A, B, C gives B, C, A,
	 * and all three are renumbered.
	 */
	public void moveCalendarFromIndex(int fromIndex, int toIndex) {
		TwitcalCalendar moveCalendar = _calendars.get(fromIndex);
		List<TwitcalCalendar> removeCalendars = new ArrayList<TwitcalCalendar>();

		if (moveCalendar == null)
			return;

		_calendars.remove(fromIndex);
		_calendars.add(toIndex, moveCalendar);

		for (int i = 0; i < _calendars.size(); ++i) {
			TwitcalCalendar calendar = _calendars.get(i);
			if (calendar.index() != i) {
				calendar.setIndex(i);
				removeCalendars.add(calendar);
			}
		}

		Collections.sort(_selectedCalendars, new Comparator<TwitcalCalendar>() {
			@Override
			public int compare(TwitcalCalendar calendar0,
					TwitcalCalendar calendar1) {
				return calendar0.index() - calendar1.index();
			}
		});

		_databaseHelper.updateCalendarIndices(removeCalendars);
		fireCalendarUpdated(moveCalendar, null, null);
	}

	public long selectedDate() {
		return _selectedDate;
	}

	public List<TwitcalCalendar> selectedCalendars() {
		return _selectedCalendars;
	}

	/**
	 * Counts the events on a day that belong to selected calendars. For example, 5 events with 2
	 * of them in unselected calendars gives 3. A null day gives 0.
	 */
	public int selectedEventCount(DateInfo dateInfo) {
		if (dateInfo == null)
			return 0;

		int eventCount = dateInfo.eventCount();
		if (_selectedCalendars.size() == 0)
			return eventCount;

		for (int i = 0; i < dateInfo.eventCount(); ++i) {
			TwitcalEvent event = dateInfo.eventAtIndex(i);
			if (!_selectedCalendars.contains(event.calendar()))
				--eventCount;
		}

		return eventCount;
	}

	/**
	 * List equality depends on order, so the same calendars in a different order count as a change
	 * and fire calendarChanged.
	 */
	public void setSelectedCalendar(List<TwitcalCalendar> selectedCalendars) {
		if (!_selectedCalendars.equals(selectedCalendars)) {
			_selectedCalendars.clear();
			_selectedCalendars.addAll(selectedCalendars);

			fireCalendarChanged();
		}
	}

	/**
	 * A date of 0 stands for today. Setting the same date again fires nothing.
	 */
	public void setSelectedDate(long date) {
		if (date == 0)
			date = _today;

		if (_selectedDate == date)
			return;

		long oldSelectedDate = _selectedDate;
		_selectedDate = date;
		fireDateChanged(oldSelectedDate, date);
	}

	public static String stringForUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Writes the calendar as it is now and notifies listeners with empty old and new maps, since
	 * no field was compared.
	 */
	public TwitcalCalendar updateCalendar(TwitcalCalendar calendar) {
		Map<String, Object> oldValues = new HashMap<String, Object>();
		Map<String, Object> newValues = new HashMap<String, Object>();

		_databaseHelper.updateCalendar(calendar, calendar);
		fireCalendarUpdated(calendar, oldValues, newValues);
		return calendar;
	}

	/**
	 * Creates a calendar when calendar is null, or updates the given one, from the "title",
	 * "color" and "recipients" keys. A missing title becomes the localized NewCalendar string, and
	 * an empty recipient list is stored as null. Listeners get the old values, or null for a new
	 * calendar, with the dictionary itself as the new values. For a new calendar "color" must be
	 * present, because it is unboxed to int.
	 */
	public TwitcalCalendar updateCalendar(TwitcalCalendar calendar,
			Map<String, Object> dict) {
		String name = (String) dict.get("title");
		Integer color = (Integer) dict.get("color");
		List<String> recipients = (List<String>) dict.get("recipients");
		TwitcalCalendar newCalendar = null;

		if (name == null)
			name = _context.getResources().getString(R.string.NewCalendar);

		Map<String, Object> oldValues = null;
		if (calendar == null) {
			newCalendar = calendarWithTitle(name, color);
			newCalendar
					.setRecipients((recipients == null || recipients.size() == 0) ? null
							: recipients);
		} else {
			newCalendar = calendar;
			oldValues = new HashMap<String, Object>(3);
			oldValues.put("title", calendar.title());
			oldValues.put("color", calendar.color());
			oldValues.put("recipients", calendar.recipients());

			calendar.setTitle(name);
			calendar.setColor((Integer) dict.get("color"));
			calendar
					.setRecipients((recipients == null || recipients.size() == 0) ? null
							: recipients);
		}

		// A new calendar was already inserted by calendarWithTitle, so its row is updated too.
		_databaseHelper.updateCalendar(newCalendar, newCalendar);
		fireCalendarUpdated(newCalendar, oldValues, dict);
		return newCalendar;
	}

	/**
	 * Returns early when nothing changed. Otherwise the maps hold only the changed keys; a
	 * color-only change gives {"color": old} and {"color": new}.
	 */
	public TwitcalCalendar updateCalendar(TwitcalCalendar calendar, String title,
			int color) {
		if (calendar.title().equals(title) && calendar.color() == color)
			return calendar;

		Map<String, Object> oldValues = new HashMap<String, Object>(1);
		Map<String, Object> newValues = new HashMap<String, Object>(1);
		if (!calendar.title().equals(title)) {
			oldValues.put("title", calendar.title());
			newValues.put("title", title);
		}
		if (calendar.color() != color) {
			oldValues.put("color", calendar.color());
			newValues.put("color", color);
		}

		calendar.setTitle(title);
		calendar.setColor(color);

		_databaseHelper.updateCalendar(calendar, calendar);
		fireCalendarUpdated(calendar, oldValues, newValues);
		return calendar;
	}

	/**
	 * Listeners receive the list exactly as passed, while the calendar stores null in place of an
	 * empty list.
	 */
	public TwitcalCalendar updateCalendar(TwitcalCalendar calendar,
			List<String> recipients) {
		Map<String, Object> oldValues = new HashMap<String, Object>(1);
		Map<String, Object> newValues = new HashMap<String, Object>(1);
		oldValues.put("recipients", calendar.recipients());
		newValues.put("recipients", recipients);

		calendar
				.setRecipients((recipients == null || recipients.size() == 0) ? null
						: recipients);

		_databaseHelper.updateCalendar(calendar, calendar);
		fireCalendarUpdated(calendar, oldValues, newValues);
		return calendar;
	}

	/**
	 * Saves the editor dictionary into event, or into a new event when event is null. If the
	 * dictionary's calendar uid is missing or unknown, it returns event without any change. For a
	 * recurring event, saveOption chooses between editing the series in place, splitting it, or
	 * detaching one occurrence. The returned event is the one that now holds the dictionary's
	 * values.
	 */
	public TwitcalEvent updateEvent(TwitcalEvent event,
			Map<String, Object> eventDict, int saveOption) {
		String calendarUid = (String) eventDict.get("calendar");
		if (calendarUid == null)
			return event;

		TwitcalCalendar calendar = calendarByUid(calendarUid);
		if (calendar == null) {
			return event;
		}

		TwitcalCalendar oldCalendar = null;
		if (event != null) {
			oldCalendar = event.calendar();
		}
		// oldCalendar stays non-null only when the event moves to another calendar.
		if (calendar == oldCalendar)
			oldCalendar = null;

		// True when any of these holds: the calendar or the event has recipients, the event has a
		// lastTwittered time, outbound sync is enabled on the new or old calendar, the event has
		// an ennoteId and a lastSaved time, or the event has an fbId while the target calendar is
		// not one where isFacebookCalendar is true.
		boolean forUploading = (calendar.recipientCount() > 0)
				|| (event != null && (event.recipientCount() > 0 || event
						.lastTwittered() != 0))
				|| calendar.isOutboundSyncEnabled()
				|| (oldCalendar != null && oldCalendar.isOutboundSyncEnabled())
				|| (event != null && event.ennoteId() != null
						&& event.ennoteId().length() > 0 && event.lastSaved() != 0)
				|| (event != null && event.fbId() != null
						&& event.fbId().length() > 0 && !calendar
						.isFacebookCalendar());

		// newEvent stays null when the given event itself is updated
		TwitcalEvent newEvent = null;
		TwitcalEvent oldEvent = null;
		if (event == null) {
			newEvent = eventWithCalendar(calendar);
		} else {
			oldEvent = (TwitcalEvent) event.clone();
			removeEventFromDateInfoArray(event);
			if (saveOption != 0) {
				long startDate = (Long) eventDict.get("start_date");
				List<Long> startDates = event.startDateArray();
				// All future, opened from a later occurrence: the original now stops one second
				// before the opened occurrence, and a new event holds the dictionary's values from
				// there on. Opened from the first occurrence, the whole series is edited in place.
				if (saveOption == EventSaveOptionAllFuture) {
					if (startDate != startDates.get(0)) {
						newEvent = eventWithCalendar(calendar);
						newEvent.setRecipients(event.recipients());

						event.setUntil(startDate - 1000);
					}
				} else if (saveOption == EventSaveOptionOnlyThis) {
					newEvent = eventWithCalendar(calendar);
					newEvent.setRecipients(event.recipients());

					eventDict.remove("recurrence_rule");
					eventDict.put("recur_event_id", event.syncId());
					eventDict.put("org_start_time", event
							.startTimeForStartDate(startDate));

					event.addExDate(startDate);
				}
			} else if (event.isRecurrent()) {
				Long startDate = (Long) eventDict.get("dtstart");
				if (startDate != null) {
					eventDict.put("dtstart", CalendarProfile.dateTime(event
							.startDate(), startDate));
				} else
					eventDict.put("dtstart", event.dtstart());

				Long endDate = (Long) eventDict.get("dtend");
				if (endDate != null) {
					if (startDate != null) {
						eventDict.put("dtend", event.dtstart()
								+ (endDate - startDate));
					} else
						eventDict.put("dtend", CalendarProfile.dateTime(event
								.endDate(), endDate));
				} else
					eventDict.put("dtend", event.dtend());
			}
		}

		// In-place edits schedule an upload only when forUploading is set and either a compared
		// field changed or the calendar moved.
		boolean scheduleUploading = true;
		if (newEvent == null) {
			oldEvent = (TwitcalEvent) event.clone();
			if (!forUploading
					|| (!differs(event.summary(), eventDict.get("summary"))
							&& !differs(event.location(), eventDict
									.get("location"))
							&& (!eventDict.containsKey("dtstart") || event
									.dtstart() == (Long) eventDict
									.get("dtstart"))
							&& (!eventDict.containsKey("dtend") || event.dtend() == (Long) eventDict
									.get("dtend"))
							&& (!eventDict.containsKey("allday") || event
									.allday() == (Boolean) eventDict
									.get("allday"))
							&& !differs(event.desc(), eventDict.get("desc"))
							&& !differs(event.imageType(), eventDict
									.get("image_type"))
							&& (!eventDict.containsKey("recurrence_rule") || !differs(
									event.recurrenceRule(),
									eventDict.get("recurrence_rule"))) && oldCalendar == null)) {
				scheduleUploading = false;
			}

			newEvent = event;
		} else {
			// After a split, the shortened or exdated series is re-indexed and saved. It is
			// reported as an UPDATE except in the only-this case. oldEvent is then cleared, so the
			// new event is reported as a plain INSERT.
			if (event != null) {
				addEventToDateInfoArray(event, _dateInfos, true);
				_databaseHelper.updateEvent(event);

				if (!eventDict.containsKey("recur_event_id")) {
					fireEventChanged(EventChangeEvent.UPDATE, event, oldEvent,
							oldCalendar, true);
				}
				oldEvent = null;
			}
		}

		String summary = (String) eventDict.get("summary");
		if (summary == null)
			newEvent.setSummary(_context.getResources().getString(
					R.string.NewEvent));
		else
			newEvent.setSummary(summary);

		newEvent.setLocation((String) eventDict.get("location"));
		newEvent.setAllday((Boolean) eventDict.get("allday"));

		Long startDate = (Long) eventDict.get("dtstart");
		if (startDate != null)
			newEvent.setDtstart(startDate);

		Long endDate = (Long) eventDict.get("dtend");
		if (endDate != null)
			newEvent.setDtend(endDate);

		RecurrenceRule recurrenceRule = (RecurrenceRule) eventDict
				.get("recurrence_rule");
		newEvent.setRecurrenceRule(recurrenceRule);
		newEvent.setAlarms((List<Integer>) eventDict.get("alarms"));

		newEvent.setDesc((String) eventDict.get("desc"));

		String parentsUid = (String) eventDict.get("recur_event_id");
		if (parentsUid != null) {
			newEvent.setRecurringEventId(parentsUid);
			newEvent.setOriginalStartTime((Long) eventDict.get("org_start_time"));
		}

		// A Bitmap under "image" is handed to the event and then recycled. With no Bitmap and no
		// "image_type", the image is cleared; a remaining "image_type" keeps the current image.
		Bitmap image = (Bitmap) eventDict.get("image");
		if (image != null) {
			newEvent.setImage(image);
			image.recycle();
		} else if (eventDict.get("image_type") == null)
			newEvent.setImage(null);

		newEvent.setCalendar(calendar);
		newEvent.setDtstamp(System.currentTimeMillis());

		String ennoteId = (String) eventDict.get("ennote_id");
		if (ennoteId != null)
			newEvent.setEnnoteId(ennoteId);

		// Identity tells a new event from the edited one: a new event needs an insert, while the
		// edited one is updated by uid.
		if (newEvent != event) {
			_databaseHelper.addEvent(newEvent);
		} else {
			_databaseHelper.updateEvent(newEvent);
		}

		// Re-indexing with scheduleAlarm true stores alarms for the next occurrence and registers
		// them if they fall within the window.
		addEventToDateInfoArray(newEvent, _dateInfos, true);
		fireEventChanged(
				newEvent != event ? EventChangeEvent.INSERT
						: EventChangeEvent.UPDATE, newEvent, oldEvent,
				oldCalendar, scheduleUploading);

		return newEvent;
	}

	/**
	 * Treats null and an empty collection as equal, which matters for alarm lists; otherwise it
	 * compares by reference or equals. Null against an empty list is no difference, while null
	 * against "x" is one.
	 */
	private static boolean differs(Object leftValue, Object rightValue) {
		if (leftValue == null && rightValue instanceof Collection) {
			if (((Collection) rightValue).size() == 0)
				return false;
		} else if (rightValue == null && leftValue instanceof Collection) {
			if (((Collection) leftValue).size() == 0)
				return false;
		}

		return !(leftValue == rightValue || (leftValue != null && leftValue
				.equals(rightValue)));
	}

	/**
	 * Clears each event's start date array and drops the whole index, so the next dateInfoArray
	 * call recomputes both. Listeners get initialized as their cue to reload.
	 */
	public void refreshDateInfoArray() {
		for (TwitcalEvent event : _events) {
			event.clearStartDateArray();
		}

		if (_dateInfos != null) {
			_dateInfos = null;
		}

		fireCalendarManagerInitialized();
	}

	/**
	 * Deletes alarm rows whose fire time has passed, optionally re-registers every registered
	 * alarm, then registers waiting rows that fire by the window limit. With confirm set, any
	 * existing PendingIntent is cancelled and set again under the same request code with fresh
	 * extras. FLAG_NO_CREATE makes the lookup return null rather than create a new PendingIntent.
	 */
	public void refreshEventAlarms(boolean confirm) {
		_databaseHelper.removeAlarmsBefore(System.currentTimeMillis());
		if (confirm) {
			List<AlarmInfo> alarmInfoArray = _databaseHelper
					.fetchScheduledAlarms();
			Intent intent = new Intent(_context, AlarmActivity.class);
			for (AlarmInfo alarmInfo : alarmInfoArray) {
				// Rows with request id 0 were never registered; the waiting pass below handles
				// them.
				if (alarmInfo.requestId() == 0)
					continue;

				PendingIntent pendingIntent = PendingIntent
						.getActivity(_context, alarmInfo.requestId(), intent,
								PendingIntent.FLAG_NO_CREATE);
				if (pendingIntent != null) {
					_alarmManager.cancel(pendingIntent);
					Log.d(TAG, "Cancel alarm: " + alarmInfo);
				}

				alarmInfo.setIntentExtras(intent);
				pendingIntent = PendingIntent
						.getActivity(_context, alarmInfo.requestId(), intent, 0);
				_alarmManager.set(AlarmManager.RTC_WAKEUP, alarmInfo.fireDate(),
						pendingIntent);
				Log.d(TAG, "Reset alarm: " + alarmInfo);
			}
		}

		long limitDate = _today + ALARM_LIMIT_DATE * CalendarProfile.DAY_IN_MILLIS;
		limitDate = Math.max(_nearestAlarmScheduledDate, limitDate);

		List<AlarmInfo> alarmInfoArray = _databaseHelper
				.fetchWaitingAlarms(limitDate);
		setAlarms(alarmInfoArray);
	}

	/**
	 * Order matters here. Events and alarm request ids are read before their rows are deleted, so
	 * listeners get the removed events and AlarmManager entries can still be cancelled. The
	 * in-memory lists follow, and the index is dropped so it is rebuilt on demand.
	 */
	public void removeCalendar(TwitcalCalendar calendar, boolean changeSyncCalendar) {
		if (calendar == null)
			return;

		List<TwitcalEvent> removedEvents = _databaseHelper.fetchEventsForCalendar(calendar,
				_calendars);
		int[] requestIds = _databaseHelper.fetchAllAlarmsInCalendar(calendar);
		cancelAlarms(requestIds);

		_databaseHelper.removeCalendarWithEvents(calendar);

		_selectedCalendars.remove(calendar);
		_calendars.remove(calendar);

		// Stepping i back after each removal keeps the next element from being skipped.
		for (int i = 0; i < _events.size(); ++i) {
			TwitcalEvent event = _events.get(i);
			if (event.calendar() == calendar) {
				_events.remove(event);
				--i;
			}
		}

		refreshDateInfoArray();
		fireCalendarRemoved(calendar, removedEvents, changeSyncCalendar);
	}

	/**
	 * Undoes addEventToDateInfoArray for the main index. It cancels the event's registered alarms
	 * and removes the event from each day it covers. Days left empty are dropped from both the
	 * list and the dict, and the event's alarm rows are deleted. Day keys are computed the same
	 * way as when the event was added. The start date array must therefore still describe the
	 * indexed occurrences, so callers run this before they change the event.
	 */
	private void removeEventFromDateInfoArray(TwitcalEvent event) {
		int[] requestIds = _databaseHelper.fetchAllAlarmsInEvent(event);
		cancelAlarms(requestIds);

		List<Long> startDates = event.startDateArray();
		for (long startDate : startDates) {
			DateInfo dateInfo = _dateInfoDict.get(startDate);
			if (dateInfo != null)
				dateInfo.removeEvent(event);

			if (dateInfo != null && dateInfo.eventCount() == 0) {
				_dateInfos.remove(dateInfo);
				_dateInfoDict.remove(startDate);
			}

			int totalDays = event.eventDayCount();
			if (totalDays > 1) {
				Calendar calendar = CalendarProfile.calendar();
				for (int i = 1; i < totalDays; ++i) {
					calendar.setTimeInMillis(startDate);
					calendar.add(Calendar.DAY_OF_MONTH, i);
					long date = calendar.getTimeInMillis();
					dateInfo = _dateInfoDict.get(date);
					if (dateInfo != null)
						dateInfo.removeEvent(event);

					if (dateInfo != null && dateInfo.eventCount() == 0) {
						_dateInfos.remove(dateInfo);
						_dateInfoDict.remove(date);
					}
				}
			}
		}

		if (event.alarms() != null) {
			_databaseHelper.removeAllAlarmsForEvent(event);
		}
	}

	/**
	 * Removes a whole event or part of a recurring one. With option 0, or for an event that does
	 * not recur, the event is deleted. EventSaveOptionAllFuture ends the series one second before
	 * exdate, or deletes it when exdate is the first occurrence. EventSaveOptionOnlyThis excludes
	 * exdate, or deletes the event when it has only one occurrence. The method always returns
	 * true.
	 */
	public boolean removeEvent(TwitcalEvent event, long exdate, int saveOption) {
		boolean confirm = false;
		TwitcalEvent modEvent = null;
		long startDate = 0;
		removeEventFromDateInfoArray(event);

		if (!event.isRecurrent() || saveOption == 0) {
			confirm = true;
		} else {
			List<Long> startDates = event.startDateArray();
			int totalCount = startDates.size();
			int index = startDates.indexOf(exdate);
			if (saveOption == EventSaveOptionAllFuture) {
				if (index != 0) {
					event.setUntil(exdate - 1000);
				} else {
					confirm = true;
				}
			} else if (saveOption == EventSaveOptionOnlyThis) {
				if (totalCount > 1) {
					// modEvent is the series before the exclusion, sent to listeners as the old
					// event. startDate is the cancelled occurrence's start time.
					modEvent = (TwitcalEvent) event.clone();
					event.addExDate(exdate);
					startDate = event.startTimeForStartDate(exdate);
				} else {
					confirm = true;
				}
			}
		}

		if (!confirm) {
			_databaseHelper.updateEvent(event);
			addEventToDateInfoArray(event, _dateInfos, true);
		} else {
			// Deleting a synced series also deletes its detached occurrences, found by a
			// recurringEventId equal to the series' syncId. removeEvents reports them in a
			// notification of their own.
			if (event.isRecurrent() && event.syncId() != null) {
				ArrayList<TwitcalEvent> eventArray = new ArrayList<TwitcalEvent>();
				for (TwitcalEvent changedEvent : _events) {
					if (changedEvent.recurringEventId() != null
							&& changedEvent.recurringEventId().equals(
									event.syncId())) {
						eventArray.add(changedEvent);
					}
				}

				if (eventArray.size() > 0)
					removeEvents(eventArray, null);
			}

			_databaseHelper.removeEvent(event);
			_events.remove(event);
			event.prepareForDeletion();
		}

		// Partial removals are reported as UPDATE, since the event still exists.
		fireEventChanged(confirm ? EventChangeEvent.REMOVE
				: EventChangeEvent.UPDATE, event, modEvent, startDate, true);

		return true;
	}

	/**
	 * Follows the same order as removeCalendar but keeps the calendar. Listeners get
	 * allEventsInCalendarRemoved with the events read before deletion.
	 */
	public void removeAllEventsFromCalendar(TwitcalCalendar calendar) {
		List<TwitcalEvent> events = _databaseHelper.fetchEventsForCalendar(calendar,
				_calendars);
		int[] requestIds = _databaseHelper.fetchAllAlarmsInCalendar(calendar);
		cancelAlarms(requestIds);

		_databaseHelper.removeAllEventsInCalendar(calendar);

		for (int i = 0; i < _events.size(); ++i) {
			TwitcalEvent event = _events.get(i);
			if (event.calendar() == calendar) {
				_events.remove(event);
				--i;
			}
		}

		refreshDateInfoArray();
		fireAllEventsInCalendarRemoved(events);
	}

	public void removeChangeListener(CalendarChangeListener listener) {
		if (_calendarChangeListeners == null)
			return;

		_calendarChangeListeners.remove(listener);
	}

	public void removeEventChangeListener(EventChangeListener listener) {
		if (_eventChangeListeners == null)
			return;

		_eventChangeListeners.remove(listener);
	}

	private void fireAllEventsInCalendarRemoved(List<TwitcalEvent> removedEvents) {
		if (_eventChangeListeners == null)
			return;

		EventChangeEvent e = new EventChangeEvent(this, EventChangeEvent.REMOVE,
				removedEvents);
		for (EventChangeListener listener : _eventChangeListeners) {
			listener.allEventsInCalendarRemoved(e);
		}
	}

	/**
	 * Each event leaves the index, the database and memory before the single bulk REMOVE
	 * notification is sent.
	 */
	public void removeEvents(List<TwitcalEvent> events, String source) {
		for (TwitcalEvent event : events) {
			removeEventFromDateInfoArray(event);
			_databaseHelper.removeEvent(event);
			_events.remove(event);
			event.prepareForDeletion();
		}

		fireEventsChanged(EventChangeEvent.REMOVE, events, source);
	}

	/**
	 * Takes the next request code, wrapping from Integer.MAX_VALUE back to 1. This way 0, which
	 * marks unregistered rows, is never used. The alarm is set with RTC_WAKEUP, and the row gets
	 * its id, matched by fire time, event uid and start date.
	 */
	private void setAlarm(AlarmInfo alarmInfo) {
		if (_lastAlarmRequestId == Integer.MAX_VALUE)
			_lastAlarmRequestId = 0;

		++_lastAlarmRequestId;

		Intent intent = new Intent(_context, AlarmActivity.class);
		// The intent carries the id the alarm is registered under.
		alarmInfo.setRequestId(_lastAlarmRequestId);
		alarmInfo.setIntentExtras(intent);

		PendingIntent pendingIntent = PendingIntent.getActivity(_context,
				_lastAlarmRequestId, intent, 0);
		_alarmManager.set(AlarmManager.RTC_WAKEUP, alarmInfo.fireDate(),
				pendingIntent);
		_databaseHelper.updateAlarmRequestId(alarmInfo, _lastAlarmRequestId);

		Log.d(TAG, "Set alarm: " + alarmInfo);
	}

	private void setAlarms(List<AlarmInfo> alarms) {
		for (AlarmInfo alarmInfo : alarms) {
			setAlarm(alarmInfo);
		}
	}

	/**
	 * Called during loading for recurrent events that have alarms. It is skipped when any alarm
	 * row already exists for the event, so reloading does not add duplicates. Otherwise it stores
	 * alarms for the first occurrence from today that yields notifications, and registers them if
	 * they fall within the window.
	 */
	public void setAlarmsForRecurrentEvent(TwitcalEvent event) {
		if (_databaseHelper.hasAlarmsForEvent(event))
			return;

		long limitDate = _today + ALARM_LIMIT_DATE * CalendarProfile.DAY_IN_MILLIS;
		limitDate = Math.max(_nearestAlarmScheduledDate, limitDate);
		List<Long> startDates = event.startDateArray();
		for (long startDate : startDates) {
			if (startDate < _today)
				continue;

			List<AlarmInfo> alarmInfoArray = event
					.localNotificationsOnStartDate(startDate);
			if (alarmInfoArray != null && alarmInfoArray.size() > 0) {
				_databaseHelper.addAlarms(alarmInfoArray);
				if (startDate <= limitDate) {
					setAlarms(alarmInfoArray);
				}
				break;
			}
		}
	}

	/**
	 * An unknown frequency falls back to index 0 of the label table.
	 */
	public static CharSequence labelStringForRecurFreq(String freq) {
		Resources res = _context.getResources();
		int index = RecurrenceRule.freqIndex(freq);
		if (index == -1)
			index = 0;
		return res.getString(_recurFreqLabelResIds[index]);
	}

	public static CharSequence labelStringForRecurInterval(String freq,
			int interval) {
		Resources res = _context.getResources();
		int index = RecurrenceRule.freqIndex(freq);
		if (index == -1)
			index = 0;
		// The interval label resource is a format string that takes the interval as its argument.
		return String.format(res.getString(_recurIntervalLabelResIds[index]),
				interval);
	}

	public static CalendarManager defaultCalendarManager() {
		return _defaultCalendarManager;
	}

	/**
	 * Starting dictionary for the calendar editor. A new calendar gets no title and the next
	 * color, and recipients are included only when set.
	 */
	public Map<String, Object> newCalendarDict(TwitcalCalendar calendar) {
		Map<String, Object> dict = new HashMap<String, Object>(4);
		String title = (calendar == null) ? null : calendar.title();
		int color = (calendar == null) ? ColorManager.defaultColorManager()
				.nextColor() : calendar.color();
		List<String> recipients = (calendar == null) ? null : calendar
				.recipients();

		if (title != null)
			dict.put("title", title);

		dict.put("color", color);

		if (recipients != null)
			dict.put("recipients", recipients);

		return dict;
	}

	/**
	 * The image is recycled after it is handed to the event, so the caller must not use it
	 * afterwards. Listeners get an UPDATE with no old copy.
	 */
	public void updateEvent(TwitcalEvent event, Bitmap image, String source) {
		event.setImage(image);
		image.recycle();
		save(event);

		fireEventChanged(EventChangeEvent.UPDATE, event, null, source, true);
	}

	public void save(TwitcalEvent event) {
		_databaseHelper.updateEvent(event);
	}

	/**
	 * Writes the calendar row only and sends no notification.
	 */
	public void save(TwitcalCalendar calendar) {
		save(calendar, (List<TwitcalEvent>) null);
	}

	/**
	 * Writes each calendar, then sends a single calendarUpdated for all of them.
	 */
	public void save(List<TwitcalCalendar> calendars, String source) {
		for (TwitcalCalendar calendar : calendars) {
			save(calendar, (List<TwitcalEvent>) null);
		}

		fireCalendarUpdated(calendars, source);
	}

	public void save(TwitcalCalendar calendar, List<TwitcalEvent> events) {
		if (calendar != null) {
			_databaseHelper.updateCalendar(calendar);
		}

		if (events != null) {
			for (TwitcalEvent event : events) {
				_databaseHelper.updateEvent(event);
			}
		}
	}

	/**
	 * Imports one event, given as a dictionary keyed by iCalendar property names, into calendar.
	 * It updates the event with that UID or creates a new one. It returns null without any change
	 * when UID or DTSTART is missing, and a STATUS of CANCELLED removes an existing event and
	 * returns null.
	 */
	public TwitcalEvent importEventFromDictionary(Map<String, Object> eventDict,
			TwitcalCalendar calendar) {
		TwitcalEvent event = null;
		int eventFlags;

		String eventUid = (String) eventDict.get("UID");
		if (eventUid == null)
			return null;

		event = eventByUid(eventUid);
		if ("CANCELLED".equals(eventDict.get("STATUS"))) {
			if (event != null) {
				removeEventFromDateInfoArray(event);
				String source = (String) eventDict.get("DataSource");
				_databaseHelper.removeEvent(event);
				_events.remove(event);

				fireEventChanged(EventChangeEvent.REMOVE, event, null, source,
						true);
			}

			return null;
		}

		// The CANCELLED check comes first, so a cancellation without times still deletes the
		// event.
		if (eventDict.get("DTSTART") == null)
			return null;

		TwitcalEvent oldEvent = null;
		if (event == null) {
			eventFlags = 1;
			event = eventWithCalendar(calendar);
			event.setUid(eventUid);
		} else {
			eventFlags = 0;
			oldEvent = (TwitcalEvent) event.clone();
			// The event leaves the index before its fields change, so its old occurrences can
			// still be found and removed.
			removeEventFromDateInfoArray(event);
			event.setCalendar(calendar);
		}

		event.setFrom((String) eventDict.get("X-INFT-FROM"));

		Long longValue;
		longValue = (Long) eventDict.get("DTSTAMP");
		event.setDtstamp((longValue == null) ? System.currentTimeMillis()
				: longValue);
		longValue = (Long) eventDict.get("DTSTART");
		event.setDtstart((longValue == null) ? 0 : longValue);
		longValue = (Long) eventDict.get("DTEND");
		// A missing DTEND makes a zero-length event at DTSTART.
		event.setDtend((longValue == null) ? event.dtstart() : longValue);

		event.setDesc((String) eventDict.get("DESCRIPTION"));
		event.setLocation((String) eventDict.get("LOCATION"));
		event.setSummary((String) eventDict.get("SUMMARY"));

		RecurrenceRule recurrenceRule = null;
		String recurrenceFreq = (String) Tools.getKeyPath(eventDict,
				"RRULE.FREQ");
		if (recurrenceFreq != null && recurrenceFreq.length() != 0) {
			recurrenceRule = new RecurrenceRule(recurrenceFreq);

			longValue = (Long) Tools.getKeyPath(eventDict, "RRULE.UNTIL");
			if (longValue != null)
				recurrenceRule.setUntil(longValue);

			String stringValue;
			// COUNT and INTERVAL arrive as strings and are parsed with Integer.parseInt, which
			// throws NumberFormatException on non-numeric text.
			stringValue = (String) Tools.getKeyPath(eventDict, "RRULE.COUNT");
			if (stringValue != null)
				recurrenceRule.setCount(Integer.parseInt(stringValue));

			stringValue = (String) Tools.getKeyPath(eventDict,
					"RRULE.INTERVAL");
			if (stringValue != null)
				recurrenceRule.setInterval(Integer.parseInt(stringValue));

			stringValue = (String) Tools.getKeyPath(eventDict, "RRULE.BYDAY");
			if (stringValue != null)
				recurrenceRule.setByDay(new RecurrenceRule.ByDay(stringValue));

			stringValue = (String) Tools
					.getKeyPath(eventDict, "RRULE.BYMONTH");
			// BYMONTH tokens that are not numbers (left at 0) or that fall outside 1 to 12 are
			// logged and dropped, and the rest are sorted. For example, "3,13,x,1" gives [1, 3].
			if (stringValue != null) {
				String[] tokens = stringValue.split(",");
				List<Integer> items = new ArrayList<Integer>(tokens.length);
				for (String token : tokens) {
					int value = 0;
					try {
						value = Integer.parseInt(token);
					} catch (NumberFormatException ex) {
					}
					if (1 <= value && value <= 12)
						items.add(value);
					else
						Log.e(TAG, "invalid ByMonth token," + token);
				}

				if (items.size() > 0) {
					Collections.sort(items);
					recurrenceRule.setByMonths(items);
				}
			}

			stringValue = (String) Tools.getKeyPath(eventDict, "RRULE.WKST");
			if (stringValue != null)
				recurrenceRule.setWKSTString(stringValue);
		}
		event.setRecurrenceRule(recurrenceRule);

		Collection<Long> exdateArray = (Collection<Long>) eventDict
				.get("EXDATE");
		event.setRecurExdate(exdateArray);

		if (eventDict.containsKey("RECEVENT")) {
			String recurEventId = (String) eventDict.get("RECEVENT");
			event.setRecurringEventId(recurEventId);
			if (eventDict.containsKey("ORGSTART")) {
				longValue = (Long) eventDict.get("ORGSTART");
				event.setOriginalStartTime(longValue);
			}
		}

		event.setAllday((Boolean) eventDict.get("allday"));
		event.setTwitterName((String) eventDict.get("X-INFT-TWITTERSCREENNAME"));
		// Every imported event is marked unseen.
		event.setUnseen(true);
		event.setSyncId((String) eventDict.get("sync_id"));
		longValue = (Long) eventDict.get("last_sync");
		event.setLastSync((longValue == null) ? 0 : longValue);

		event.setFbId((String) eventDict.get("fb_id"));
		longValue = (Long) eventDict.get("last_updated");
		event.setLastUpdated((longValue == null) ? 0 : longValue);
		event.setRsvp((String) eventDict.get("rsvp"));
		event.setVenue((String) eventDict.get("venue"));

		longValue = (Long) eventDict.get("android_id");
		if (longValue != null)
			event.setAndroidId(longValue);

		// The Evernote note an event came from, by which the next sync finds it again.
		String ennoteId = (String) eventDict.get("ennote_id");
		if (ennoteId != null)
			event.setEnnoteId(ennoteId);

		String source = (String) eventDict.get("DataSource");
		// Image data is taken from the dictionary except when the DataSource entry equals the
		// constant compared here.
		if (!"DATASOURCE_GOOGLE".equals(source))
			event.setImageData((byte[]) eventDict.get("X-INFT-IMAGE"),
					(String) eventDict.get("imageType"));

		// The event is indexed before its row is written. An eventFlags value of 1 means the event
		// is new and needs an insert.
		addEventToDateInfoArray(event, _dateInfos, true);

		if (eventFlags != 0) {
			_databaseHelper.addEvent(event);
			fireEventChanged(EventChangeEvent.INSERT, event, null, source, true);
		} else {
			_databaseHelper.updateEvent(event);
			fireEventChanged(EventChangeEvent.UPDATE, event, oldEvent, source,
					true);
		}

		return event;
	}

	public void finishImportEvents() {
	}

	/**
	 * Creates an event with a fresh uid in calendar and adds it to _events at once. The caller
	 * must still fill it in, index it and write it to the database.
	 */
	private TwitcalEvent eventWithCalendar(TwitcalCalendar calendar) {
		TwitcalEvent event = new TwitcalEvent();
		event.setCalendar(calendar);
		event.setUid(stringForUuid());
		event.setDtstamp(System.currentTimeMillis());
		_events.add(event);

		return event;
	}

	/**
	 * Its methods open the database through the static _databaseHelper rather than through this.
	 * WHERE clauses are built by concatenation, and text values pass through quote.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		// Quotes a value as an SQL string literal; null becomes 'null'.
		private static String quote(String value) {
			return DatabaseUtils.sqlEscapeString(String.valueOf(value));
		}

		/**
		 * Reads every alarm row of the cursor, looking up the column indexes once, and then closes
		 * the cursor. An empty cursor gives an empty list.
		 */
		private List<AlarmInfo> cursorToAlarms(Cursor cursor) {
			List<AlarmInfo> alarms = new ArrayList<AlarmInfo>();

			if (cursor.moveToFirst()) {
				int fireDateColumn = cursor.getColumnIndex("frdt");
				int requestIdColumn = cursor.getColumnIndex("reqid");
				int eventUidColumn = cursor.getColumnIndex("event");
				int calendarUidColumn = cursor.getColumnIndex("calendar");
				int eventDateColumn = cursor.getColumnIndex("stdt");
				int repeatColumn = cursor.getColumnIndex("repeat");
				int contentTypeColumn = cursor.getColumnIndex("ctype");
				int contentDataColumn = cursor.getColumnIndex("content");

				do {
					long fireDate = cursor.getLong(fireDateColumn);
					int requestId = cursor.getInt(requestIdColumn);
					String eventUid = cursor.getString(eventUidColumn);
					String calendarUid = cursor.getString(calendarUidColumn);
					long eventDate = cursor.getLong(eventDateColumn);
					boolean repeat = cursor.getInt(repeatColumn) != 0;
					int contentType = cursor.getInt(contentTypeColumn);
					byte[] contentData = cursor.getBlob(contentDataColumn);

					alarms.add(new AlarmInfo(fireDate, requestId, calendarUid,
							eventUid, eventDate, repeat, contentType, contentData));
				} while (cursor.moveToNext());
			}
			cursor.close();

			return alarms;
		}

		/**
		 * The array is sized from getCount and filled in cursor order; the cursor is closed
		 * afterwards.
		 */
		private int[] cursorToAlarmRequestIds(Cursor cursor) {
			int[] requestIds = new int[cursor.getCount()];
			if (cursor.moveToFirst()) {
				int i = 0;
				int requestIdColumn = cursor.getColumnIndex("reqid");
				do {
					requestIds[i++] = cursor.getInt(requestIdColumn);
				} while (cursor.moveToNext());
			}
			cursor.close();

			return requestIds;
		}

		/**
		 * A non-null uid or calendar is applied to every row without reading that column.
		 * Otherwise each row's calendar uid is matched against calendars, and the calendar is left
		 * null when none matches. The cursor is closed before returning.
		 */
		private List<TwitcalEvent> cursorToEvents(Cursor cursor, String uid,
				TwitcalCalendar calendar, List<TwitcalCalendar> calendars) {
			List<TwitcalEvent> events = new ArrayList<TwitcalEvent>();
			boolean uidMissed = (uid == null);
			boolean calendarMissed = (calendar == null);
			if (cursor.moveToFirst()) {
				int uidColumn = cursor.getColumnIndex("uid");
				int calendarColumn = cursor.getColumnIndex("calendar");
				int descColumn = cursor.getColumnIndex("desc");
				int dtstartColumn = cursor.getColumnIndex("dtstart");
				int dtendColumn = cursor.getColumnIndex("dtend");
				int locationColumn = cursor.getColumnIndex("location");
				int summaryColumn = cursor.getColumnIndex("summary");
				int dtstampColumn = cursor.getColumnIndex("dtstamp");
				int recurrenceRuleColumn = cursor.getColumnIndex("recurrence_rule");
				int recurExdateColumn = cursor.getColumnIndex("recur_exdate");
				int alldayColumn = cursor.getColumnIndex("allday");
				int tweetColumn = cursor.getColumnIndex("tweet");
				int fromColumn = cursor.getColumnIndex("_from");
				int twitterNameColumn = cursor.getColumnIndex("twitter_name");
				int unseenColumn = cursor.getColumnIndex("unseen");
				int ennoteIdColumn = cursor.getColumnIndex("ennote_id");
				int syncDataColumn = cursor.getColumnIndex("sync_data");
				int imageTypeColumn = cursor.getColumnIndex("image_type");

				do {
					if (uidMissed) {
						uid = cursor.getString(uidColumn);
					}
					if (calendarMissed) {
						String calendarUid = cursor.getString(calendarColumn);
						calendar = null;
						for (TwitcalCalendar c : calendars) {
							if (c.uid().equals(calendarUid)) {
								calendar = c;
								break;
							}
						}
					}

					String desc = cursor.getString(descColumn);
					long dtstart = cursor.getLong(dtstartColumn);
					long dtend = cursor.getLong(dtendColumn);
					String location = cursor.getString(locationColumn);
					String summary = cursor.getString(summaryColumn);
					long dtstamp = cursor.getLong(dtstampColumn);
					byte[] recurrenceRuleData = cursor
							.getBlob(recurrenceRuleColumn);
					byte[] exdateData = cursor.getBlob(recurExdateColumn);
					List<Long> exdateArray = null;
					if (exdateData != null) {
						exdateArray = SerializeUtil.deserializeLongArray(exdateData);
					}
					boolean allday = cursor.getInt(alldayColumn) != 0;
					String tweet = cursor.getString(tweetColumn);
					String from = cursor.getString(fromColumn);
					String twitterName = cursor.getString(twitterNameColumn);
					boolean unseen = cursor.getInt(unseenColumn) != 0;
					String ennoteId = cursor.getString(ennoteIdColumn);
					byte[] syncData = cursor.getBlob(syncDataColumn);
					String imageType = cursor.getString(imageTypeColumn);

					TwitcalEvent event = new TwitcalEvent();
					event.setUid(uid);
					event.setDesc(desc);
					event.setDtstart(dtstart);
					event.setDtend(dtend);
					event.setLocation(location);
					event.setSummary(summary);
					event.setDtstamp(dtstamp);
					if (recurrenceRuleData != null) {
						RecurrenceRule recurrenceRule = new RecurrenceRule();
						recurrenceRule.deserialize(recurrenceRuleData);
						event.setRecurrenceRule(recurrenceRule);
					}
					event.setRecurExdate(exdateArray);
					event.setAllday(allday);
					event.setCalendar(calendar);

					event.setTweet(tweet);
					event.setFrom(from);
					event.setTwitterName(twitterName);
					event.setUnseen(unseen);
					event.setEnnoteId(ennoteId);
					if (syncData != null) {
						EventSyncData eventSyncData = new EventSyncData();
						eventSyncData.deserialize(syncData);
						event.setSyncData(eventSyncData);
					}
					event.setImageType(imageType);

					events.add(event);
				} while (cursor.moveToNext());
			}
			cursor.close();

			return events;
		}

		/**
		 * Inserts one row per alarm. A failed insert is logged and the loop goes on, so only part
		 * of the set may be stored.
		 */
		void addAlarms(List<AlarmInfo> alarms) {
			SQLiteDatabase database = _databaseHelper.getWritableDatabase();
			for (AlarmInfo alarm : alarms) {
				ContentValues values = new ContentValues();
				values.put("frdt", alarm.fireDate());
				values.put("calendar", alarm.calendarUid());
				values.put("event", alarm.eventUid());
				values.put("stdt", alarm.eventStartDate());
				// Not yet registered, which fetchWaitingAlarms selects by reqid=0.
				values.put("reqid", 0);
				values.put("repeat", alarm.eventRecurrent() ? 1 : 0);
				values.put("ctype", alarm.contentType());
				values.put("content", alarm.getContentData());

				try {
					if (database.insert(ALARMS_TABLE_NAME, null, values) < 0) {
						Log.e(TAG, "Failed to add alarm: " + alarm);
					}
					Log.d(TAG, "Create alarm: " + alarm);
				} catch (SQLException ex) {
					Log.e(TAG, "Failed to add alarm: " + alarm);
				}
			}
		}

		/**
		 * A null first argument tells updateCalendar to insert.
		 */
		void addCalendar(TwitcalCalendar calendar) {
			updateCalendar(null, calendar);
		}

		void addEvent(TwitcalEvent event) {
			_updateEvent(event, false);
		}

		/**
		 * Appends calendars to the given list in _index order. The sync data column is named
		 * "sycndata" here, in the table definition and in updateCalendar, and the three must stay
		 * the same.
		 */
		void fetchAllCalendars(List<TwitcalCalendar> calendars) {
			SQLiteDatabase database = _databaseHelper.getReadableDatabase();
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(CALENDARS_TABLE_NAME);
			Cursor cursor = builder.query(database, null, null, null, null,
					null, "_index ASC");

			if (cursor.moveToFirst()) {
				int uidColumn = cursor.getColumnIndex("uid");
				int titleColumn = cursor.getColumnIndex("title");
				int colorColumn = cursor.getColumnIndex("color");
				int dtstampColumn = cursor.getColumnIndex("dtstamp");
				int indexColumn = cursor.getColumnIndex("_index");
				int syncDataColumn = cursor.getColumnIndex("sycndata");

				do {
					String uid = cursor.getString(uidColumn);
					String title = cursor.getString(titleColumn);
					int color = cursor.getInt(colorColumn);
					long dtstamp = cursor.getLong(dtstampColumn);
					int index = cursor.getInt(indexColumn);
					byte[] syncData = cursor.getBlob(syncDataColumn);

					TwitcalCalendar calendar = new TwitcalCalendar();
					calendar.setUid(uid);
					calendar.setTitle(title);
					calendar.setColor(color);
					calendar.setDtstamp(dtstamp);
					calendar.setIndex(index);

					if (syncData != null) {
						CalendarSyncData calendarSyncData = new CalendarSyncData();
						calendarSyncData.deserialize(syncData);
						calendar.setSyncData(calendarSyncData);
					}

					calendars.add(calendar);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		/**
		 * Only registered alarms, with reqid not 0, have an AlarmManager entry to cancel.
		 */
		int[] fetchAllAlarmsInCalendar(TwitcalCalendar calendar) {
			SQLiteDatabase database = _databaseHelper.getReadableDatabase();
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(ALARMS_TABLE_NAME);

			Cursor cursor = builder.query(database, new String[] { "reqid" },
					"calendar=" + quote(calendar.uid()) + " AND reqid!=0", null,
					null, null, "frdt ASC");

			return cursorToAlarmRequestIds(cursor);
		}

		int[] fetchAllAlarmsInEvent(TwitcalEvent event) {
			SQLiteDatabase database = _databaseHelper.getReadableDatabase();
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(ALARMS_TABLE_NAME);

			Cursor cursor = builder.query(database, new String[] { "reqid" },
					"event=" + quote(event.uid()) + " AND reqid!=0", null, null,
					null, "frdt ASC");

			return cursorToAlarmRequestIds(cursor);
		}

		/**
		 * A null calendar selects every event; results are ordered by dtstart.
		 */
		List<TwitcalEvent> fetchEventsForCalendar(TwitcalCalendar calendar,
				List<TwitcalCalendar> calendars) {
			SQLiteDatabase database = _databaseHelper.getReadableDatabase();
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(EVENTS_TABLE_NAME);

			Cursor cursor = builder.query(database, null,
					(calendar == null) ? null : ("calendar="
							+ quote(calendar.uid())), null, null, null,
					"dtstart ASC");
			return cursorToEvents(cursor, null, calendar, calendars);
		}

		List<TwitcalEvent> fetchEventsForENnoteId(String ennoteId,
				List<TwitcalCalendar> calendars) {
			SQLiteDatabase database = _databaseHelper.getReadableDatabase();
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(EVENTS_TABLE_NAME);

			Cursor cursor = builder.query(database, null, "ennote_id="
					+ quote(ennoteId), null, null, null, "dtstart ASC");
			return cursorToEvents(cursor, null, null, calendars);
		}

		List<TwitcalEvent> fetchEventsForSyncId(String syncId,
				List<TwitcalCalendar> calendars) {
			SQLiteDatabase database = _databaseHelper.getReadableDatabase();
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(EVENTS_TABLE_NAME);

			Cursor cursor = builder
					.query(database, null, "sync_id=" + quote(syncId), null,
							null, null, "dtstart ASC");
			return cursorToEvents(cursor, null, null, calendars);
		}

		List<TwitcalEvent> fetchEventsForUid(String eventUid,
				List<TwitcalCalendar> calendars) {
			SQLiteDatabase database = _databaseHelper.getReadableDatabase();
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(EVENTS_TABLE_NAME);

			Cursor cursor = builder.query(database, null, "uid="
					+ quote(eventUid), null, null, null, "dtstart ASC");
			return cursorToEvents(cursor, eventUid, null, calendars);
		}

		List<AlarmInfo> fetchScheduledAlarms() {
			SQLiteDatabase database = _databaseHelper.getReadableDatabase();
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(ALARMS_TABLE_NAME);

			Cursor cursor = builder.query(database, null, "reqid!=0", null,
					null, null, "frdt ASC");
			return cursorToAlarms(cursor);
		}

		/**
		 * Selects events that end today or later, plus every recurring event whatever its end,
		 * since a series' first dtend does not bound its later occurrences.
		 */
		List<TwitcalEvent> fetchUpcomingEvents(List<TwitcalCalendar> calendars) {
			SQLiteDatabase database = _databaseHelper.getReadableDatabase();
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(EVENTS_TABLE_NAME);

			Cursor cursor = builder.query(database, null, "dtend>="
					+ CalendarProfile.today() + " OR recurrence_rule NOT NULL",
					null, null, null, "dtstart ASC");
			return cursorToEvents(cursor, null, null, calendars);
		}

		/**
		 * A limitDate of 0 returns every waiting alarm.
		 */
		List<AlarmInfo> fetchWaitingAlarms(long limitDate) {
			SQLiteDatabase database = _databaseHelper.getReadableDatabase();
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(ALARMS_TABLE_NAME);

			Cursor cursor = builder.query(database, null,
					(limitDate != 0) ? ("reqid=0 AND frdt <= " + limitDate)
							: "reqid=0", null, null, null, "frdt ASC");

			return cursorToAlarms(cursor);
		}

		/**
		 * The three deletes run in one transaction. On SQLException nothing is committed and the
		 * error is only logged.
		 */
		void removeCalendarWithEvents(TwitcalCalendar calendar) {
			SQLiteDatabase database = _databaseHelper.getWritableDatabase();
			database.beginTransaction();

			try {
				database.compileStatement(
						"delete from " + ALARMS_TABLE_NAME + " where calendar="
								+ quote(calendar.uid())).execute();
				database.compileStatement(
						"delete from " + EVENTS_TABLE_NAME + " where calendar="
								+ quote(calendar.uid())).execute();
				database.compileStatement(
						"delete from " + CALENDARS_TABLE_NAME + " where uid="
								+ quote(calendar.uid())).execute();

				database.setTransactionSuccessful();
			} catch (SQLException ex) {
				Log.e(TAG, "Failed to delete calendar and events: "
						+ calendar.uid(), ex);
			} finally {
				database.endTransaction();
			}
		}

		void removeEvent(TwitcalEvent event) {
			SQLiteDatabase database = _databaseHelper.getWritableDatabase();
			database.beginTransaction();

			try {
				database.compileStatement(
						"delete from " + ALARMS_TABLE_NAME + " where event="
								+ quote(event.uid())).execute();
				database.compileStatement(
						"delete from " + EVENTS_TABLE_NAME + " where uid="
								+ quote(event.uid())).execute();
				database.setTransactionSuccessful();
			} catch (SQLException ex) {
				Log.e(TAG, "Failed to delete event: " + event.uid(), ex);
			} finally {
				database.endTransaction();
			}
		}

		void removeAllAlarmsForEvent(TwitcalEvent event) {
			SQLiteDatabase database = _databaseHelper.getWritableDatabase();
			database.delete(ALARMS_TABLE_NAME, "event=" + quote(event.uid()),
					null);
		}

		void removeAllEventsInCalendar(TwitcalCalendar calendar) {
			SQLiteDatabase database = _databaseHelper.getWritableDatabase();
			database.beginTransaction();

			try {
				database.compileStatement(
						"delete from " + ALARMS_TABLE_NAME + " where calendar="
								+ quote(calendar.uid())).execute();
				database.compileStatement(
						"delete from " + EVENTS_TABLE_NAME + " where calendar="
								+ quote(calendar.uid())).execute();

				database.setTransactionSuccessful();
			} catch (SQLException ex) {
				Log.e(TAG, (new StringBuilder())
						.append("Failed to delete events in calendar: ")
						.append(calendar.uid()).toString(), ex);
			} finally {
				database.endTransaction();
			}
		}

		void removeAlarmsBefore(long time) {
			SQLiteDatabase database = _databaseHelper.getWritableDatabase();
			database.delete(ALARMS_TABLE_NAME, (new StringBuilder())
					.append("frdt < ").append(time).toString(), null);
		}

		/**
		 * Returns the earliest registered fire time strictly after time. MIN over no rows yields
		 * NULL, which gives 0.
		 */
		long nearestScheduledAlarmFireDate(long time) {
			SQLiteDatabase db = _databaseHelper.getReadableDatabase();
			long fireDate = 0;
			String sql = (new StringBuilder())
					.append("SELECT MIN(frdt) FROM ").append(ALARMS_TABLE_NAME)
					.append(" WHERE reqid!=0 AND frdt > ").append(time)
					.toString();
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				if (!cursor.isNull(0)) {
					fireDate = cursor.getLong(0);
				}
				cursor.close();
			}
			return fireDate;
		}

		/**
		 * True when any alarm row exists for the event's uid, registered or not.
		 */
		boolean hasAlarmsForEvent(TwitcalEvent event) {
			SQLiteDatabase db = _databaseHelper.getReadableDatabase();
			boolean hasAlarms = false;
			String sql = (new StringBuilder())
					.append("SELECT COUNT(*) FROM ").append(ALARMS_TABLE_NAME)
					.append(" WHERE event=").append(quote(event.uid()))
					.toString();
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				hasAlarms = count != 0;
				cursor.close();
			}

			return hasAlarms;
		}

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Rows are matched by fire time, event uid and start date. The in-memory AlarmInfo gets
		 * the id even when no row matched.
		 */
		void updateAlarmRequestId(AlarmInfo alarmInfo, int requestId) {
			SQLiteDatabase database = _databaseHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("reqid", requestId);

			try {
				if (database.update(ALARMS_TABLE_NAME, values, (new StringBuilder())
						.append("frdt=").append(alarmInfo.fireDate())
						.append(" AND event=").append(quote(alarmInfo.eventUid()))
						.append(" AND stdt=").append(alarmInfo.eventStartDate())
						.toString(), null) <= 0) {
					Log.e(TAG, "Failed to update alarm: " + alarmInfo);
				}
			} catch (SQLException ex) {
				Log.e(TAG, "Failed to update alarm: " + alarmInfo);
			}
			alarmInfo.setRequestId(requestId);
		}

		/**
		 * With fromUpdate false, the row is inserted with the event's uid. With true, the uid is
		 * left out of the values and used to find the row to update. The recurrence rule and sync
		 * data are stored as serialized blobs, and booleans as 0 or 1.
		 */
		void _updateEvent(TwitcalEvent event, boolean fromUpdate) {
			SQLiteDatabase database = _databaseHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			if (!fromUpdate) {
				values.put("uid", event.uid());
			}

			values.put("desc", event.desc());
			values.put("dtstart", event.dtstart());
			values.put("dtend", event.dtend());
			values.put("location", event.location());
			values.put("calendar", event.calendar().uid());
			values.put("summary", event.summary());
			values.put("dtstamp", event.dtstamp());
			values.put("recurrence_rule",
					(event.recurrenceRule() == null) ? null : event
							.recurrenceRule().serialize());
			values.put("recur_exdate",
					SerializeUtil.serializeLongArray(event.recurExdate()));
			values.put("allday", event.allday() ? 1 : 0);
			values.put("tweet", event.tweet());
			values.put("_from", event.from());
			values.put("twitter_name", event.twitterName());
			values.put("unseen", event.unseen() ? 1 : 0);
			values.put("ennote_id", event.ennoteId());
			values.put("sync_id", event.syncId());
			values
					.put("sync_data",
							(event.syncData() == null) ? null : event
									.syncData().serialize());
			values.put("image_type", event.imageType());

			if (!fromUpdate) {
				try {
					if (database.insert(EVENTS_TABLE_NAME, null, values) < 0) {
						Log.e(TAG, "Failed to add event: " + event.uid());
					}
				} catch (SQLException ex) {
					Log.e(TAG, "Failed to add event: " + event.uid(), ex);
				}
			} else {
				try {
					if (database.update(EVENTS_TABLE_NAME, values, (new StringBuilder())
							.append("uid=").append(quote(event.uid()))
							.toString(), null) <= 0) {
						Log.e(TAG, "Failed to update event: " + event.uid());
					}
				} catch (SQLException ex) {
					Log.e(TAG, "Failed to update event: " + event.uid(), ex);
				}
			}
		}

		void updateCalendar(TwitcalCalendar calendar) {
			updateCalendar(calendar, calendar);
		}

		/**
		 * With a null first argument, the second calendar is inserted as a new row including its
		 * uid. Otherwise the row with the first calendar's uid gets the second calendar's values.
		 */
		void updateCalendar(TwitcalCalendar uSingleCalendar, TwitcalCalendar nSingleCalendar) {
			SQLiteDatabase database = _databaseHelper.getWritableDatabase();
			ContentValues values = new ContentValues();

			if (uSingleCalendar == null) {
				values.put("uid", nSingleCalendar.uid());
			}
			values.put("title", nSingleCalendar.title());
			values.put("color", nSingleCalendar.color());
			values.put("dtstamp", nSingleCalendar.dtstamp());
			values.put("_index", nSingleCalendar.index());
			values.put("sycndata",
					(nSingleCalendar.syncData() == null) ? null : nSingleCalendar
							.syncData().serialize());

			if (uSingleCalendar == null) {
				try {
					if (database.insert(CALENDARS_TABLE_NAME, null, values) < 0) {
						Log.e(TAG,
								(new StringBuilder())
										.append("Failed to add calendar: ")
										.append(nSingleCalendar.uid())
										.toString());
					}
				} catch (SQLException ex) {
					Log.e(TAG,
							(new StringBuilder())
									.append("Failed to add calendar: ")
									.append(nSingleCalendar.uid()).toString(), ex);
				}
			} else {
				try {
					if (database.update(CALENDARS_TABLE_NAME, values,
							(new StringBuilder()).append("uid=")
									.append(quote(uSingleCalendar.uid()))
									.toString(), null) <= 0) {
						Log.e(TAG,
								(new StringBuilder())
										.append("Failed to update calendar: ")
										.append(uSingleCalendar.uid())
										.toString());
					}
				} catch (SQLException ex) {
					Log.e(TAG,
							(new StringBuilder())
									.append("Failed to update calendar: ")
									.append(uSingleCalendar.uid()).toString(), ex);
				}
			}
		}

		/**
		 * One prepared statement is rebound for each calendar inside a transaction. Either every
		 * index is written or, on SQLException, none is.
		 */
		void updateCalendarIndices(List<TwitcalCalendar> calendars) {
			SQLiteDatabase database = _databaseHelper.getWritableDatabase();
			database.beginTransaction();
			try {
				SQLiteStatement sql = database.compileStatement((new StringBuilder())
						.append("update ").append(CALENDARS_TABLE_NAME)
						.append(" set _index = ? where uid = ?").toString());
				for (TwitcalCalendar calendar : calendars) {
					sql.bindLong(1, calendar.index());
					sql.bindString(2, calendar.uid());
					sql.execute();
				}
				database.setTransactionSuccessful();
			} catch (SQLException ex) {
				Log.e(TAG, "Failed to update calendar's index", ex);
			} finally {
				database.endTransaction();
			}
		}

		void updateEvent(TwitcalEvent event) {
			_updateEvent(event, true);
		}

		/**
		 * Creates the calendars and events tables, each keyed by uid, then the alarms table, which
		 * has no key.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL((new StringBuilder())
					.append("CREATE TABLE ")
					.append(CALENDARS_TABLE_NAME)
					.append(" (uid TEXT PRIMARY KEY,title TEXT,color INTEGER,dtstamp INTEGER,_index INTEGER,sycndata BLOB);")
					.toString());
			db.execSQL((new StringBuilder())
					.append("CREATE TABLE ")
					.append(EVENTS_TABLE_NAME)
					.append(" (uid TEXT PRIMARY KEY,desc TEXT,dtstart INTEGER,dtend INTEGER,location TEXT,summary TEXT,dtstamp INTEGER,recurrence_rule BLOB,recur_exdate BLOB,allday INTEGER,calendar TEXT,tweet TEXT,_from TEXT,twitter_name TEXT,unseen INTEGER,ennote_id TEXT,sync_id TEXT,sync_data BLOB,image_type TEXT);")
					.toString());
			createAlarmTable(db);
		}

		private void createAlarmTable(SQLiteDatabase db) {
			db.execSQL((new StringBuilder())
					.append("CREATE TABLE ")
					.append(ALARMS_TABLE_NAME)
					.append(" (frdt INTEGER,reqid INTEGER,event TEXT,calendar TEXT,stdt INTEGER,repeat INTEGER,ctype INTEGER,content BLOB);")
					.toString());
		}

		/**
		 * The step from version 3 to 4 only adds the alarms table and keeps the data. Any other
		 * step drops the calendars and events tables and recreates every table through onCreate.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion == 3 && newVersion == 4) {
				Log.w(TAG, (new StringBuilder())
						.append("Upgrading database from version ")
						.append(oldVersion).append(" to ").append(newVersion)
						.append(", which will create alarm table").toString());
				createAlarmTable(db);
			} else {
				Log.w(TAG, (new StringBuilder())
						.append("Upgrading database from version ")
						.append(oldVersion).append(" to ").append(newVersion)
						.append(", which will destroy all old data").toString());
				db.execSQL((new StringBuilder()).append("DROP TABLE IF EXISTS ")
						.append(CALENDARS_TABLE_NAME).toString());
				db.execSQL((new StringBuilder()).append("DROP TABLE IF EXISTS ")
						.append(EVENTS_TABLE_NAME).toString());
				onCreate(db);
			}
		}
	}

	/**
	 * Runs at each scheduled midnight. It moves to the UI thread, updates today, and schedules
	 * itself for the following midnight, so the chain continues for as long as each run completes.
	 */
	private class NotifyMidnightHandler implements Runnable {
		@Override
		public void run() {
			TwitcalMain.postUIOperation(new Runnable() {
				@Override
				public void run() {
					updateToday();

					TwitcalMain.scheduleUIOperation(new NotifyMidnightHandler(),
							nextMidnight(_today));
				}
			});
		}
	}

}
