/*
 * Holds the calendar's display settings and shared date helpers in static state, so every caller
 * sees one profile. initialize must run first: it loads settings from SharedPreferences and keeps
 * the Context. When the default locale or time zone differs from the last call, it also rebuilds
 * the per-thread Calendar, drops every cached formatter and reparses the holiday list. Date
 * arithmetic runs on the calling thread's Calendar from calendar(), while the string helpers build
 * their formatters lazily from string resources with locale fallbacks. Setters store a value and
 * notify registered listeners only when it changed, and savePreferences writes the same keys
 * initialize reads.
 */
package com.pelvonia.hyperion.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.pelvonia.hyperion.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CalendarProfile {
    
    /**
     * Event passed to listeners after a setting changes; getKeyChanged returns that setting's
     * preference key, e.g. DefaultKeyForStartHour from setDayStartHour, and the source is
     * CalendarProfile.class rather than an instance.
     */
    public static class CalendarProfileChangeEvent extends EventObject {
        CalendarProfileChangeEvent(Object source, String keyChanged) {
            super(source);
            _keyChanged = keyChanged;
        }
        public String getKeyChanged() {
            return _keyChanged;
        }
        private String _keyChanged;
    }
    
    /**
     * Callback registered through addChangeListener; profileChanged runs synchronously on the
     * thread that called the setter, after the new value is already stored.
     */
    public static interface CalendarProfileChangeListener extends EventListener {
        public void profileChanged(CalendarProfileChangeEvent event);
    }
    
    /**
     * Fixed-length units: DAY_IN_MILLIS is always 86,400,000, whereas date, nextDate and
     * daysBetween go through Calendar and so follow the default time zone's calendar days.
     */
    public static final long MINUTE_IN_MILLIS = 1000 * 60;
    public static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
    public static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;

    /**
     * Preference keys shared by initialize, savePreferences and the change events; changing a key
     * string leaves values saved under the old string unread.
     */
    public static final String DefaultKeyForDaysInLandscapeDayView = "DaysInLandscapeDayView ";
    public static final String DefaultKeyForNumberOfWeek = "FoldedNumberOfWeek";
    public static final String DefaultKeyForShowHolidays = "ShowHolidays";
    public static final String DefaultKeyForStartHour = "DayStartHour";
    public static final String DefaultKeyForEndHour = "DayEndHour";
    public static final String DefaultKeyForFirstWeekDayInWeekView = "FirstWeekDayInWeekView";
    public static final String DefaultKeyForFirstWeekDayInMonthView = "FirstWeekDay";       
    /**
     * These defaults match the fallbacks in initialize, so values read before initialize agree
     * with values that have no saved preference.
     */
    private static int _dayStartHour = 0;
    private static int _dayEndHour = 24;
    private static int _daysInLandscapeDayView = 3;
    private static int _firstDayOfWeekInWeekView = Calendar.MONDAY;
    private static int _firstDayOfWeekInMonthView = Calendar.SUNDAY;
    private static int _foldedNumberOfWeek = 1;
    private static boolean _showHolidays = true;
    /**
     * Holiday lookup by local-midnight millis, and the same entries in resource order; both stay
     * null until initialize first runs initializeHolidayInfos.
     */
    private static Map<Long, DateInfo> _holidayDict;
    private static List<DateInfo> _holidayInfoArray;
    private static Context _context;
    /**
     * Per-thread Calendars, so concurrent callers don't share one mutable instance; _calendar is
     * null until initialize and is replaced whenever the locale or time zone changes.
     */
    private static ThreadLocal<Calendar> _calendar;
    private static ThreadLocal<Calendar> _utcCalendar;
    /**
     * Created lazily by addChangeListener; null means no listener was ever added.
     */
    private static List<CalendarProfileChangeListener> _changeListeners;
    /**
     * Locale and time zone seen at the last initialize, compared there to decide whether the
     * caches must be rebuilt.
     */
    private static Locale _locale;
    private static TimeZone _timeZone;
    /**
     * Formatters are built on first use and cached; initialize nulls all of them on a locale or
     * time zone change, so the next call rebuilds them with the new defaults.
     */
    private static DateFormat _dayFormatter;
    private static DateFormat _longDayFormatter;
    private static DateFormat _mediumDayFormatter;
    private static DateFormat _shortDayFormatter;
    private static DateFormat _startTime12Formatter;
    private static DateFormat _startTime24Formatter;
    private static DateFormat _endTime12Formatter;
    private static DateFormat _endTime24Formatter;
    private static DateFormat _hour12Formatter;
    private static DateFormat _hour24Formatter;
    private static DateFormat _shortWeekFormatter;
    private static DateFormat _monthFormatter;
    private static DateFormat _shortMonthFormatter;
    private static DateFormat _dateTime12Formatter;
    private static DateFormat _dateTime24Formatter;
    private static DateFormat _shortDateTime12Formatter;
    private static DateFormat _shortDateTime24Formatter;
    
    /**
     * Duplicates are ignored, so a listener added twice is notified once and a single
     * removeChangeListener detaches it.
     */
    public static void addChangeListener(CalendarProfileChangeListener listener) {
        if (_changeListeners == null) {
            _changeListeners = new ArrayList<CalendarProfileChangeListener>();
        }
        else if (_changeListeners.contains(listener)) {
            return;
        }
        _changeListeners.add(listener);
    }
    /**
     * Returns midnight of the same calendar day in the default time zone, e.g. 14:37 on 5 May
     * becomes 00:00:00.000 on 5 May; requires initialize to have run, since _calendar is null
     * before.
     */
    public static long date(long time) {
        Calendar calendar = _calendar.get();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
    /**
     * Uses the resource string as a SimpleDateFormat pattern when it exists and is non-empty; a
     * missing resource or an empty string falls back to the given pattern. Both paths build the
     * formatter with the default locale at that moment.
     */
    private static DateFormat getDateFormatter( int formatResId, String fallbackFormat) {
        DateFormat formatter;
        try {
            String format = _context.getResources().getString(formatResId);
            if (format != null && format.length() != 0) {
                formatter = new SimpleDateFormat(format);
                return formatter;
            }
        }
        catch (Resources.NotFoundException e) {}
        formatter = new SimpleDateFormat(fallbackFormat);
        return formatter;
    }
    /**
     * Same resource lookup as above, but the fallback is the locale's date instance for the given
     * DateFormat style.
     */
    private static DateFormat getDateFormatter(int formatResId, int style) {
        DateFormat formatter;
        try {
            String format = _context.getResources().getString(formatResId);
            if (format != null && format.length() != 0) {
                formatter = new SimpleDateFormat(format);
                return formatter;
            }
        }
        catch (Resources.NotFoundException e) {}
        formatter = DateFormat.getDateInstance(style);
        return formatter;
    }
    /**
     * Same resource lookup, falling back to the locale's combined date and time instance for the
     * two styles.
     */
    private static DateFormat getDateTimeFormatter(int formatResId, int dateStyle, int timeStyle) {
        DateFormat formatter;
        try {
            String format = _context.getResources().getString(formatResId);
            if (format != null && format.length() != 0) {
                formatter = new SimpleDateFormat(format);
                return formatter;
            }
        }
        catch (Resources.NotFoundException e) {}
        formatter = DateFormat.getDateTimeInstance(dateStyle, timeStyle);
        return formatter;
    }
    /**
     * Counts the calendar days the span touches, both ends inclusive once the exclusive end is
     * stepped back. Example: 30 Dec 2023 10:00 to 2 Jan 2024 00:00 moves the end to 1 Jan
     * 23:59:59. The years differ, so 2023 contributes 365-364+1 = 2 days and day-of-year 1 adds 1,
     * giving 3. When startDate >= endDate the calendar stays on the start, so the result is 1.
     */
    public static int daysBetween(long startDate, long endDate) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(startDate);
        int startYear = calendar.get(Calendar.YEAR);
        int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        // The end is exclusive, so step back one second to land on the last covered day
        if (startDate < endDate) {
            calendar.setTimeInMillis(endDate - 1000);
        }
        int endYear = calendar.get(Calendar.YEAR);
        int endDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        if (startYear == endYear) {
            return endDayOfYear - startDayOfYear + 1;
        }
        else {
            // Month 11 is December, so the day-of-year of 31 December gives that year's length,
            // 365 or 366.
            calendar.set(startYear, 11, 31);
            int days = calendar.get(Calendar.DAY_OF_YEAR) - startDayOfYear + 1;
            // Adds the full length of each year strictly between the start year and the end year.
            for (int year = startYear + 1; year < endYear; ++year) {
                calendar.set(year, 11, 31);
                days += calendar.get(Calendar.DAY_OF_YEAR);
            }
            days += endDayOfYear;
            return days;
        }
    }
    /**
     * Picks the 24-hour or 12-hour formatter from the system setting on every call; each variant
     * is cached separately, so switching the setting uses the other one without reinitializing.
     */
    public static String dateTimeStringFromDate(long time) {
        DateFormat formatter;
        Calendar calendar = calendar();
        calendar.setTimeInMillis(time);
        if (android.text.format.DateFormat.is24HourFormat(_context)) {
            if (_dateTime24Formatter == null) {
                _dateTime24Formatter = getDateTimeFormatter(R.string.datetimeformat_full24, DateFormat.LONG, DateFormat.SHORT);
            }
            formatter = _dateTime24Formatter;
        }
        else {
            if (_dateTime12Formatter == null) {
                _dateTime12Formatter = getDateTimeFormatter(R.string.datetimeformat_full12, DateFormat.LONG, DateFormat.SHORT);
            }
            formatter = _dateTime12Formatter;
        }
        return formatter.format(calendar.getTime());
    }

    // All-day DTEND is exclusive; step back one second to get the last day
    public static String dayStringFromAlldayDTEND(long time) {
        Calendar c = calendar();
        c.setTimeInMillis(time);
        c.add(Calendar.SECOND, -1);
        return dayStringFromDate(c.getTimeInMillis());
    }
    /**
     * Full-style day string, also used by dayStringFromAlldayDTEND after its one-second step back.
     */
    public static String dayStringFromDate(long time) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(time);
        if (_dayFormatter == null) {
            _dayFormatter = getDateFormatter(R.string.dateformat_full, DateFormat.FULL);
        }
        return _dayFormatter.format(calendar.getTime());
    }
    /**
     * Combines the year, month and day of date with the time of day of time, e.g. date on 5 May
     * and time at 09:30 on 1 Jan give 09:30 on 5 May.
     */
    public static long dateTime(long date, long time) {
        Calendar calendar = _calendar.get();
        calendar.setTimeInMillis(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        // Loading time first keeps its hour, minute, second and millisecond, which set(year,
        // month, day) leaves untouched.
        calendar.setTimeInMillis(time);
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }
    /**
     * Midnight of the following day; adding a calendar day rather than DAY_IN_MILLIS keeps the
     * result at midnight across daylight-saving changes.
     */
    public static long nextDate(long time) {
        Calendar calendar = _calendar.get();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }
    /**
     * Returns the top of the next hour of the current clock time, placed on time's calendar day,
     * or on today when time is 0. Example: at 14:37 with time on 5 May, the result is 15:00 on 5
     * May.
     */
    public static long nextHourlyAdjustedDate(long time) {
        Calendar calendar = _calendar.get();
        if (time == 0) {
            calendar.setTimeInMillis(System.currentTimeMillis());
        }
        else {
            calendar.setTimeInMillis(time);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int date = calendar.get(Calendar.DATE);
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, date);
        }
        // Minutes and smaller fields are cleared before the hour is read, so the result lands
        // exactly on the hour.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // After hour 23 this sets 24, which the lenient Calendar rolls to 00:00 of the next day.
        calendar.set(Calendar.HOUR_OF_DAY, hour+1);
        return calendar.getTimeInMillis();
    }
    /**
     * Must be called before any other method; a null preferences keeps the current settings.
     * Returns true on the first call and whenever the default locale or time zone changed since
     * the previous call, which tells callers to refresh displayed dates. Throws
     * Resources.NotFoundException when the holiday array resource is missing.
     */
    public static boolean initialize(Context context, SharedPreferences preferences) throws Resources.NotFoundException {
        if (preferences != null) {
            _dayStartHour = preferences.getInt(DefaultKeyForStartHour, 0);
            _dayEndHour = preferences.getInt(DefaultKeyForEndHour, 24);
            _daysInLandscapeDayView = preferences.getInt(DefaultKeyForDaysInLandscapeDayView, 3);
            _firstDayOfWeekInWeekView = preferences.getInt(DefaultKeyForFirstWeekDayInWeekView, Calendar.MONDAY);
            _firstDayOfWeekInMonthView = preferences.getInt(DefaultKeyForFirstWeekDayInMonthView, Calendar.SUNDAY);
            _foldedNumberOfWeek = preferences.getInt(DefaultKeyForNumberOfWeek, 1);
            _showHolidays = preferences.getBoolean(DefaultKeyForShowHolidays, true);
        }
        // Stored before the holiday list is parsed, because initializeHolidayInfos and the
        // formatters read resources through it.
        _context = context;
        boolean localeChanged = _locale == null || !_locale.equals(Locale.getDefault());
        boolean timeZoneChanged = _timeZone == null || !_timeZone.equals(TimeZone.getDefault());
        // The UTC calendar does not depend on locale or time zone, so it is created only once.
        if (_utcCalendar == null) {
            _utcCalendar = new ThreadLocal<Calendar>() {
                @Override
                protected Calendar initialValue() {
                    return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                }
            };
        }
        if (localeChanged || timeZoneChanged) {
            // A new ThreadLocal makes every thread build a fresh Calendar with the new defaults on
            // its next calendar() call, instead of reusing one made under the old defaults.
            _calendar = new ThreadLocal<Calendar>() {
                @Override
                protected Calendar initialValue() {
                    return Calendar.getInstance();
                }
            };
            _dayFormatter = null;
            _longDayFormatter = null;
            _mediumDayFormatter = null;
            _shortDayFormatter = null;
            _startTime12Formatter = null;
            _startTime24Formatter = null;
            _endTime12Formatter = null;
            _endTime24Formatter = null;
            _hour12Formatter = null;
            _hour24Formatter = null;
            _shortWeekFormatter = null;
            _monthFormatter = null;
            _shortMonthFormatter = null;
            _dateTime12Formatter = null;
            _dateTime24Formatter = null;
            _shortDateTime12Formatter = null;
            _shortDateTime24Formatter = null;
            // Holiday dates are reparsed because their millis keys depend on the default time
            // zone.
            initializeHolidayInfos();
        }
        // Recorded after the comparison, so the next call detects any later change.
        _locale = Locale.getDefault();
        _timeZone = TimeZone.getDefault();
        return localeChanged || timeZoneChanged;
    }
    /**
     * True when both times fall on the same local calendar day, compared through their midnights.
     */
    public static boolean isSameDay(long date1, long date2) {
        return (date(date1) == date(date2));
    }
    /**
     * Notifies listeners in registration order on the caller's thread, and does nothing if no
     * listener was ever added.
     */
    private static void fireProfileChanged(String keyChanged) {
        if (_changeListeners == null) {
            return;
        }
        CalendarProfileChangeEvent event = new CalendarProfileChangeEvent(CalendarProfile.class, keyChanged);
        for (CalendarProfileChangeListener listener : _changeListeners) {
            listener.profileChanged(event);
        }
    }
    /**
     * Returns the calling thread's Calendar in the default zone, which most helpers here share;
     * each helper resets it with setTimeInMillis, so callers must not rely on its state across
     * calls.
     */
    public static Calendar calendar() {
        return _calendar.get();
    }
    // Each entry is "yyyy-MM-dd <holiday name>"
    private static void initializeHolidayInfos() {
        // An entry without a space, or with an unparseable date, is skipped; the name is
        // everything after the first space. Dates parse at local midnight, matching date(), so
        // date(t) can serve as the _holidayDict key. When a date repeats, both entries stay in the
        // list but only the later one stays in the map.
        String[] holidays = _context.getResources().getStringArray(R.array.holidays);
        if (holidays != null) {
            List<DateInfo> tmp = new ArrayList<DateInfo>(holidays.length);
            _holidayDict = new HashMap<Long, DateInfo>(holidays.length);
            _holidayInfoArray = new ArrayList<DateInfo>(holidays.length);
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            for (String holiday : holidays) {
                int delim = holiday.indexOf(' ');
                if (delim == -1) {
                    continue;
                }
                Date date;
                try {
                    date = formatter.parse(holiday.substring(0, delim));
                }
                catch (ParseException e) {
                    continue;
                }
                String holidayName = holiday.substring(delim + 1);
                DateInfo holidayInfo = new DateInfo(date.getTime(), holidayName);
                tmp.add(holidayInfo);
                _holidayDict.put(holidayInfo.date(), holidayInfo);
                _holidayInfoArray.add(holidayInfo);
            }
        }
        else {
            _holidayDict = new HashMap<Long, DateInfo>(0);
            _holidayInfoArray = new ArrayList<DateInfo>(0);
        }
    }
    /**
     * Fractional hour of day in the default zone, e.g. 14:30:36 gives 14 + 30/60 + 36/3600 =
     * 14.51; milliseconds are ignored.
     */
    public static float getHour(long time) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(time);
        return (float)calendar.get(Calendar.HOUR_OF_DAY) + (float)calendar.get(Calendar.MINUTE)/60.0f + (float)calendar.get(Calendar.SECOND)/3600.0f;
    }
    /**
     * Per-thread Calendar fixed to UTC, available once initialize has run.
     */
    public static Calendar utcCalendar() {
        return _utcCalendar.get();
    }
    public static int getFoldedNumberOfWeek() {
        return _foldedNumberOfWeek;
    }
    public static int daysInLandscapeDayView() {
        return _daysInLandscapeDayView;
    }
    public static int firstDayOfWeekInWeekView() {
        return _firstDayOfWeekInWeekView;
    }
    public static int firstDayOfWeekInMonthView() {
        return _firstDayOfWeekInMonthView;
    }
    public static boolean getShowHolidays() {
        return _showHolidays;
    }
    public static int getDayStartHour() {
        return _dayStartHour;
    }
    public static int getDayEndHour() {
        return _dayEndHour;
    }
    /**
     * Writes every setting under the keys initialize reads; the caller must still commit or apply
     * the editor.
     */
    public static void savePreferences(SharedPreferences.Editor editor) {
        editor.putInt(DefaultKeyForStartHour, _dayStartHour);
        editor.putInt(DefaultKeyForEndHour, _dayEndHour);
        editor.putInt(DefaultKeyForDaysInLandscapeDayView, _daysInLandscapeDayView);
        editor.putInt(DefaultKeyForFirstWeekDayInWeekView, _firstDayOfWeekInWeekView);
        editor.putInt(DefaultKeyForFirstWeekDayInMonthView, _firstDayOfWeekInMonthView);
        editor.putInt(DefaultKeyForNumberOfWeek, _foldedNumberOfWeek);
        editor.putBoolean(DefaultKeyForShowHolidays, _showHolidays);
    }
    /**
     * Returns the shared list itself, which is null before initialize.
     */
    public static List<DateInfo> holidayInfoArray() {
        return _holidayInfoArray;
    }
    /**
     * The key must be an exact local-midnight millis value, such as from date() or today(); any
     * other time of day finds nothing and returns null.
     */
    public static String holidayNameForDate(long date) {
        DateInfo holidayInfo = _holidayDict.get(date);
        if (holidayInfo == null) {
            return null;
        }
        else {
            return holidayInfo.holidayName();
        }
    }
    /**
     * Ignored when no listener was ever added.
     */
    public static void removeChangeListener(CalendarProfileChangeListener listener) {
        if (_changeListeners == null) {
            return;
        }
        _changeListeners.remove(listener);
    }
    public static long today() {
        return date(System.currentTimeMillis());
    }
    public static long tomorrow() {
        return nextDate(System.currentTimeMillis());
    }
    /**
     * Each setter stores the value first and fires only when it differed, so listeners read the
     * new value and repeated sets of the same value stay silent.
     */
    public static void setDayEndHour(int value) {
        boolean changed = (_dayEndHour != value);
        _dayEndHour = value;
        if (changed) {
            fireProfileChanged(DefaultKeyForEndHour);
        }
    }
    public static void setDayStartHour(int value) {
        boolean changed = (_dayStartHour != value);
        _dayStartHour = value;
        if (changed) {
            fireProfileChanged(DefaultKeyForStartHour);
        }
    }
    public static void setDaysInLandscapeDayView(int value) {
        boolean changed = (_daysInLandscapeDayView != value);
        _daysInLandscapeDayView = value;
        if (changed) {
            fireProfileChanged(DefaultKeyForDaysInLandscapeDayView);
        }
    }
    public static void setFirstDayOfWeekInWeekView(int value) {
        boolean changed = (_firstDayOfWeekInWeekView != value);
        _firstDayOfWeekInWeekView = value;
        if (changed) {
            fireProfileChanged(DefaultKeyForFirstWeekDayInWeekView);
        }
    }
    public static void setFirstDayOfWeekInMonthView(int value) {
        boolean changed = (_firstDayOfWeekInMonthView != value);
        _firstDayOfWeekInMonthView = value;
        if (changed) {
            fireProfileChanged(DefaultKeyForFirstWeekDayInMonthView);
        }
    }
    public static void setFoldedNumberOfWeek(int value) {
        boolean changed = (_foldedNumberOfWeek != value);
        _foldedNumberOfWeek = value;
        if (changed) {
            fireProfileChanged(DefaultKeyForNumberOfWeek);
        }
    }
    public static void setShowHolidays(boolean value) {
        boolean changed = (_showHolidays != value);
        _showHolidays = value;
        if (changed) {
            fireProfileChanged(DefaultKeyForShowHolidays);
        }
    }
    /**
     * Same exact-midnight key rule as holidayNameForDate; returns null when the date is not in the
     * holiday list.
     */
    public static DateInfo holidayInfoForDate(long date) {
        return _holidayDict.get(date);
    }
    public static String longDayStringFromDate(long time) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(time);
        if (_longDayFormatter == null) {
            _longDayFormatter = getDateFormatter(R.string.dateformat_long, DateFormat.LONG);
        }
        return _longDayFormatter.format(calendar.getTime());
    }
    public static String mediumDayStringFromDate(long time) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(time);
        if (_mediumDayFormatter == null) {
            _mediumDayFormatter = getDateFormatter(R.string.dateformat_medium, DateFormat.MEDIUM);
        }
        return _mediumDayFormatter.format(calendar.getTime());
    }
    public static String monthStringFromDate(long time) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(time);
        if (_monthFormatter == null) {
            _monthFormatter = getDateFormatter(R.string.dateformat_month, "MMMM yyyy");
        }
        return _monthFormatter.format(calendar.getTime());
    }
    public static String shortDateTimeStringFromDate(long time) {
        DateFormat formatter;
        Calendar calendar = calendar();
        calendar.setTimeInMillis(time);
        if (android.text.format.DateFormat.is24HourFormat(_context)) {
            if (_shortDateTime24Formatter == null) {
                _shortDateTime24Formatter = getDateTimeFormatter(R.string.datetimeformat_short24, DateFormat.SHORT, DateFormat.SHORT);
            }
            formatter = _shortDateTime24Formatter;
        }
        else {
            if (_shortDateTime12Formatter == null) {
                _shortDateTime12Formatter = getDateTimeFormatter(R.string.datetimeformat_short12, DateFormat.SHORT, DateFormat.SHORT);
            }
            formatter = _shortDateTime12Formatter;
        }
        return formatter.format(calendar.getTime());
    }
    public static String shortDayStringFromDate(long time) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(time);
        if (_shortDayFormatter == null) {
            _shortDayFormatter = getDateFormatter(R.string.dateformat_short, DateFormat.SHORT);
        }
        return _shortDayFormatter.format(calendar.getTime());
    }
    public static String shortMonthStringFromDate(long time) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(time);
        if (_shortMonthFormatter == null) {
            _shortMonthFormatter = getDateFormatter(R.string.dateformat_month_short, "MMM");
        }
        return _shortMonthFormatter.format(calendar.getTime());
    }
    /**
     * n is a 0-based Calendar month (0 is January). Day 1 keeps a leftover day such as 31 from
     * spilling into the next month, and the lenient Calendar rolls n outside 0..11 into another
     * year, e.g. 12 gives January.
     */
    public static String shortMonthStringFromIndex(int n) {
        Calendar calendar = calendar();
        calendar.set(2000, n, 1);
        return shortMonthStringFromDate(calendar.getTimeInMillis());
    }
    public static String shortWeekStringFromDate(long time) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(time);
        if (_shortWeekFormatter == null) {
            _shortWeekFormatter = getDateFormatter(R.string.dateformat_week_short, "EEE, d");
        }
        return _shortWeekFormatter.format(calendar.getTime());
    }
    /**
     * Same resource lookup as getDateFormatter, falling back to the locale's time instance for the
     * style.
     */
    private static DateFormat getTimeFormatter(int formatResId, int style) {
        DateFormat formatter;
        try {
            String format = _context.getResources().getString(formatResId);
            if (format != null && format.length() != 0) {
                formatter = new SimpleDateFormat(format);
                return formatter;
            }
        }
        catch (Resources.NotFoundException e) {}
        formatter = DateFormat.getTimeInstance(style);
        return formatter;
    }
    /**
     * Start and end times use separate cached formatters; in 24-hour mode start times read
     * dateformat_time23 and end times read dateformat_time24, both falling back to the locale's
     * short time.
     */
    public static String startTimeStringFromDate(long time) {
        DateFormat formatter;
        Calendar calendar = calendar();
        calendar.setTimeInMillis(time);
        if (android.text.format.DateFormat.is24HourFormat(_context)) {
            if (_startTime24Formatter == null) {
                _startTime24Formatter = getTimeFormatter(R.string.dateformat_time23, DateFormat.SHORT);
            }
            formatter = _startTime24Formatter;
        }
        else {
            if (_startTime12Formatter == null) {
                _startTime12Formatter = getTimeFormatter(R.string.dateformat_time12, DateFormat.SHORT);
            }
            formatter = _startTime12Formatter;
        }
        return formatter.format(calendar.getTime());
    }
    public static String endTimeStringFromDate(long time) {
        DateFormat formatter;
        Calendar calendar = calendar();
        calendar.setTimeInMillis(time);
        if (android.text.format.DateFormat.is24HourFormat(_context)) {
            if (_endTime24Formatter == null) {
                _endTime24Formatter = getTimeFormatter(R.string.dateformat_time24, DateFormat.SHORT);
            }
            formatter = _endTime24Formatter;
        }
        else {
            if (_endTime12Formatter == null) {
                _endTime12Formatter = getTimeFormatter(R.string.dateformat_time12, DateFormat.SHORT);
            }
            formatter = _endTime12Formatter;
        }
        return formatter.format(calendar.getTime());
    }
    /**
     * Hour labels follow the same 12/24-hour choice as the time helpers, with their own resource
     * patterns.
     */
    public static String hourStringFromDate(long time) {
        DateFormat formatter;
        Calendar calendar = calendar();
        calendar.setTimeInMillis(time);
        if (android.text.format.DateFormat.is24HourFormat(_context)) {
            if (_hour24Formatter == null) {
                _hour24Formatter = getTimeFormatter(R.string.dateformat_hour24, DateFormat.SHORT);
            }
            formatter = _hour24Formatter;
        }
        else {
            if (_hour12Formatter == null) {
                _hour12Formatter = getTimeFormatter(R.string.dateformat_hour12, DateFormat.SHORT);
            }
            formatter = _hour12Formatter;
        }
        return formatter.format(calendar.getTime());
    }
    /**
     * Shares the long-day formatter with longDayStringFromDate and passes its output as the format
     * argument of the Weekof__ string resource.
     */
    public static String weekStringFromDate(long time) {
        Calendar calendar = calendar();
        calendar.setTimeInMillis(time);
        if (_longDayFormatter == null) {
            _longDayFormatter = getDateFormatter(R.string.dateformat_long, DateFormat.LONG);
        }
        return _context.getResources().getString(R.string.Weekof__, _longDayFormatter.format(calendar.getTime()));
    }
    // Time zone offset from UTC in minutes, without daylight saving
    public static int tzShift() {
        Calendar calendar = _calendar.get();
        // ZONE_OFFSET is in milliseconds, so dividing by 60000 gives minutes, e.g. 32,400,000
        // becomes 540.
        long shift = (long)calendar.get(Calendar.ZONE_OFFSET)/60000;
        return (int)shift;
    }
}
