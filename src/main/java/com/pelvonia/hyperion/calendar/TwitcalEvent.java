/*
 * Models one calendar event: its times, all-day flag, recurrence rule, excluded dates, alarms,
 * sync fields and an image kept as a file named from the uid and image type. Sync-related values
 * (ids, timestamps, alarms, reminders, recipients, tweet) live in an EventSyncData object that
 * each setter creates on first use. Occurrence start dates are derived from the recurrence rule
 * minus the excluded dates and cached in _startDateArray; setters that change start, end, rule,
 * until or exdates drop that cache. Static helpers decode bitmaps downsampled to fit 1024 pixels,
 * convert duration strings to seconds and back, and build localized alarm text. initialize must
 * run first, because alarm text, all-day labels and image type lookups read the static context and
 * type table it fills.
 */
package com.pelvonia.hyperion.calendar;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;

import com.pelvonia.hyperion.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TwitcalEvent implements Cloneable {
	static final public String UID = "uid"; 
	static final public String SUMMARY = "summary";
	static final public String LOCATION = "location";
	static final public String DTSTAMP = "dtstamp";
	static final public String DTSTART = "dtstart";
	static final public String DTEND = "dtend";
	static final public String ALLDAY = "allday";	
	static final public String DESC = "desc";
	static final public String SYNC_DATA = "sync_data";
	static final public String FROM = "_from";
	static final public String IMAGE_TYPE = "image_type";

	static final public String IMAGE = "image";
	static final public String RECURRENCE_RULE = "recurrence_rule";
	static final public String RECUR_EXDATE = "recur_exdate";

	static final public String ENNOTE_ID = "ennote_id";
	static final public String LAST_SHARED = "last_shared";
	static final public String TWITTER_NAME = "twitter_name";
	static final public String LAST_TWITTERED = "last_twittered";
	static final public String UNSEEN = "unseen";
	static final public String IMAGE_FILE = "imageFile";
	static final public String RECUR_FREQ = "recur_freq";
	static final public String RECUR_UNTIL = "recur_until";
	static final public String ORIGINAL_START_TIME = "org_start_time";
	static final public String START_DATE = "start_date";
	static final public String SYNC_ID = "sync_id";
	static final public String RSVP = "rsvp";
	static final public String VENUE = "venue";
	static final public String ALARMS = "alarms";
	static final public String RECIPIENTS = "recipients";
	static final public String RECURRING_EVENT_ID = "recur_event_id";

	/**
	 * Canonical image type values; the chosen one becomes the file extension in imageFile and is
	 * what _imageTypeDict maps to.
	 */
	static final public String IMAGE_JPEG = "jpg";
	static final public String IMAGE_PNG = "png";
	static final public String IMAGE_GIF = "gif";
	static final public String IMAGE_UNKNOWN = "unkown";
	
	static final public String TWEET = "tweet";
	static final public String CALENDAR = "calendar";
	
	/**
	 * Aspect ratio that updateIcon treats as square; wider images are fitted by width, taller ones
	 * by height.
	 */
	static final public float IMAGE_ASPECTS = 1.0f;	//	aspects ratio of the image
	static final private String TAG = "SnapCal.Event";
	private static final String UTC_DATE_TIME_FORMAT = "yyyyMMdd'T'kkmmss'Z'";
	private static final String DATE_TIME_FORMAT = "yyyyMMdd'T'kkmmss";
	private static final String DATE_FORMAT = "yyyyMMdd";

	/**
	 * Decodes in two passes: the first reads only the bounds, the second decodes with a
	 * power-of-two sample size. The sample size starts at 2, so even small images come back
	 * halved, and doubles until both sides fit 1024. For 5000x3000, 2 gives 2500 and 4 gives 1250,
	 * both too wide, and 8 gives 625x375, so the decode uses 8. Bounds below zero mean the stream
	 * could not be decoded, and null is returned.
	 */
	static public Bitmap loadBitmap(Uri uri, ContentResolver resolver) throws IOException {
		InputStream imageStream = resolver.openInputStream(uri);
		Bitmap order = null;

        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        sizeOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no bitmap is built; only outWidth and outHeight are filled
        // in.
        BitmapFactory.decodeStream(imageStream,null,sizeOptions);
        imageStream.close();
    
        int width = sizeOptions.outWidth;
        int height = sizeOptions.outHeight;
        if (width < 0 || height < 0) 
        	return null;

        final int maxImagHeight = 1024;
        final int maxImagWidth = 1024;

        
        int sampleSize = 2;
        while (width/sampleSize > maxImagWidth ||
        	height/sampleSize > maxImagHeight) {
        	sampleSize *= 2;
        }
        sizeOptions.inJustDecodeBounds = false;
        sizeOptions.inSampleSize = sampleSize;
      
        // The first pass consumed the stream, so a fresh one is opened for the real decode.
        imageStream = resolver.openInputStream(uri);
        try {
        	order = BitmapFactory.decodeStream(imageStream,null,sizeOptions);
        }
        finally {
        	imageStream.close();
        }
		return order;
	}
	
	/**
	 * Same two-pass downsampling as the Uri version, reading from a file path; loadImage uses this
	 * for the stored image.
	 */
	static public Bitmap loadBitmap(String fileName) {
        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        sizeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, sizeOptions);

        int width = sizeOptions.outWidth;
        int height = sizeOptions.outHeight;
        if (width < 0 || height < 0) 
        	return null;
        
        final int maxImagHeight = 1024;
        final int maxImagWidth = 1024;
        
        int sampleSize = 2;
        while (width/sampleSize > maxImagWidth ||
        	height/sampleSize > maxImagHeight) {
        	sampleSize *= 2;
        }
        sizeOptions.inJustDecodeBounds = false;
        sizeOptions.inSampleSize = sampleSize;
      
        return BitmapFactory.decodeFile(fileName, sizeOptions);
	}
	
	/**
	 * Same two-pass downsampling as the Uri version, decoding from memory.
	 */
	static public Bitmap loadBitmap(byte[] bytes) {
        BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
        sizeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sizeOptions);

        int width = sizeOptions.outWidth;
        int height = sizeOptions.outHeight;
        if (width < 0 || height < 0) 
        	return null;
        
        final int maxImagHeight = 1024;
        final int maxImagWidth = 1024;
        
        int sampleSize = 2;
        while (width/sampleSize > maxImagWidth ||
        	height/sampleSize > maxImagHeight) {
        	sampleSize *= 2;
        }
        sizeOptions.inJustDecodeBounds = false;
        sizeOptions.inSampleSize = sampleSize;
      
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sizeOptions);
	}
	
