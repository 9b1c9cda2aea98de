/*
 * Connects the device calendar content provider with the app's CalendarManager: it lists
 * local-account calendars, links them to app calendars by provider id, and imports each linked
 * calendar's events. The static initialize builds the instance off the UI thread, publishes it as
 * the shared default and then starts a calendar fetch. FetchCalendarTask reads the provider in the
 * background and reconciles titles, colours and links on the UI thread, optionally followed by one
 * SyncCalendarTask per linked calendar. SyncCalendarTask reads event rows in the background but
 * posts every CalendarManager call to the UI thread and waits for it. The calendar list, sync
 * window and auto-update interval are restored in the constructor and written back through
 * savePreferences.
 */
package com.pelvonia.hyperion.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.SerializeUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidServer {
    private static final String TAG = "SnapCal.AndroidServer";
    /**
     * Shared default instance, null until InitializeTask has delivered its result; the static
     * helpers check it before use.
     */
    private static AndroidServer _server;

    /**
     * Platform levels below 8 use the older provider authority; the constructor picks one, and
     * every query URI is that base plus a path.
     */
    private static final String CALENDAR_BASE_URL_OLD = "content://calendar/";
    private static final String CALENDAR_BASE_URL_NEW = "content://com.android.calendar/";
    private static final String PATH_CALENDARS = "calendars";
    private static final String PATH_EVENTS = "events";
    private static final String CALENDAR_DISPLAY_NAME = "calendar_displayName";
    private static final String CALENDAR_SYNC_ACCOUNT_TYPE = "account_type";
    private static final String CALENDAR_COLOR = "calendar_color";

    private static final String EVENT_CALENDAR_ID = "calendar_id";
    private static final String EVENT_SYNC_ID = "_sync_id";
    private static final String EVENT_DELETED = "deleted";
    private static final String EVENT_STATUS = "eventStatus";
    private static final String EVENT_TITLE = "title";
    private static final String EVENT_DESCRIPTION = "description";
    private static final String EVENT_LOCATION = "eventLocation";
    private static final String EVENT_DTSTART = "dtstart";
    private static final String EVENT_DTEND = "dtend";
    private static final String EVENT_ALL_DAY = "allDay";
    private static final String EVENT_RRULE = "rrule";
    /**
     * Holds the sync id of the recurring master that an exception row belongs to; doInBackground
     * groups exceptions under this value and matches it against the masters' _sync_id.
     */
    private static final String EVENT_ORIGINAL_EVENT = "original_sync_id";
    /**
     * Start time of the master occurrence that an exception replaces; its date becomes an EXDATE
     * on the master, and a value of 0 adds none.
     */
    private static final String EVENT_ORIGINAL_START_TIME = "originalInstanceTime";
    private static final String EVENT_TIMEZONE = "eventTimezone";
    /**
     * Duration text stored on recurring rows, converted to seconds by TwitcalEvent.secWithDuration
     * when dtend is 0.
     */
    private static final String EVENT_DURATION = "duration";

    private static final String ANDROID_ID = "_id";

    /**
     * Only calendars whose account type equals this value are fetched.
     */
    private static final String ACCOUNT_TYPE_LOCAL = "LOCAL";

    private static final int STATUS_CANCELED = 2;


    /**
     * Preference keys read by the constructor and written by save.
     */
    private static final String DefaultKeyForCalendars = "AndroidCalendars";
    private static final String DefaultKeyForSyncDuration = "AndroidSyncDuration";
    private static final String DefaultKeyForUpdateInterval = "AndroidSyncUpdateInterval";

    private String _baseUrl;
    private CalendarManager _cm;
    /**
     * True from the moment a FetchCalendarTask is constructed until its onPostExecute finishes on
     * any path; read through the static calendarFetching.
     */
    private boolean _calendarFetching;

    /**
     * Set in postInitialize, so both tasks need that step to have run before they query the
     * provider.
     */
    private Context _context;

    /**
     * Provider calendar maps with keys _id, calendar_displayName and calendar_color; restored from
     * preferences, refilled by each fetch, and handed out as the same list by calendars().
     */
    private List<Map<String, Object>> _calendars;
    /**
     * Days of past events to import: a negative value means no lower bound, 0 means from the start
     * of today, and a positive value counts days back from today.
     */
    private int _syncDuration;
    private AutoUpdater _autoUpdater;

    /**
     * Writes the sync window, the auto-update interval and the cached calendar list into the
     * caller's editor; committing the editor is left to the caller.
     */
    private void save(SharedPreferences.Editor editor) {
        // 0 ("from today") is stored as it is, since a missing key reads back as 30.
        editor.putInt(DefaultKeyForSyncDuration, _syncDuration);

        // An interval of 0 removes the key, which reads back as 0 through the constructor's
        // default anyway.
        if(_autoUpdater.autoUpdateInterval() == 0) {
            editor.remove(DefaultKeyForUpdateInterval);
        } else {
            editor.putInt(DefaultKeyForUpdateInterval, _autoUpdater.autoUpdateInterval());
        }

        // The calendar list is stored as the UTF-8 text of its serialized bytes, mirroring how the
        // constructor decodes it; a null serialization is passed to putString as null.
        byte[] tmp = SerializeUtil.serializeStringObjectMapArray(_calendars);
        try {
            editor.putString(DefaultKeyForCalendars, (tmp == null) ? null : new String(tmp, "utf-8"));
        } catch(UnsupportedEncodingException e) {
        }
    }

    /**
     * Imports one calendar's provider events into the app calendar with the same uid; it copies
     * the id and uid at construction and looks the calendar up again by uid before each import, so
     * a calendar removed meanwhile receives nothing.
     */
    private class SyncCalendarTask extends AsyncTask<Void, Void, Void> {
        private long _calendarAndroidId;
        private String _calendarUid;
        /**
         * Epoch-millisecond lower bound from syncCalendar; non-recurring events that end before it
         * are skipped.
         */
        private long _since;

        /**
         * Maps a provider event id to its app event; seeded with events already imported and
         * extended after each new import, so the final loop can find masters imported in this
         * pass.
         */
        private Map<Long, TwitcalEvent> _androidIdEventMap;

        SyncCalendarTask(TwitcalCalendar calendar, long since) {
            super();
            _calendarAndroidId = calendar.androidId();
            _calendarUid = calendar.uid();
            _since = since;

            _androidIdEventMap = new HashMap<Long, TwitcalEvent>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String[] projection = new String[] {
                    ANDROID_ID,         // 0
                    EVENT_SYNC_ID,      // 1
                    EVENT_STATUS,       // 2
                    EVENT_DELETED,      // 3
                    EVENT_TITLE,        // 4
                    EVENT_DESCRIPTION,  // 5
                    EVENT_LOCATION,     // 6
                    EVENT_DTSTART,      // 7
                    EVENT_DTEND,        // 8
                    EVENT_ALL_DAY,      // 9
                    EVENT_RRULE,        // 10
                    EVENT_ORIGINAL_EVENT,       // 11
                    EVENT_ORIGINAL_START_TIME,  // 12
                    EVENT_TIMEZONE,     // 13
                    EVENT_DURATION,     // 14
            };
            // The selection filters only by calendar id, so rows of every status and deletion flag
            // come back and are filtered in the loop.
            Cursor cursor = _context.getContentResolver().
                    query(Uri.parse(_baseUrl + PATH_EVENTS),
                            projection,
                            EVENT_CALENDAR_ID + "=" + _calendarAndroidId,
                            null,
                            null);
            // A null cursor and an empty one both end the task without touching the app calendar.
            if(cursor == null) {
                Log.e(TAG, "request to content provider failed");
                return null;
            }

            List<EventEntry> events = new ArrayList<EventEntry>();
            if(cursor.moveToFirst() == false) {
                cursor.close();
                return null;
            }
            // Column indexes are looked up by name rather than taken from the projection order.
            int col1 = cursor.getColumnIndex(ANDROID_ID);
            int col2 = cursor.getColumnIndex(EVENT_SYNC_ID);
            int col3 = cursor.getColumnIndex(EVENT_TITLE);
            int col4 = cursor.getColumnIndex(EVENT_DESCRIPTION);
            int col5 = cursor.getColumnIndex(EVENT_LOCATION);
            int col6 = cursor.getColumnIndex(EVENT_STATUS);
            int col7 = cursor.getColumnIndex(EVENT_DTSTART);
            int col8 = cursor.getColumnIndex(EVENT_DTEND);
            int col14 = cursor.getColumnIndex(EVENT_TIMEZONE);
            int col9 = cursor.getColumnIndex(EVENT_ALL_DAY);
            int col10 = cursor.getColumnIndex(EVENT_RRULE);
            int col11 = cursor.getColumnIndex(EVENT_ORIGINAL_EVENT);
            int col12 = cursor.getColumnIndex(EVENT_ORIGINAL_START_TIME);
            int col13 = cursor.getColumnIndex(EVENT_DELETED);
            do {
                // Rows flagged as deleted are dropped before any other column is read.
                final Integer delete = cursor.getInt(col13);
                if(delete != null && delete != 0) {
                    continue;
                }

                EventEntry evt = new EventEntry();
                evt.androidId = cursor.getLong(col1);
                evt.syncId = cursor.getString(col2);
                evt.title = cursor.getString(col3);
                evt.desc = cursor.getString(col4);
                evt.location = cursor.getString(col5);
                evt.status = cursor.getInt(col6);
                evt.dtstart = cursor.getLong(col7);
                evt.dtend = cursor.getLong(col8);
                // A recurring row keeps its length in duration and leaves dtend empty.
                String duration = cursor.getString(cursor.getColumnIndex(EVENT_DURATION));
                // For example, a duration worth 3600 seconds sets dtend to dtstart plus 3,600,000
                // ms.
                if(evt.dtend == 0 && duration != null)
                    evt.dtend = evt.dtstart + TwitcalEvent.secWithDuration(duration) * 1000L;
                evt.timezone = cursor.getString(col14);
                evt.allday = cursor.getInt(col9);
                evt.rrule = cursor.getString(col10);
                evt.originalEvent = cursor.getString(col11);
                evt.originalStartTime = cursor.getLong(col12);

                // Recurring masters are always kept, since later occurrences may fall inside the
                // window; a one-off event is dropped only when it ended before since, and one with
                // dtend 0 and no duration is dropped whenever since is above 0.
                if(evt.rrule == null &&
                        evt.dtend < _since) {
                    continue;
                }

                events.add(evt);

            } while(cursor.moveToNext());
            cursor.close();

            // Looking up existing events uses CalendarManager, so it runs as a UI operation;
            // postAndWait blocks this background thread until setFinished is called, which happens
            // even after an exception.
            ExecutionQueue.UIOperation op = new ExecutionQueue.UIOperation() {
                @Override
                public void run() {
                    try {
                        for(EventEntry entry : events) {
                            TwitcalEvent e = _cm.eventByAndroidId(entry.androidId);
                            if(e != null) {
                                _androidIdEventMap.put(entry.androidId, e);
                            }
                        }
                    } catch(Exception e) {
                        Log.e(TAG, "error in building androidId - uid map", e);
                    }
                    setFinished();
                }
            };
            op.postAndWait();

            // Exception rows grouped by the sync id of their master; a master takes its group when
            // the loop reaches it, and groups left over are applied in the final loop.
            Map<String, List<EventEntry>> exdates = new HashMap<String, List<EventEntry>>();
            for(EventEntry entry : events) {
                TwitcalEvent e = _androidIdEventMap.get(entry.androidId);
                // Exception rows are recorded for their master and are still imported as events of
                // their own, except a cancelled exception that was never imported, which only
                // contributes its EXDATE.
                if(entry.originalEvent != null) {
                    List<EventEntry> exdateList = exdates.get(entry.originalEvent);
                    if(exdateList == null) {
                        exdateList = new ArrayList<EventEntry>();
                        exdates.put(entry.originalEvent, exdateList);
                    }
                    exdateList.add(entry);

                    if(entry.cancelled() && e == null)
                        continue;
                }

                // Reusing the existing uid makes a re-sync import onto the same app event instead
                // of creating a second one.
                Map dict = IcsSerializer.eventDictionaryFromAndroidCalendarEvent(entry);
                if(e != null) {
                    dict.put("UID", e.uid()); // reuse the uid of the already imported event
                } else {
                    dict.put("UID", CalendarManager.stringForUuid());
                }

                // Only exceptions that came before this master in cursor order are grouped here; a
                // master followed by its two exceptions gets no EXDATE now, and both dates are
                // added by the last loop.
                List<EventEntry> exdateList = exdates.get(entry.syncId);
                if(exdateList != null) {
                    List<Long> exdate = new ArrayList<Long>(exdateList.size());
                    for(EventEntry exceptionEntry : exdateList) {
                        // An exception without an original start time adds no date;
                        // CalendarProfile.date converts the rest.
                        if(exceptionEntry.originalStartTime != 0)
                            exdate.add(CalendarProfile.date(exceptionEntry.originalStartTime));
                    }
                    dict.put("EXDATE", exdate);
                    exdates.remove(entry.syncId);
                }

                // The dictionary is imported on the UI thread; a failed import is logged, the
                // waiting task is released, and the next entry proceeds.
                op = new ExecutionQueue.UIOperation() {
                    @Override
                    public void run() {
                        try {
                            TwitcalCalendar calendar = _cm.calendarByUid(_calendarUid);
                            if(calendar != null) {
                                TwitcalEvent e = _cm.importEventFromDictionary(dict, calendar);
                                if(e.androidId() != 0)
                                    _androidIdEventMap.put(e.androidId(), e);
                            }
                        } catch(Exception e) {
                            Log.e(TAG, "error in importing event", e);
                        }
                        setFinished();
                    }
                };
                op.postAndWait();
            }

            // Groups left here belong to masters that came after their exceptions, or to masters
            // missing from this pass because they were deleted, filtered out or not imported; the
            // latter find no entry or event and are skipped.
            for(String syncId : exdates.keySet()) {
                EventEntry originalEvent = getOriginalEvent(events, syncId);
                if(originalEvent == null) continue;

                TwitcalEvent e = _androidIdEventMap.get(originalEvent.androidId);
                if(e == null) continue;

                List<EventEntry> exdateList = exdates.get(syncId);
                if(exdateList == null) continue;

                List<Long> exdate = new ArrayList<Long>(exdateList.size());
                for(EventEntry exceptionEntry : exdateList) {
                    if(exceptionEntry.originalStartTime != 0)
                        exdate.add(CalendarProfile.date(exceptionEntry.originalStartTime));
                }

                op = new AddExDateOperation(e.uid(), exdate);
                op.postAndWait();
            }

            return null;
        }

        /**
         * Linear scan returning the first entry with the given sync id, or null when none matches.
         */
        private EventEntry getOriginalEvent(List<EventEntry> events, String syncId) {
            for(EventEntry e : events) {
                if(syncId.equals(e.syncId))
                    return e;
            }

            return null;
        }

        /**
         * Adds the collected dates to an already imported event on the UI thread, tagged with an
         * Android data-source label; failures are logged and the waiting task is released.
         */
        private class AddExDateOperation extends ExecutionQueue.UIOperation {
            private String eventUid;
            private List<Long> exdates;

            AddExDateOperation(String _eventUid, List<Long> _exdates) {
                eventUid = _eventUid;
                exdates = _exdates;
            }

            @Override
            public void run() {
                try {
                    _cm.addExdatesToEvent(eventUid, exdates,
                            "DATASOURCE_ANDROID");
                } catch(Exception e) {
                    Log.e(TAG, "error in adding exdate", e);
                }

                setFinished();
            }
        }
    }

    /**
     * Computes the lower bound and starts a background import. With a sync duration of 30, since
     * is the start of today moved back 30 calendar days; with 0 it is the start of today; with -1
     * it stays 0, so every event is imported. When reloading, the reset last-sync time is saved
     * before the task starts.
     */
    private void syncCalendar(TwitcalCalendar calendar, boolean reloadEvents) {
        long since = 0;
        if(_syncDuration >= 0) {
            since = CalendarProfile.today(); // start day
            if(_syncDuration > 0) {
                Calendar cal = CalendarProfile.calendar();
                cal.setTimeInMillis(since);
                cal.add(Calendar.DATE, -syncDuration());
                since = cal.getTimeInMillis();
            }
        }

        if(reloadEvents) {
            calendar.setLastSync(0);
            _cm.save(calendar);
        }

        new SyncCalendarTask(calendar, since).execute((Void[])null);
    }

    /**
     * Empties the app calendar first, so the task's id map starts empty and every imported row
     * gets a fresh uid.
     */
    public void resetAndSyncCalendar(TwitcalCalendar calendar) {
        _cm.removeAllEventsFromCalendar(calendar);
        syncCalendar(calendar, true);
    }

    /**
     * Makes the set of linked app calendars match the given provider calendars: linked calendars
     * missing from the list are removed, and list entries with no linked calendar get a new one. A
     * null list counts as empty, so every linked Android calendar is removed.
     */
    public void setAndroidToTwitcalSyncCalendars(
            List<Map<String, Object>> androidCalendars) {
        // ------------------- android to twitcal
        // hashmap for list of android calendar
        Map<Long, Map<String, Object>> allAndroidCals = new HashMap<Long, Map<String, Object>>(
                androidCalendars == null ? 0 : androidCalendars.size());
        if(androidCalendars != null)
            for(Map<String, Object> androidCal : androidCalendars) {
                allAndroidCals.put((Long)androidCal.get(ANDROID_ID), androidCal);
            }

        List<TwitcalCalendar> calsToRemove = new ArrayList<TwitcalCalendar>();

        Collection<TwitcalCalendar> existingTwitcals = _cm.calendarArray();
        // A calendar that carries the provider id but is not an Android calendar leaves the entry
        // in the map, so a new calendar is still created for that id below.
        for(TwitcalCalendar twitcalCal : existingTwitcals) { // check each twitcal calendar
            long androidId = twitcalCal.androidId();
            if(androidId != 0) {
                boolean isAndroid = allAndroidCals.containsKey(androidId);
                if(twitcalCal.isAndroidCalendar()) {
                    if(isAndroid)
                        allAndroidCals.remove(androidId);
                    else
                        calsToRemove.add(twitcalCal);
                }
            }
        }
        while(calsToRemove.size() > 0) {
            TwitcalCalendar remove = calsToRemove.remove(calsToRemove.size() - 1);
            _cm.removeCalendar(remove, false);
        }

        // Entries without an id are skipped; the rest become app calendars titled and coloured
        // from the provider, linked by setAndroidId before updateCalendar stores them.
        for(Map<String, Object> androidCal : allAndroidCals.values()) {
            Long id = (Long)androidCal.get(ANDROID_ID);
            if(id == null) continue;
            String title = (String)androidCal.get(CALENDAR_DISPLAY_NAME);
            int color = (Integer)androidCal.get(CALENDAR_COLOR);

            TwitcalCalendar calendar = _cm.calendarWithTitle(title, color);
            calendar.setAndroidId(id);
            _cm.updateCalendar(calendar);
        }
    }

    /**
     * One provider event row as read by SyncCalendarTask, which fills the private fields directly;
     * other code reads it through the accessors, where allday and status are turned into booleans.
     */
    public static class EventEntry {
        private long androidId;
        private String syncId;
        private String title;
        private String desc;
        private String location;
        private int status;
        private long dtstart;
        private long dtend;
        private String timezone;
        private int allday;
        private String rrule;
        private String originalEvent;
        private long originalStartTime;

        public final boolean allday() {
            return allday != 0;
        }

        public final boolean cancelled() {
            return status == STATUS_CANCELED;
        }

        public final String rrule() {
            return rrule;
        }

        public final String location() {
            return location;
        }

        public final String timezone() {
            return timezone;
        }

        public final String title() {
            return title;
        }

        public final String description() {
            return desc;
        }

        public final long androidId() {
            return androidId;
        }

        public final long dtstart() {
            return dtstart;
        }

        public final long dtend() {
            return dtend;
        }
    }

    /**
     * Reads only persisted state and uses no Context, which lets InitializeTask run it off the UI
     * thread; the context arrives later in postInitialize.
     */
    public AndroidServer(SharedPreferences settings) {
        if(Build.VERSION.SDK_INT < 8)
            _baseUrl = CALENDAR_BASE_URL_OLD;
        else
            _baseUrl = CALENDAR_BASE_URL_NEW;

        _cm = CalendarManager.defaultCalendarManager();

        // Stored calendar text is turned back into UTF-8 bytes for deserialization; without a
        // stored value the cache starts empty.
        String deserialize = settings.getString(DefaultKeyForCalendars, (String)null);
        if(deserialize != null) {
            byte[] tmp = null;
            try {
                tmp = deserialize.getBytes("utf-8");
            } catch(UnsupportedEncodingException e) {
            }
            _calendars = SerializeUtil.deserializeStringObjectMapArray(tmp);
        } else {
            _calendars = new ArrayList<Map<String, Object>>();
        }

        // Without a stored value the window defaults to 30 days back.
        _syncDuration = settings.getInt(DefaultKeyForSyncDuration, 30);

        // Each auto-update tick refreshes the calendar list and then re-syncs the linked calendars
        // without resetting their last-sync time.
        _autoUpdater = new AutoUpdater() {
            @Override
            public void doUpdate() {
                syncAllCalendars(false);
            }
        };
        // The interval defaults to 0 when unset, the value that save writes as a removed key.
        _autoUpdater.setAutoUpdateInterval(settings.getInt(DefaultKeyForUpdateInterval, 0));
    }

    /**
     * Prefers the title of the linked app calendar, which each fetch overwrites with a non-null
     * provider title, and falls back to the map's display name when no calendar is linked.
     */
    public String title(Map<String, Object> local) {
        Long id = (Long)local.get(ANDROID_ID);
        TwitcalCalendar android = _cm.calendarByAndroidId(id);
        if(android != null) {
            return android.title();
        } else {
            return (String)local.get(CALENDAR_DISPLAY_NAME);
        }
    }

    /**
     * False before initialization finishes, since _server is null until then.
     */
    public static boolean calendarFetching() {
        return _server != null && _server._calendarFetching;
    }

    // return if there is android calendar exists
    public boolean syncAllCalendars(boolean reloadEvents) {
        // At most one fetch is started, however many Android calendars exist; it refreshes the
        // list and then syncs every Android calendar, so true only means that a fetch was
        // launched.
        Collection<TwitcalCalendar> existingCals = _cm.calendarArray();
        for(TwitcalCalendar calendar : existingCals) {
            if(calendar.isAndroidCalendar()) {
                new FetchCalendarTask(null, true, reloadEvents).execute((Void[])null);
                return true;
            }
        }

        return false;
    }

    /**
     * Null until InitializeTask has delivered its result on the UI thread.
     */
    public static AndroidServer defaultServer() {
        return _server;
    }

    /** Passed to the listeners when a request ends, successfully or with an exception */
    public static class ResponseEvent extends EventObject {
        /**
         * Null for a successful request.
         */
        private Exception _exception;

        ResponseEvent(AndroidServer source) {
            super(source);
        }

        ResponseEvent(AndroidServer source, Exception e) {
            super(source);
            _exception = e;
        }

        public Exception getException() {
            return _exception;
        }
    }

    /**
     * Called on the UI thread from FetchCalendarTask.onPostExecute, once per request.
     */
    public interface ResponseListener extends EventListener {
        public void requestDidEnd(ResponseEvent e);
    }

    /**
     * Reads local-account calendars in the background, then reconciles them on the UI thread; when
     * withSync is set, it goes on to import the events of every Android calendar.
     */
    private class FetchCalendarTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {
        private ResponseListener _listener;
        private Exception _exception;
        private boolean _withSync;
        private boolean _reloadEvents;

        FetchCalendarTask(ResponseListener listener) {
            this(listener, false, false);
        }

        FetchCalendarTask(ResponseListener listener, boolean withSync, boolean reloadEvents) {
            super();
            _listener = listener;
            _withSync = withSync;
            _reloadEvents = reloadEvents;
            // The flag is raised at construction on the creating thread, so it is already true
            // before the background work starts.
            _calendarFetching = true;
        }

        // Don't use UI thread during operation
        @Override
        protected List<Map<String, Object>> doInBackground(Void... params) {
            try {
                String[] projection = new String[] {
                        ANDROID_ID,
                        CALENDAR_DISPLAY_NAME,
                        CALENDAR_COLOR,
                };
                // The account type is written into the selection as a quoted literal rather than
                // passed as a selection argument.
                Cursor cursor = _context.getContentResolver().
                        query(Uri.parse(_baseUrl + PATH_CALENDARS),
                                projection,
                                CALENDAR_SYNC_ACCOUNT_TYPE + "=" + "'" + ACCOUNT_TYPE_LOCAL + "'",
                                null,
                                null);
                // A null cursor becomes an exception for the listener, while an empty cursor
                // yields an empty list, which clears the cached calendars in onPostExecute.
                if(cursor == null) {
                    Log.e(TAG, "request to content provider failed");
                    _exception = new IllegalStateException("request to content provider failed");
                    return null;
                }

                List<Map<String, Object>> calendars = new ArrayList<Map<String, Object>>();
                if(cursor.moveToFirst() == false) {
                    cursor.close();
                    return calendars;
                }
                int col1 = cursor.getColumnIndex(ANDROID_ID);
                int col2 = cursor.getColumnIndex(CALENDAR_DISPLAY_NAME);
                int col3 = cursor.getColumnIndex(CALENDAR_COLOR);
                do {
                    Map<String, Object> calendar = new HashMap<String, Object>();
                    calendar.put(ANDROID_ID, cursor.getLong(col1));
                    calendar.put(CALENDAR_DISPLAY_NAME, cursor.getString(col2));
                    calendar.put(CALENDAR_COLOR, cursor.getInt(col3));
                    calendars.add(calendar);
                } while(cursor.moveToNext());
                cursor.close();

                return calendars;
            } catch(Exception e) {
                // Any failure is kept for the listener and null is returned, which onPostExecute
                // reports as an error.
                _exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<Map<String, Object>> result) {
            // A null result leaves both the cached list and the app calendars unchanged.
            if(result == null) {
                if(_listener != null) {
                    _listener.requestDidEnd(new ResponseEvent(AndroidServer.this, _exception));
                }
                _calendarFetching = false;
                return;
            }

            try {
                _calendars.clear();

                List<TwitcalCalendar> updatedCalendars = new ArrayList<TwitcalCalendar>();
                // Calendars matched by provider id are removed from this list, so what remains
                // after the loop are calendars whose provider calendar is gone.
                List<TwitcalCalendar> existingCals = _cm.calendarArray(); // for tracking twitcal calendar removal
                for(Map<String, Object> calendar : result) {
                    TwitcalCalendar androidCalendar = _cm.calendarByAndroidId((Long)calendar.get(ANDROID_ID));
                    if(androidCalendar != null) {
                        boolean needUpdate = false;
                        existingCals.remove(androidCalendar);

                        // sync calendar title + color of existing android calendar
                        String title = (String)calendar.get(CALENDAR_DISPLAY_NAME);
                        // A null title or colour from the provider leaves the current value in
                        // place.
                        if(title != null && !androidCalendar.title().equals(title)) {
                            androidCalendar.setTitle(title);
                            needUpdate = true;
                        }

                        Integer color = (Integer)calendar.get(CALENDAR_COLOR);
                        if(color != null && androidCalendar.color() != color) {
                            androidCalendar.setColor(color);
                            needUpdate = true;
                        }

                        if(needUpdate && !updatedCalendars.contains(androidCalendar)) {
                            updatedCalendars.add(androidCalendar);
                        }
                    }
                    // Unlinked provider calendars and those linked to an Android calendar go into
                    // the cache; one linked to an app calendar that is not an Android calendar is
                    // left out.
                    if(androidCalendar == null || androidCalendar.isAndroidCalendar()) {
                        _calendars.add(calendar);
                    }
                }

                // Such calendars are unlinked by setting their provider id to 0 rather than being
                // deleted.
                for(TwitcalCalendar invalidCal : existingCals) { // android calendars no longer in the provider
                    if(invalidCal.isAndroidCalendar()) {
                        invalidCal.setAndroidId(0);
                        if(!updatedCalendars.contains(invalidCal)) {
                            updatedCalendars.add(invalidCal);
                        }
                    }
                }

                // Each changed calendar is saved once, since the list never holds duplicates.
                for(TwitcalCalendar exist : updatedCalendars) {
                    _cm.save(exist);
                }
                // The listener is told and the flag cleared before any event sync starts, so sync
                // work does not delay the response.
                if(_listener != null) {
                    _listener.requestDidEnd(new ResponseEvent(AndroidServer.this));
                }
                _calendarFetching = false;

                if(_withSync) {
                    Collection<TwitcalCalendar> calendars = _cm.calendarArray();
                    for(TwitcalCalendar calendar : calendars) {
                        if(calendar.isAndroidCalendar()) {
                            syncCalendar(calendar, _reloadEvents);
                        }
                    }

                    // setUpdated runs only for fetches with sync, which are the ones started by
                    // syncAllCalendars and therefore by the auto-updater.
                    _autoUpdater.setUpdated();
                }
            } catch(Exception e) {
                // A failure during reconciliation is reported to the listener, but calendars saved
                // before it stay saved and no sync runs.
                if(_listener != null) {
                    _listener.requestDidEnd(new ResponseEvent(AndroidServer.this, e));
                }
                _calendarFetching = false;
            }
        }
    }

    /**
     * Returns the live cached list, which the next successful fetch clears and refills.
     */
    public List<Map<String, Object>> calendars() {
        return _calendars;
    }

    /**
     * Starts asynchronous setup; until it completes, defaultServer returns null and
     * savePreferences does nothing.
     */
    public static void initialize(Context context, SharedPreferences settings) {
        new InitializeTask(context, settings).execute(new Void[0]);
    }

    /**
     * Builds the server from preferences in the background, then on the UI thread publishes it as
     * the default before postInitialize hands it the context.
     */
    private static class InitializeTask extends AsyncTask<Void, Void, AndroidServer> {

        private SharedPreferences _preferences;
        private Context _appContext;

        InitializeTask(Context appContext, SharedPreferences preferences) {
            super();
            _appContext = appContext;
            _preferences = preferences;
        }

        // Don't use UI thread during operation
        @Override
        protected AndroidServer doInBackground(Void... params) {
            return new AndroidServer(_preferences);
        }

        @Override
        protected void onPostExecute(AndroidServer result) {
            _server = result;
            _server.postInitialize(_appContext);
        }
    }

    /**
     * The context must be set first, because the fetch started here queries through it; the
     * auto-updater is activated before that fetch.
     */
    private void postInitialize(Context appContext) {
        _context = appContext;

        _autoUpdater.activate();

        new FetchCalendarTask(null).execute((Void[])null);
    }

    /**
     * Same preference as title: the linked app calendar's colour, otherwise the map's
     * calendar_color.
     */
    public int color(Map<String, Object> local) {
        Long id = (Long)local.get(ANDROID_ID);
        TwitcalCalendar android = _cm.calendarByAndroidId(id);
        if(android != null) {
            return android.color();
        } else {
            return (Integer) local.get(CALENDAR_COLOR);
        }
    }
    public final int syncDuration() {
        return _syncDuration;
    }
    public void asynchronousFetchCalendars(ResponseListener listener) {
        new FetchCalendarTask(listener).execute((Void[])null);
    }
    /**
     * Sync counts as enabled exactly when some app calendar is linked to the map's provider id.
     */
    public boolean syncEnabled(Map<String, Object> calendar) {
        Long id = (Long)calendar.get(ANDROID_ID);
        TwitcalCalendar androidCal = _cm.calendarByAndroidId(id);
        return androidCal != null;
    }

    /**
     * Takes effect at the next syncCalendar and is persisted only by the next save.
     */
    public final void setSyncDuration(int syncDays) {
        _syncDuration = syncDays;
    }

    public int autoUpdateInterval() {
        return _autoUpdater.autoUpdateInterval();
    }
    /**
     * Not persisted until savePreferences runs.
     */
    public void setAutoUpdateInterval(int interval) {
        _autoUpdater.setAutoUpdateInterval(interval);
    }

    /**
     * Does nothing before initialization has finished.
     */
    public static void savePreferences(SharedPreferences.Editor editor) {
        if(_server != null) {
            _server.save(editor);
        }
    }
}