@SuppressLint("UseSparseArrays")
public Map<Integer,List<String> > remindersDict() {
	List<String> reminders = reminders();
	if (reminders == null || reminders.size() == 0) {
		return null;
	}

	Map<Integer,List<String> > reminderDict = new HashMap<Integer,List<String> >(5);
	for (String reminder : reminders) {
		// A double space yields an empty middle token, giving length 3, so such an entry is
		// dropped.
		String[] mins_medium = reminder.split(" ");
		if (mins_medium.length == 2) {
			String mins = mins_medium[0];
			String medium = mins_medium[1];
			int sec = Integer.parseInt(mins) * 60;
			List<String> mediums = reminderDict.get(sec);
			if (mediums == null) {
				mediums = new ArrayList<String>(2);
				reminderDict.put(sec, mediums);
			}
			mediums.add(medium);
			Collections.sort(mediums);
		}
	}
	return reminderDict;
}
	
/**
 * Joins one localized description per alarm with a bare comma; an empty list gives an empty
 * string.
 */
public static String localizedAlarmsDescription(List<Integer> alarms) {
	StringBuilder sb = new StringBuilder();
	for (int alarm : alarms) {
		if (sb.length() > 0) {
			sb.append(',');
		}
		sb.append(localizedAlarmDescription(alarm));
	}
	return sb.toString();
}

/**
 * Inverse of remindersDict. Keys are sorted ascending so the shortest lead times are kept when the
 * total passes 5 entries, counting each medium separately. Seconds divide down to whole minutes,
 * so 90 becomes "1". For example 600 to [email, popup] gives "10 email" and "10 popup". An empty
 * map clears the reminders.
 */
public void setRemindersWithDict(Map<Integer,List<String> > reminderDict) {
	int count = reminderDict.size();
	if (count == 0) {
		setReminders(null);
		return;
	}
	
	List<String> reminders = new ArrayList<String>(count);

	Integer[] tmpKeys = new Integer[0];
	Integer[] secs = reminderDict.keySet().toArray(tmpKeys);
	
	//	sort, after max 5 reminders are stored
	Arrays.sort(secs);
	int index = 0;
   	for (int sec : secs) {
   		int mins = sec / 60;
   		List<String> mediums = reminderDict.get(sec);
   		for (String medium : mediums) {
   			reminders.add(String.valueOf(mins) + " " + medium);
   			// The inner break only leaves the medium loop; the check after it stops the outer key
   			// loop.
   			if (++index >= 5) {
   				break;
   			}
   		}
   		if (index >= 5) {
   			break;
   		}
   	}
   	setReminders(reminders);
}

	/**
	 * Stores the shared static context and fills the table that maps lowercase extensions to
	 * canonical types, so "jpeg" and "jpg" both map to "jpg". Repeated calls overwrite the same
	 * entries.
	 */
	static public void initialize(Context context) {
		_context = context;
		_imageTypeDict.put(IMAGE_JPEG, IMAGE_JPEG);
		_imageTypeDict.put("jpeg", IMAGE_JPEG);
		_imageTypeDict.put(IMAGE_PNG, IMAGE_PNG);
		_imageTypeDict.put("gif", IMAGE_GIF);
	}
	
	/**
	 * Picks a phrase by range, rounding counts up: 90 seconds gives (89)/60+1 = 2 minutes, and
	 * 7200 gives (7199)/3600+1 = 2 hours. Values from 3541 to 3600 read as one hour, and values
	 * above 82800 up to 86400 read as one day. A negative value falls into the first "minute
	 * before" branch.
	 */
	public static String localizedAlarmDescription(final int sec) {
		Resources resources = _context.getResources();
		if (sec == 0) {
			return resources.getString(R.string.Ondateofevent);
		} else if (sec <= 60) {
			return resources.getString(R.string._minutebefore);
		} else if (sec <= 3600 - 60) {
			return resources.getString(R.string._minutesbefore, (sec-1) / 60 + 1);
		} else if (sec <= 3600) {
			return resources.getString(R.string._hourbefore);
		} else if (sec <= 24*3600 - 3600) {
			return resources.getString(R.string._hoursbefore, (sec-1) / 3600 + 1);
		} else if (sec <= 24*3600) {
			return resources.getString(R.string._daybefore);
		} else {
			return resources.getString(R.string._daysbefore, (sec-1) / (24*3600) + 1);
		}
	}
	
	/**
	 * Parses durations such as "P1DT2H" or "-PT15M" into seconds, with an optional sign before the
	 * 'P'. W, D, H, M and S multiply the digits that come before them, and M always means minutes.
	 * The result is 0 for an empty string, a lone sign, a missing 'P', any other letter, or a
	 * designator with no digits. For example "-P1DT2H30M" gives 86400+7200+1800 = 95400, returned
	 * as -95400.
	 */
	public static int secWithDuration(String duration) {
		int length = duration.length();
		if (length < 1) {
			return 0;
		}
		
		boolean negative = false;
	
		int index = 0;
		int fields = 0;
	
		char chr = duration.charAt(index);
		if (chr == '+') {
			if (1 < length) {
				chr = duration.charAt(1);
				index = 2;
			}
			else {
				return 0;
			}
		}
		else if (chr == '-') {
			if (1 < length) {
				chr = duration.charAt(1);
				index = 2;
				negative = true;
			}
			else {
				return 0;
			}
		}
		else {
			// Without a sign, the first character itself must be the 'P', and scanning resumes
			// after it.
			index = 1;
		}
	
		if (chr != 'P') {
			return 0;
		}
	
		// token marks where the current run of digits began; it moves past each designator.
		int token = index;
    
		int sec = 0;
		int result = 0;
    
		for ( ; index < length; index++) {
			chr = duration.charAt(index);
			if ('0' <= chr && chr <= '9') {
				continue;
			}
	
			switch (chr)
			{
			case 'W':
				sec = 7 * 24 * 3600;
				break;
			case 'T':
				sec = 1;
				break;
			case 'D':
				sec = 24 * 3600;
				break;
			case 'H':
				sec = 3600;
				break;
			case 'M':
				sec = 60;
				break;
			case 'S':
				sec = 1;
				break;
			default:
				//	invalid character
				return 0;
			}
			// 'T' only separates date and time parts and carries no number, so it adds nothing and
			// just moves token.
			if (chr != 'T') {
				String digits = duration.substring(token, index);
				try {
					result += Integer.parseInt(digits) * sec;
				}
				catch (NumberFormatException e) {
					return 0;
				}
			}
			token = index + 1;
		}
	
		if (negative) {
			return -result;
		}
		return result;
	}
	
	/**
	 * Builds a duration string that secWithDuration reads back to the same seconds. The thresholds
	 * are strictly greater-than, so exactly 86400 gives "PT24H", 3600 gives "PT60M" and 60 gives
	 * "PT60S". 90061 gives "P1DT1H1M1S". Whole days such as 172800 give "P2D" with no 'T', because
	 * nothing remains.
	 */
	static public String durationWithSec(int sec) {
		if (sec == 0) {
			return "PT0S";
		}
	
		StringBuilder sb = new StringBuilder(16);
		int value;
	
		if (sec < 0) {
			sb.append("-P");
			value = -sec;
		}
		else {
			sb.append('P');
			value = sec;
		}
	
		if (value > 24 * 3600) {
			sb.append(value / 24 / 3600);
			sb.append('D');
			value = value % (24 * 3600);
		}
	
		if (value > 0) {
			sb.append('T');
			if (value > 3600) {
				sb.append(value / 3600);
				sb.append('H');
				value = value % 3600;
			}
			if (value > 60) {
				sb.append(value / 60);
				sb.append('M');
				value = value % 60;
			}
			if (value > 0) {
				sb.append(value);
				sb.append('S');
			}
		}
		return sb.toString();
	}
	
	/// instance variables
	private String _uid;
	private String _summary;
	private String _location;
	private long _dtstamp;
	private long _dtstart;
	private long _dtend;
	private boolean _allday;
	private String _desc;
	private String _imageType;
	private RecurrenceRule _recurrenceRule;	//	recurrence rule
	private EventSyncData _syncData;
	/**
	 * Cached day span; 0 means not yet computed, and the start, end and all-day setters reset it.
	 */
	private int _eventDayCount;
	/**
	 * Excluded occurrence dates; startDateArray matches them by exact equality against the rule's
	 * dates.
	 */
	private List<Long> _recurExdate;
	private String _from;
	private String _ennoteId;
	private String _twitterName;
	private boolean _unseen;
	/**
	 * Scaled thumbnail that the collector may clear; icon() rebuilds it from the image file when
	 * needed.
	 */
	private SoftReference<Bitmap> _icon;
	private String _rsvp;
	private String _venue;
	private TwitcalCalendar _calendar;

	/**
	 * null means stale; startDateArray rebuilds it on demand.
	 */
	private List<Long> _startDateArray;		//	next start dates

	/**
	 * Shared by all events and set only by initialize; resource lookups fail until it is set.
	 */
	private static Context _context;
	
	private static final Map<String, String> _imageTypeDict = new HashMap<String, String>();
	
	private static final int MAX_IMAGE_HEIGHT = 1024;
	private static final int MAX_IMAGE_WIDTH = 1024;
	/**
	 * Length of the thumbnail's longer side in pixels.
	 */
	private static int ICON_SIZE = 86;
	
	//	copy with its own lists, sync data and recurrence rule
	@Override
	public Object clone() {
		try {
			// super.clone copies fields shallowly, so strings, _icon and _calendar stay shared
			// with the copy.
			TwitcalEvent event = (TwitcalEvent) super.clone();
			if (_recurExdate != null) {
				event._recurExdate = new ArrayList<Long>(_recurExdate);
			}
			if (_syncData != null) {
				event._syncData = (EventSyncData) _syncData.clone();
			}
			if (_recurrenceRule != null) {
				event._recurrenceRule = (RecurrenceRule) _recurrenceRule.clone();
			}
			if (_startDateArray != null) {
				event._startDateArray = new ArrayList<Long>(_startDateArray);
			}
			return event;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	//	start date
	public long startDate() {
		return CalendarProfile.date(_dtstart);
	}

	//	start time on the given date
	public long startTimeForStartDate(long fromDate) {
		return CalendarProfile.dateTime(fromDate, _dtstart);
	}

	//	end date
	public long endDate() {
		return CalendarProfile.date(_dtend);
	}

	//	end date of the occurrence starting on fromDate
	public long endDateForStartDate(long fromDate) {
		// A one-day event ends on its start date; otherwise the day count minus one is added, so a
		// three-day event starting on day D ends on D plus 2.
		int eventDayCount = eventDayCount();
		if (eventDayCount <= 1) {
			return fromDate;
		}

		Calendar cal = CalendarProfile.calendar();
		cal.setTimeInMillis(fromDate);
		cal.add(Calendar.DATE, eventDayCount-1);

		return cal.getTimeInMillis();
	}

	//	end time of the occurrence starting on fromDate
	public long endTimeForStartDate(long fromDate) {
		// All-day occurrences end at midnight after their last day, fromDate plus the day count.
		// Timed occurrences take the hour and minute of _dtend and place them on the last day of
		// the occurrence, so a two-day event ending at 10:30 ends at 10:30 on the day after
		// fromDate. Seconds come from fromDate.
		int eventDayCount = eventDayCount();

		Calendar cal = CalendarProfile.calendar();

		if (_allday) {
			cal.setTimeInMillis(fromDate);
			cal.add(Calendar.DATE, eventDayCount);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
		}
		else {
			cal.setTimeInMillis(_dtend);

			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);

			cal.setTimeInMillis(fromDate);
			if (eventDayCount > 1) {
				cal.add(Calendar.DATE, eventDayCount-1);
			}
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
		}

		return cal.getTimeInMillis();
	}

	/**
	 * Computed lazily and clamped to at least 1, so an end equal to or before the start still
	 * counts as one day.
	 */
	public int eventDayCount() {
		if (_eventDayCount == 0) {
			_eventDayCount = CalendarProfile.daysBetween(_dtstart, _dtend);
			if (_eventDayCount <= 0) {
				_eventDayCount = 1;
			}
		}
		return _eventDayCount;
	}

	public String dayStringForDtstart() {
		return CalendarProfile.dayStringFromDate(_dtstart);
	}
	
	//	return start and end time
	public long[] getTimeForStart(long fromDate) {
		// For recurring events, fromDate is first passed through the rule's adjustedDate together
		// with the event's first date.
		if (_recurrenceRule != null) {
			fromDate = _recurrenceRule.adjustedDate(fromDate, startDate());
		}
		long[] times = {startTimeForStartDate(fromDate),
				endTimeForStartDate(fromDate) };
		return times;
	}

	//	time range string
	public String timeStringForStartDate(long from, long to) {
		// Shows whether the event starts, continues or ends within the displayed day from..to. "<"
		// marks the start and ">" marks the end, and "--" means it continues past that side. Timed
		// single-day events show start and end times. Multi-day events show the start time on the
		// first day, the time of dtend on the last day and dashes between. The all-day branch
		// needs initialize to have set the context.
		int eventDayCount = eventDayCount();
    
		if (allday()) {
			String allday = _context.getResources().getString(R.string.Event_allday);
			if (eventDayCount == 1) {
				return "< " + allday + " >";
			}
			else if (CalendarProfile.isSameDay(from, to)) {
				return "< " + allday + " --";
			}
			else if (CalendarProfile.isSameDay(to, endDateForStartDate(from))) {
				return "-- " + allday + " >";
			}
			else {
				return "-- " + allday + " --";
			}
		}

		if (eventDayCount == 1) {
			return String.format("%s - %s",
					CalendarProfile.startTimeStringFromDate(dtstart()),
					CalendarProfile.endTimeStringFromDate(dtend()));
		}
		else if (CalendarProfile.isSameDay(from, to)) {
			return CalendarProfile.startTimeStringFromDate(dtstart()) + " ---     ";
		}
		else if (CalendarProfile.isSameDay(to, endDateForStartDate(from))) {
			return "     --- " + CalendarProfile.startTimeStringFromDate(dtend());
		}
		else {
			return "  --------  ";
		}
	}

		//	dtstamp
	public long dtstamp() {
		return _dtstamp;
	}

	public void setDtstamp(long dtstamp) {
		_dtstamp = dtstamp;
	}

	//	dtstart
	public final long dtstart() {
		return _dtstart;
	}

	public void setDtstart(long dtstart) {
		_dtstart = dtstart;
		// Both derived values depend on the start, so they are reset here.
		_eventDayCount = 0;
		//	clear cache
		_startDateArray = null;
	}

	//	dtend
	public final long dtend() {
		return _dtend;
	}

	public void setDtend(long dtend) {
		_dtend = dtend;
		_eventDayCount = 0;
		//	clear cache
		_startDateArray = null;
	}

	//	allday
	public boolean allday() {
		return _allday;
	}
	
	public void setAllday(boolean allday) {
		_allday = allday;
		_eventDayCount = 0;
	}
	
	//	from
	public final String from() {
		return _from;
	}

	public void setFrom(String from) {
		// Empty strings are stored as null, so callers only need to test for null; the other text
		// setters that use this pattern behave the same way.
		_from = from == null || from.length() == 0 ? null : from;
	}

	//	location
	public final String location() {
		return _location;
	}

	public void setLocation(String location) {
		_location = location == null || location.length() == 0 ? null : location;
	}

	//	ennoteId
	public final String ennoteId() {
		return _ennoteId;
	}

	public void setEnnoteId(String ennoteId) {
		_ennoteId = ennoteId;
	}

	//	uid
	public final String uid() {
		return _uid;
	}

	public void setUid(String uid) {
		_uid = uid;
	}

	//	summary
	public final String summary() {
		return _summary;
	}

	public void setSummary(String summary) {
		_summary = summary == null || summary.length() == 0 ? null : summary;
	}

		//	description
	public final String desc() {
		return _desc;
	}

	public void setDesc(String desc) {
		_desc = desc == null || desc.length() == 0 ? null : desc;
	}

	//	image type
	public String imageType() {
		return _imageType;
	}

	public void setImageType(String imageType) {
		// Only the stored type changes; an existing image file keeps its old name, and imageFile
		// will then point to a different path.
		_imageType = imageType == null || imageType.length() == 0 ? null : imageType;
	}

	//	recurrence rule
	public RecurrenceRule recurrenceRule() {
		return _recurrenceRule;
	}

	public void setRecurrenceRule(RecurrenceRule recurrenceRule) {
		_recurrenceRule = recurrenceRule;
	//	clear cache
		_startDateArray = null;
	}

	/**
	 * Builds a recurrence rule value of the form FREQ=...;UNTIL or
	 * COUNT;INTERVAL;BYDAY;BYMONTH;WKST. UNTIL takes precedence over COUNT, and COUNT, INTERVAL
	 * and WKST appear only when they differ from their default (count above 1, interval above 1,
	 * wkst not 1). For example, a rule with count 5, interval 2 and no until gives
	 * "FREQ=...;COUNT=5;INTERVAL=2". Returns null without a rule.
	 */
	public String rrule() {
		if (_recurrenceRule == null) {
			return null;
		}
    
		StringBuilder json = new StringBuilder("FREQ=");
		json.append(_recurrenceRule.frequency());

		long until = _recurrenceRule.until();
		if (until != 0) {
			json.append(";UNTIL=");
			if (allday()) {
				// All-day UNTIL is written as a plain date in the default time zone.
				json.append(DateFormat.format(DATE_FORMAT, until));
			}
			else {
				// UNTIL with a Z is in UTC, as IcsSerializer reads it back.
				Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				utc.setTimeInMillis(until);
				json.append(DateFormat.format(UTC_DATE_TIME_FORMAT, utc));
			}
		}
		else if (_recurrenceRule.count() > 1) {
			json.append(";COUNT=");
			json.append(_recurrenceRule.count());
		}
    
		int interval = _recurrenceRule.interval();
		if (interval > 1) {
			json.append(";INTERVAL=");
			json.append(interval);
		}
    
		//	BYDAY
		RecurrenceRule.ByDay byday = _recurrenceRule.byDay();
		if (byday != null) {
			json.append(";BYDAY=");
			json.append(byday.BYDAYString());
		}
    
		List<Integer> byMonth = _recurrenceRule.byMonths();
		if (byMonth != null && byMonth.size() > 0){
			json.append(";BYMONTH=");
			StringBuilder sb = new StringBuilder();
		
			for (int month : byMonth) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(month);
			}
			json.append(sb.toString());
		}
		if (_recurrenceRule.wkst() != 1) {
			json.append(";WKST=");
			json.append(_recurrenceRule.WKSTString());
		}
		return json.toString();
	}

	//	Recur-exdate in case of recurrent
	public List<Long> recurExdate() {
		return _recurExdate;
	}
	
	/**
	 * Replaces the contents of the existing list rather than swapping it, so a list previously
	 * returned by recurExdate sees the change. A null argument leaves an empty list, not null.
	 */
	public void setRecurExdate(Collection<Long> recur_exdate) {
		if (_recurExdate == null) {
			_recurExdate = new ArrayList<Long>();
		}
		else {
			_recurExdate.clear();
		}
		if (recur_exdate != null) {
			_recurExdate.addAll(recur_exdate);
		}
		
		_startDateArray = null;
	}

	/**
	 * Updates the cache in place instead of dropping it. Dates already present are added again.
	 */
	public void addExDate(long out_date) {
		if (_recurExdate == null) {
			_recurExdate = new ArrayList<Long>();
		}
		_recurExdate.add(out_date);

		//	delete cache
		if (_startDateArray != null) {
			// The long argument boxes to Long, so this removes by value, not by index.
			_startDateArray.remove(out_date);
		}
	}
	
	/**
	 * Appends comma-separated excluded dates: plain dates for all-day events, otherwise each
	 * date's start time in local form without a zone suffix. Returns the same builder; nothing is
	 * appended when there are none.
	 */
	public StringBuilder appendExdates(StringBuilder sb) {
		if (_recurExdate != null && _recurExdate.size() > 0) {
			int i = 0;
			for (long date : _recurExdate) {
			    if (i++ > 0) {
			        sb.append(',');
			    }
    		    if (allday()) {
    		        sb.append(DateFormat.format(DATE_FORMAT, date));
    		    }
    		    else {
    		        sb.append(DateFormat.format(DATE_TIME_FORMAT, startTimeForStartDate(date)));
    		    }
			}
		}
		return sb;
	}

	public boolean isRecurrent() {
		// Counts as recurrent only if more than one occurrence survives the excluded dates, and it
		// builds the occurrence cache as a side effect.
		return (_recurrenceRule != null && _recurrenceRule.isRecurrent() && startDateArray().size() > 1);
	}
	
	/**
	 * Inclusive overlap test: an occurrence spanning startDate to its end date touches the range
	 * when it starts on or before toDate and ends on or after fromDate.
	 */
	public boolean occursBetween(long fromDate, long toDate) {
		for (long startDate : startDateArray()) {
			if (fromDate <= endDateForStartDate(startDate) && 
					startDate <= toDate) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the cached list itself. A non-recurring event has only its start date. A recurring
	 * one walks from the rule's adjusted start through nextDate, up to maxRecurrenceCount
	 * candidates. Excluded dates are skipped but still use up the count, and a 0 from nextDate
	 * ends the walk early.
	 */
	public List<Long> startDateArray() {
		if (_startDateArray != null) {
			return _startDateArray;
		}

		long firstDate = startDate();
		if (_recurrenceRule == null || !_recurrenceRule.isRecurrent()) {
			_startDateArray = new ArrayList<Long>(1);
			_startDateArray.add(firstDate);
		}
		else {
			int count = _recurrenceRule.maxRecurrenceCount();
			long date = _recurrenceRule.adjustedStartDate(firstDate);

			_startDateArray = new ArrayList<Long>(count);

			List<Long> exdate = recurExdate();
			while (count-- > 0 && date != 0) {
				if (exdate == null || !exdate.contains(date)) {
					_startDateArray.add(date);
				}
				date = _recurrenceRule.nextDate(date);
			}
		}

		return _startDateArray;
	}
	
	public void clearStartDateArray() {
		_startDateArray = null;
	}

	/**
	 * Compact form of timeStringForStartDate: a single-day all-day event shows just the label, and
	 * dashes mark that the event continues before or after the displayed day.
	 */
	public String shortTimeStringForStartDate(long from, long to) {
		int eventDayCount = eventDayCount();
    
		if (allday()) {
			String allday = _context.getResources().getString(R.string.Event_allday);
			if (eventDayCount == 1) {
				return allday;	//	no need to display
			}
		
			if (CalendarProfile.isSameDay(from, to)) {
				return allday + "--";
			}
			if (CalendarProfile.isSameDay(to, endDateForStartDate(from))) {
				return "--" + allday;
			}
			return "--" + allday + "--";
		}
    
		if (eventDayCount == 1) {
			return CalendarProfile.startTimeStringFromDate(dtstart());
		}
		else if (CalendarProfile.isSameDay(from, to)) {
			return CalendarProfile.startTimeStringFromDate(dtstart()) + "--";
		}
		else if (CalendarProfile.isSameDay(to, endDateForStartDate(from))) {
			return "--" + CalendarProfile.startTimeStringFromDate(dtend());
		}
		else {
			return "----";
		}
	}

	//	venue
	public String venue() {
		return _venue;
	}

	public void setVenue(String venue) {
		_venue = venue;
	}

	//	rsvp
	public String rsvp() {
		return _rsvp;
	}
	
	public void setRsvp(String rsvp) {
		_rsvp = rsvp;
	}

	//	alarms still to fire for the occurrence on fromDate
	public List<AlarmInfo> localNotificationsOnStartDate(long fromDate) {
		// Returns null when there are no alarms or fromDate is not an occurrence date; otherwise
		// the list may be empty. diff is the offset of _dtstart from startDate(), so each alarm
		// fires at fromDate plus diff minus its seconds. A start offset of 9 hours and a
		// 900-second alarm fire at fromDate plus 8 hours 45 minutes.
		List<Integer> alarmList = alarms();
		if (alarmList == null || alarmList.size() == 0) {
			return null;
		}
	  
		List<Long> dates = startDateArray();
		if (!dates.contains(fromDate)) {
			return null;
		}

		long nowDate = System.currentTimeMillis();
		long originalStartDate = _dtstart;

		long recurrentDate = startDate();
	
		long diff = originalStartDate - recurrentDate;

		List<AlarmInfo> notifications = new ArrayList<AlarmInfo>(alarmList.size());
		//	build notifications list
		for (int alarm : alarmList) {
			// The 1000L literal makes the multiplication long, so large alarm values do not
			// overflow int.
			final long thisDiff = diff - alarm * 1000L;
			long fireDate = fromDate + thisDiff;
			if (nowDate < fireDate) {	//	fires only when it's in the future
				AlarmInfo.NotificationContent content = new AlarmInfo.NotificationContent(
					alarmDefaults(), _summary, _summary, alarmBodyWithDtstart(fromDate + diff, alarm, thisDiff));
			
				AlarmInfo info = new AlarmInfo(fireDate, this, 
						fromDate, content);
				notifications.add(info);
			}
		}
		return notifications;
	}

	/**
	 * diff is the fire time's offset from the occurrence date. At or above zero the alarm fires on
	 * the event's own date, so the text says "Today". Down to minus one day it fires the day
	 * before, so it says "Tomorrow". For example, a 9-hour start offset with a one-day alarm gives
	 * -15 hours. Earlier alarms show the full short date and time. The lead-time phrase follows in
	 * every case.
	 */
	private String alarmBodyWithDtstart(long dtstart, int alarm_sec, long diff) {
    
		Resources resources = _context.getResources();
		StringBuilder sb = new StringBuilder();

		if (diff >= -1000 * 60 * 60 * 24) {	//	Today or tomorrow
			int resourceID;
			if (diff >= 0) {
				resourceID = R.string.Today;
			}
			else {
				resourceID = R.string.Tomorrow;
			}
			sb.append(resources.getString(resourceID));
			sb.append(' ');
			sb.append(CalendarProfile.startTimeStringFromDate(dtstart));
		}
		else {
			sb.append(CalendarProfile.shortDateTimeStringFromDate(dtstart));
		}
		sb.append(" - ");
		sb.append(localizedAlarmDescription(alarm_sec));
    
		return sb.toString();
	}
	
	//	fbId
	public final String fbId() {
		// The sync-data getters return null or 0 when no EventSyncData exists yet, and each
		// matching setter creates one first.
		return _syncData == null ? null : _syncData._fbId;
	}

	public void setFbId(String fbId) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		_syncData._fbId = fbId;
	}
	
	//	androidId
	public final long androidId() {
		return _syncData == null ? 0 : _syncData._androidId;
	}

	public void setAndroidId(long androidId) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		_syncData._androidId = androidId;
	}
	
	//	syncData
	public final EventSyncData syncData() {
		return _syncData;
	}

	public void setSyncData(EventSyncData syncData) {
		_syncData = syncData;
	}

	//	lastUpdated
	public final long lastUpdated() {
		return _syncData == null ? 0 : _syncData._lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		_syncData._lastUpdated = lastUpdated;
	}

	//	lastSync
	public final long lastSync() {
		return _syncData == null ? 0 : _syncData._lastSync;
	}

	public void setLastSync(long lastSync) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		_syncData._lastSync = lastSync;
	}

	//	originalStartTime
	public final long originalStartTime() {
		return _syncData == null ? 0 : _syncData._originalStart;
	}

	public final String formatOriginalStartTime() {
		return formatOriginalStartTime(originalStartTime());
	}

	/**
	 * All-day values are formatted as a local date. Timed values are converted to UTC and carry a
	 * 'Z', matching the UTC convention of rrule's UNTIL.
	 */
	public final String formatOriginalStartTime(long originalStartTime) {
		if (_allday) {
			return DateFormat.format("yyyy-MM-dd", originalStartTime).toString();
		}
    
		Calendar cal = CalendarProfile.utcCalendar();
		cal.setTimeInMillis(originalStartTime);
		return DateFormat.format("yyyy-MM-dd'T'kk:mm:ss'Z'", cal).toString();
	}
  
	public void setOriginalStartTime(long originalStartTime) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		_syncData._originalStart = originalStartTime;
	}

	//	recurringEventId
	public final String recurringEventId() {
		return _syncData == null ? null : _syncData._recurringEvent;
	}

	public void setRecurringEventId(String recurringEventId) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		_syncData._recurringEvent = recurringEventId;
	}

	//	syncId
	public final String syncId() {
		return _syncData == null ? null : _syncData._syncId;
	}

	public void setSyncId(String syncId) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		_syncData._syncId = syncId;
	}

	//	lastShared
	public final long lastShared() {
		return _syncData == null ? 0 : _syncData._lastShared;
	}

	public void setLastShared(long lastShared) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		_syncData._lastShared = lastShared;
	}

	//	twitterName
	public final String twitterName() {
		return _twitterName;
	}

	public void setTwitterName(String twitterName) {
		_twitterName = twitterName == null || twitterName.length() == 0 ? null : twitterName;
	}
	
	public final long lastTwittered() {
		return _syncData == null ? 0 : _syncData._lastTwittered;
	}

	public void setLastTwittered(long lastTwittered) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		_syncData._lastTwittered = lastTwittered;
	}

	public void setUntil(long until) {
		//	expects a recurrence rule to be set
		_recurrenceRule.setUntil(until);

		//	clear cache
		_startDateArray = null;
	}
	
	public final long lastSaved() {
		return _syncData == null ? 0 : _syncData._lastSaved;
	}

	public void setLastSaved(long lastSaved) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		_syncData._lastSaved = lastSaved;
	}
	
	public final List<Integer> alarms() {
		return _syncData == null ? null : _syncData._alarms;
	}

	/**
	 * Stores a copy, so later changes to the caller's list do not reach the event; an empty list
	 * is stored as null.
	 */
	public void setAlarms(List<Integer> alarms) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		if (alarms == null || alarms.size() == 0) {
			_syncData._alarms = null;
		}
		else {
			_syncData._alarms = new ArrayList<Integer>(alarms);
		}
	}

	public final int alarmDefaults() {
		return _syncData == null ? 0 : _syncData._alarmDefaults;
	}

	public void setAlarmDefaults(int alarmDefaults) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		_syncData._alarmDefaults = alarmDefaults;
	}
	
	public final int recipientCount() {
		return _syncData == null ? 0 : _syncData.recipientCount();
	}

	public final List<String> recipients() {
		return _syncData == null ? null : _syncData.recipients();
	}
	
	public void setRecipients(Collection<String> recipients) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		_syncData.setRecipients(recipients);
	}

	public List<String> reminders() {
		return _syncData == null ? null : _syncData._reminders;
	}

	/**
	 * Unlike setAlarms, the given list is stored itself, so later changes by the caller show
	 * through. Empty is stored as null.
	 */
	public void setReminders(List<String> reminders) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		if (reminders == null || reminders.size() <= 0) {
			_syncData._reminders = null;
		}
		else {
			_syncData._reminders = reminders;
		}
	}
	
	public final String tweet() {
		return _syncData == null ? null : _syncData._tweet;
	}

	public void setTweet(String tweet) {
		if (_syncData == null) {
			_syncData = new EventSyncData();
		}
		_syncData._tweet = tweet == null || tweet.length() == 0 ? null : tweet;
	}

	@SuppressLint("DefaultLocale")
	public static boolean isSupportedImageType(String imageType) {
		return _imageTypeDict.containsKey(imageType.toLowerCase()) ;
	}
	
	@SuppressLint("DefaultLocale")
	public void setImageData(byte[] imageData, String imageType) {
		//	clear icon as well
		_icon = null;
    
		// The type is set first because imageFile() builds the name from it. An unsupported type
		// leaves _imageType null and writes nothing. The lookup relies on initialize having
		// filled the table.
		if (imageData != null) {
			_imageType = _imageTypeDict.get(imageType.toLowerCase());
			if (_imageType == null) {
				return;	//	not supported
			}
			
			try {
				FileOutputStream outStream = new FileOutputStream(imageFile());
				try {
					outStream.write(imageData);
				} finally {
					outStream.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "failed to save image file", e);
			}
		}
		else {
			// The file must be deleted while _imageType is still set, because imageFile returns
			// null once the type is cleared.
			if (_imageType != null) {
				imageFile().delete();
			}
			_imageType = null;
		}
	}
	
	/**
	 * Recycles any cached thumbnail and deletes the old file. A non-null image is then saved as
	 * PNG, which ignores the quality value, and a thumbnail is built from the caller's bitmap
	 * without recycling it. On a write failure the type is cleared; a null image also clears it.
	 */
	public void setImage(Bitmap image) {
		if (_icon != null) {
			Bitmap bitmap = _icon.get();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		_icon = null;

		// The old file must go before _imageType changes, since the name depends on the type. On
		// a write failure the event ends with no image.
		if (_imageType != null) {
			imageFile().delete();
		}
	
		if (image != null) {
			_imageType = IMAGE_PNG;
			try {
				FileOutputStream outStream = new FileOutputStream(imageFile());
				image.compress(Bitmap.CompressFormat.PNG, 50, outStream);
				outStream.close();
				
				//	reload
				updateIcon(image);
				return;
			} catch (IOException e) {
				Log.e(TAG, "failed to save image file", e);
			}
		}
		_imageType = null;
	}

	/**
	 * Returns the live cached thumbnail if the soft reference still holds one. Otherwise it
	 * decodes the file downsampled, scales it to a thumbnail and recycles the decoded full image.
	 * Returns null when there is no image or decoding fails.
	 */
	public Bitmap icon() {
		if (_imageType == null) {
			return null;
		}

		Bitmap icon = _icon != null ? _icon.get() : null;
    
		if (icon == null || icon.isRecycled()) {
			Bitmap image = loadImage();
			if (image != null) {
				icon = updateIcon(image);
				image.recycle();
			}
		}
		return icon;
	}

	public byte[] imageData() throws IOException {
		if (_imageType == null) {
			return null;
		}
		File imageFile = imageFile();
    
		// The buffer is sized from the file length, and the whole file is read with a single read
		// call.
		byte[] imageData = new byte[(int)imageFile.length()];
		FileInputStream inStream = new FileInputStream(imageFile);
		inStream.read(imageData);
		inStream.close();
		return imageData;
	}

	/**
	 * Decodes the stored file through loadBitmap, so the result fits 1024 pixels and is at least
	 * halved.
	 */
	public Bitmap loadImage() {
    
		if (_imageType == null) {
			return null;
		}
    
		File imageFile = imageFile();
		String fileName = imageFile.getAbsolutePath();

		return loadBitmap(fileName);
	}
  
	/**
	 * The path is "<uid>.<type>" inside CalendarManager.imageFolder(), so changing the uid or type
	 * changes which file is used; without an image it returns null.
	 */
	public File imageFile() {
		if (_imageType == null) {
			return null;
		}
		
		String file = String.format("%s.%s", _uid, _imageType);
		return new File(CalendarManager.imageFolder(), file);
	}
  
	/**
	 * Scales so the longer side becomes ICON_SIZE: 400x200 (aspect 2) gives 86x43, and 200x400
	 * (aspect 0.5) gives 43x86. The result is cached through a soft reference and returned.
	 */
	private Bitmap updateIcon(Bitmap icon) {
		Bitmap compactIcon;
		float aspect = (float) icon.getWidth() / icon.getHeight();
		int width;
		int height;
    
		//	scale so that the longer side is ICON_SIZE
		if (IMAGE_ASPECTS > aspect) {
			width = (int) (ICON_SIZE * aspect);
			height = ICON_SIZE;
		} else if (IMAGE_ASPECTS < aspect) {
			width = ICON_SIZE;
			height = (int) (ICON_SIZE / aspect);
		} else {
			width = height = ICON_SIZE;
		}

		compactIcon = Bitmap.createScaledBitmap(icon, width, height, true);
		_icon = new SoftReference<Bitmap>(compactIcon);
    
		return compactIcon;
	}
	
	/**
	 * Removes the image file, if any, so it is not left behind when the event is discarded.
	 */
	public void prepareForDeletion() {
		File imageFile = imageFile();
		if (imageFile != null) {
			imageFile.delete();
		}
	}

	public void setUnseen(boolean unseen) {
		_unseen = unseen;
	}
	
	public final boolean unseen() {
		return _unseen;
	}
	
	public void setCalendar(TwitcalCalendar calendar) {
		_calendar = calendar;
	}
	
	public TwitcalCalendar calendar() {
		return _calendar;
	}
}
