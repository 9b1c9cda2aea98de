/*
 * Converts calendar events between a string-keyed map and outside forms: ICS text and files,
 * Google Calendar API events, Android calendar entries, Facebook JSON and request bundles, and
 * Evernote notes with ENML bodies. The eventDictionaryFrom methods and
 * createEventDictionaryFromData fill maps keyed by ICS property names plus extra keys, with times
 * in epoch milliseconds. DecodeValue turns raw ICS values into dates, text, recurrence maps or
 * image bytes. The writers go the other way from a TwitcalEvent through PropLine, FoldLine and the
 * Base64 encoder. All state is static: initialize must run first, and
 * resetDateTimeFormatterTimeZone creates the ICS formatters and binds them to the calendar
 * profile's Calendar.
 */
package com.pelvonia.hyperion.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.client.AndroidServer;
import com.pelvonia.hyperion.client.ENMLParser;
import com.pelvonia.hyperion.util.FileUtil;
import com.pelvonia.hyperion.util.Tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.james.mime4j.codec.DecoderUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class IcsSerializer {
    private static final String TAG = "SnapCal.IcsSerializer";

    // Dictionary Keys.
    public  static final String DictKeyForDataSource = "DataSource";
    
    // Data Source
    public static final String DATASOURCE_UI = "DATASOURCE_UI";
    /**
     * The DATASOURCE_ values are stored under DictKeyForDataSource; the builders here set ICS,
     * ANDROID, GOOGLE, FACEBOOK and EVERNOTE.
     */
    public static final String DATASOURCE_ICS = "DATASOURCE_ICS";
    public static final String DATASOURCE_ICSIMPORTER = "DATASOURCE_ICSIMPORTER";
    public static final String DATASOURCE_ANDROID = "DATASOURCE_ANDROID";
    public static final String DATASOURCE_GOOGLE = "DATASOURCE_GOOGLE";
    public static final String DATASOURCE_FACEBOOK = "DATASOURCE_FACEBOOK";
    public static final String DATASOURCE_EVERNOTE = "DATASOURCE_EVERNOTE";
    
    // ICS Properties.
    public static final String PROP_UID                = "UID";
    public static final String PROP_DTSTAMP            = "DTSTAMP";
    public static final String PROP_DTSTART            = "DTSTART";
    public static final String PROP_DTEND              = "DTEND";
    public static final String PROP_RRULE              = "RRULE";
    public static final String PROP_EXDATE             = "EXDATE";
    /**
     * ORGSTART and RECEVENT are dictionary keys rather than standard ICS property names.
     * eventDictionaryFromGDataEntryCalendarEvent stores a Google instance's original start time
     * and parent event id under them.
     */
    public static final String PROP_ORIGINAL_START_TIME = "ORGSTART";
    public static final String PROP_RECURRING_EVENT_ID = "RECEVENT";
    public static final String PROP_LOCATION           = "LOCATION";
    public static final String PROP_SUMMARY            = "SUMMARY";
    public static final String PROP_DESCRIPTION        = "DESCRIPTION";
    public static final String PROP_X_TWITTERNAME      = "X-INFT-TWITTERNAME";
    public static final String PROP_X_TWITTERSCREENNAME  = "X-INFT-TWITTERSCREENNAME";
    public static final String PROP_X_REQUEST          = "X-INFT-REQUEST";
    public static final String VALUE_X_REQUEST_FOLLOW  = "FOLLOW";
    /**
     * Written as X-INFT-IMAGE;FMTTYPE=image/<type>;VALUE=BINARY: followed by folded Base64.
     * DecodeValue turns it back into bytes and stores the part after image/ under KEY_IMAGETYPE.
     */
    public static final String PROP_X_IMAGE            = "X-INFT-IMAGE";
    public static final String PROP_X_FROM             = "X-INFT-FROM";
    /**
     * Parameter name on the X-INFT-REQUEST line that carries the requester's screen name.
     * DecodeValue also copies it into the dictionary, using this same string as the key.
     */
    public static final String PARAM_X_REQUEST_REQUESTER = "REQUESTERTWITTERSCREENNAME";
    
    public static final String PROP_STATUS             = "STATUS";
    /**
     * The builders record a cancelled event or a deleted note by storing this value under
     * PROP_STATUS. The string writers emit it for IcsTypeRemove.
     */
    public static final String VALUE_STATUS_CANCELLED  = "CANCELLED";

    // ICS Keys for additional info.
    public static final String KEY_ENNOTE_ID           = "ennote_id";
    public static final String KEY_INBOX               = "inbox";
    public static final String KEY_ALLDAY              = "allday";
    public static final String KEY_ALARMS              = "alarms";
    public static final String KEY_IMAGETYPE           = "imageType";
    public static final String KEY_IMAGE               = "image";
    public static final String KEY_LASTSYNC            = "last_sync";
    public static final String KEY_LASTUPDATED         = "last_updated";
    public static final String KEY_FACEBOOK_PICTURE    = "fb_picture";
    public static final String KEY_RSVP                = "rsvp";
    public static final String KEY_VENUE               = "venue";
    public static final String KEY_VENUE_LL            = "venue_ll";
    /**
     * Same string as KEY_ENNOTE_ID, so both constants address one dictionary entry.
     */
    public static final String KEY_ENNOTEID            = "ennote_id";
    public static final String KEY_FBID                = "fb_id";
    public static final String KEY_ANDROID_ID          = "android_id";
    /**
     * Holds a list of strings in the form minutes, space, method, such as "10 popup", built from
     * Google reminder overrides.
     */
    public static final String KEY_REMINDERS           = "reminders";
    
    public static final String KEY_SYNCID               = "sync_id";
    
    /**
     * Dotted paths into the map stored under RRULE. Its keys are the upper-cased rule part names
     * that ParseParams produces, such as FREQ or COUNT.
     */
    public static final String KEYPATH_RECUR_FREQ       = "RRULE.FREQ";
    public static final String KEYPATH_RECUR_COUNT      = "RRULE.COUNT";
    public static final String KEYPATH_RECUR_UNTIL      = "RRULE.UNTIL";
    public static final String KEYPATH_RECUR_INTERVAL   = "RRULE.INTERVAL";
    public static final String KEYPATH_RECUR_WKST       = "RRULE.WKST";
    public static final String KEYPATH_RECUR_BYDAY      = "RRULE.BYDAY";
    public static final String KEYPATH_RECUR_BYMONTH    = "RRULE.BYMONTH";

    // ICS definitions.
    private static String ICS_HEADER;
    /**
     * Line terminator for the emitted ICS lines; NextLine and the parser also split input on this
     * pair.
     */
    private static final String CRLF = "\r\n";
    private static final String BEGIN_EVENT = "BEGIN:VEVENT"+CRLF;
    private static final String END_EVENT = "END:VEVENT"+CRLF;
    private static final String END_CAL = "END:VCALENDAR"+CRLF;
    /**
     * initializeICSHeader fills the three %s with the app version, device model and OS release.
     * ICS_HEADER holds the result, which opens the ICS documents written here.
     */
    private static final String HEADER_FORMAT = "BEGIN:VCALENDAR"+CRLF+
                "VERSION:2.0"+CRLF+
                "PRODID:-//Sample Vendor//SnapCal Client %s for %s %s//EN"+CRLF;

    /**
     * Set by initialize. Methods that read string resources or build ENML dereference it, so
     * initialize must have run first.
     */
    private static Context context;
    private static DateFormat iso8601Formatter; // yyyy-MM-dd'T'HH:mm:ss, ISO 8601 date/time
    private static DateFormat iso8601DateFormatter; // yyyy-MM-dd, ISO 8601 date formatter, used for all-day date parsing.
    private static DateFormat rfc3339Formatter; // "yyyy-MM-dd'T'HH:mm:ssZ", rfc3339 date/time format
    /**
     * This formatter and the two ICS formatters below stay null until
     * resetDateTimeFormatterTimeZone first runs deferredInitialize.
     */
    private static DateFormat dateFormatter; // yyyyMMdd for allday
    private static DateFormat utcDateTimeFormatter; // ICS format date-time, such as yyyymmdd'T'hhmmss'Z', Coordinated Universal Time
    private static DateFormat tzDateTimeFormatter;  // ICS format date-time, such as yyyymmdd'T'hhmmss, local time
    /**
     * DecodeValue takes its date branch for names in dateTypeProps and its unescaping branch for
     * names in textTypeProps.
     */
    private static List<String> dateTypeProps;
    private static List<String> textTypeProps;

    /**
     * The 64-character Base64 alphabet, created on the first EncodeBase64withFolding call.
     */
    private static char[] b64EncTable;
    
    /**
     * Builds the ICS formatters and the property lists. Only the UTC formatter gets a fixed zone
     * here. The local formatters receive the calendar profile's Calendar from
     * resetDateTimeFormatterTimeZone right after this runs; that method is the only caller.
     */
    @SuppressLint("SimpleDateFormat")
    private static void deferredInitialize() {
        // Deferred time zone dependent objects creation until first use.
        utcDateTimeFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        // Pinned to UTC so values ending in Z, such as DTSTAMP, are parsed and written as UTC
        // whatever the profile zone is.
        utcDateTimeFormatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        tzDateTimeFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        dateFormatter = new SimpleDateFormat("yyyyMMdd");
        
        dateTypeProps = Arrays.asList(PROP_DTSTAMP, PROP_DTSTART, PROP_DTEND, PROP_EXDATE);
        textTypeProps = Arrays.asList(PROP_SUMMARY, PROP_DESCRIPTION, PROP_LOCATION);
    }
    
    /**
     * Called by initialize. The en_US POSIX locale keeps digits and format stable whatever the
     * device locale is. No zone is set, so these parse and format in the JVM default zone:
     * yyyy-MM-ddT10:00:00 is read as 10:00 device local time.
     */
    private static void initializeISO8601Formatter() {        
        iso8601Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale("en", "US", "POSIX"));
        iso8601DateFormatter = new SimpleDateFormat("yyyy-MM-dd", new Locale("en", "US", "POSIX"));
    }
    
    // sample: 2010-07-02T05:20:00+0000
    // format: yyyy-MM-dd'T'HH:mm:ssZ
    private static void initializeRFC3339Formatter() {
        // Z parses numeric offsets such as the +0000 in the sample above, so results are absolute
        // instants that do not depend on the device zone.
        rfc3339Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("en", "US", "POSIX"));        
    }
    
    /**
     * Runs from initialize; the resulting header text ends in CRLF.
     */
    private static void initializeICSHeader() {
        ICS_HEADER = String.format(HEADER_FORMAT, 
                TwitcalMain.getVersion(), 
                Build.MODEL, 
                Build.VERSION.RELEASE);
    }

    /**
     * Copies a TwitcalEvent into a Google Calendar API event, creating one when entryToBe is null
     * and otherwise updating it in place. All-day times are shifted by the calendar zone's offset
     * so the UTC date equals the local date. With UTC+9, 15:00 UTC on July 1 is local midnight
     * July 2; adding 9 hours gives 00:00 UTC July 2, so the date is July 2. Timed values keep
     * their instant and carry the offset in minutes plus the zone ID.
     */
    public static com.google.api.services.calendar.model.Event
        GDataEntryCalendarEventFromEvent(com.google.api.services.calendar.model.Event entryToBe,
                                         TwitcalEvent event) {
        if (entryToBe == null) {
            entryToBe = new com.google.api.services.calendar.model.Event();
        }
        boolean allday = event.allday();

        // The summary is set unconditionally. Description and location are set only when
        // non-empty, so an existing entry keeps its old values for those when the event has none.
        entryToBe.setSummary(event.summary());

        if (event.desc() != null && !event.desc().isEmpty()) {
            entryToBe.setDescription(event.desc());
        }

        // The calendar profile's zone, not the device default, decides which local day an all-day
        // event falls on.
        TimeZone tz = CalendarProfile.calendar().getTimeZone();
        long gmtDtStart = event.dtstart();
        long gmtDtEnd = event.dtend();

        // Offsets are looked up separately at each instant, so a start and an end on different
        // sides of a daylight-saving change each get their own offset.
        int dtstartOffsetInMillis  = tz.getOffset(gmtDtStart);
        int dtendOffsetInMillis    = tz.getOffset(gmtDtEnd);
        com.google.api.services.calendar.model.EventDateTime dtstart = new com.google.api.services.calendar.model.EventDateTime();
        com.google.api.services.calendar.model.EventDateTime dtend   = new com.google.api.services.calendar.model.EventDateTime();
        if (allday) {
            dtstart.setDate(new DateTime(true, gmtDtStart + dtstartOffsetInMillis, 0));
            dtend.setDate(new DateTime(true, gmtDtEnd + dtendOffsetInMillis, 0));
        } else {
            // DateTime takes its offset in minutes: a +9 hour offset of 32,400,000 ms divided by
            // 60,000 gives 540.
            dtstart.setDateTime(new DateTime(false, gmtDtStart, (int)(dtstartOffsetInMillis/DateUtils.MINUTE_IN_MILLIS))); // Offset unit is minute.
            dtstart.setTimeZone(tz.getID());
            dtend.setDateTime(new DateTime(false, gmtDtEnd, (int)(dtendOffsetInMillis/DateUtils.MINUTE_IN_MILLIS)));
            dtend.setTimeZone(tz.getID());
        }
        entryToBe.setStart(dtstart);
        entryToBe.setEnd(dtend);

        if (event.location() != null && !event.location().isEmpty()) {
            entryToBe.setLocation(event.location());
        }
        
        if (event.isRecurrent()) {
            resetDateTimeFormatterTimeZone();
            // Google expects full recurrence lines, so the rule body is prefixed. If rrule()
            // returns FREQ=WEEKLY;COUNT=3, the line becomes RRULE:FREQ=WEEKLY;COUNT=3.
            List<String> rrules = new ArrayList<String>();
            rrules.add("RRULE:"+event.rrule());
            entryToBe.setRecurrence(rrules);
        }

        // Instance linkage is set only when the entry has no recurring event id yet. An entry that
        // is already linked keeps its existing parent and original start.
        if (   event.recurringEventId() != null 
            && entryToBe.getRecurringEventId() == null) {
            entryToBe.setRecurringEventId(event.recurringEventId());
            com.google.api.services.calendar.model.EventDateTime originalStartTime = new com.google.api.services.calendar.model.EventDateTime();
            if (allday) {
                originalStartTime.setDate(new DateTime(true, event.originalStartTime() + dtstartOffsetInMillis, 0));
            } else {
                originalStartTime.setDateTime(new DateTime(false, event.originalStartTime(), (int)(dtstartOffsetInMillis / DateUtils.MINUTE_IN_MILLIS)));
                originalStartTime.setTimeZone(tz.getID());
            }
            entryToBe.setOriginalStartTime(originalStartTime);
        }

        return entryToBe;
    }

    /**
     * Builds the dictionary for an Android calendar entry. The formatters are reset first because
     * DecodeValue, used here for the RRULE, needs dateTypeProps and the ICS formatters in the
     * profile zone.
     */
    public static Map<String,Object> eventDictionaryFromAndroidCalendarEvent(AndroidServer.EventEntry event) {
        resetDateTimeFormatterTimeZone();
        
        Map<String,Object> hash = new HashMap<String,Object>(15);

        // Identifiers.
        hash.put(IcsSerializer.KEY_ANDROID_ID, event.androidId());
        
        // Main data.
        String _tmpSummary = event.title();
        // A missing or empty title becomes the localized Untitled string, so SUMMARY is present in
        // the result.
        if (_tmpSummary == null || _tmpSummary.length() == 0) {
            _tmpSummary = context.getResources().getString(R.string._Untitled_);
        }
        hash.put(IcsSerializer.PROP_SUMMARY, _tmpSummary);
        if (event.description() != null) {
            hash.put(IcsSerializer.PROP_DESCRIPTION, event.description());
        }
        // No modification stamp is read from the entry, so DTSTAMP and the last-sync key both get
        // the current time.
        long now = System.currentTimeMillis();
        hash.put(IcsSerializer.PROP_DTSTAMP, now);
        hash.put(IcsSerializer.KEY_LASTSYNC, now);
        if (event.location() != null) {
            hash.put(IcsSerializer.PROP_LOCATION, event.location());
        }
        hash.put(IcsSerializer.KEY_ALLDAY, event.allday());
        hash.put(IcsSerializer.PROP_DTSTART, event.dtstart());
        hash.put(IcsSerializer.PROP_DTEND, event.dtend());

        // An all-day entry stored in another zone is moved so the same wall-clock midnight lands
        // in the calendar zone. Take entry zone UTC, calendar zone UTC+9 and dtstart at 00:00 UTC
        // July 2: subtracting 9h − 0h gives 15:00 UTC July 1, which is midnight July 2 in UTC+9.
        if (event.allday() && event.timezone() != null) {
            TimeZone tz = TimeZone.getTimeZone(event.timezone());
            TimeZone cal_tz = CalendarProfile.calendar().getTimeZone();
            if (!tz.equals(cal_tz)) {
                long dtstart = event.dtstart();
                long dtend = event.dtend();
                
                // Convert all-day event to the same time zone of the calendar client.
                long dtstartAdjusted = dtstart - (cal_tz.getOffset(dtstart) - tz.getOffset(dtstart));
                long dtendAdjusted = dtend - (cal_tz.getOffset(dtend) - tz.getOffset(dtend));
                hash.put(IcsSerializer.PROP_DTSTART, dtstartAdjusted);
                hash.put(IcsSerializer.PROP_DTEND, dtendAdjusted);            
            }
        }

        // The rule text is parsed with empty params into a map such as FREQ→WEEKLY, COUNT→"3".
        // DecodeValue returns null when UNTIL cannot be parsed, and RRULE is then left out.
        if (event.rrule() != null) {
            Object value = IcsSerializer.DecodeValue(hash, IcsSerializer.PROP_RRULE, new HashMap<String,Object>(), event.rrule());
            if (value != null) {
                hash.put(IcsSerializer.PROP_RRULE, value);            
            }
        }

        if (event.cancelled()) {
            hash.put(IcsSerializer.PROP_STATUS, IcsSerializer.VALUE_STATUS_CANCELLED);
        }

        hash.put(IcsSerializer.DictKeyForDataSource, DATASOURCE_ANDROID);
        return hash;
    }

    /**
     * Turns an Evernote note into a one-hour timed event dictionary. A deleted note yields only
     * the source, note id, times, all-day flag and CANCELLED status.
     */
    public static Map<String,Object> eventDictionaryFromEvernoteFoodNote(Note note) {
        Map<String,Object> hash = new HashMap<String,Object>(10);
        
        hash.put(DictKeyForDataSource, DATASOURCE_EVERNOTE);
        hash.put(KEY_ENNOTEID, note.getGuid());
        
        long foodEventStartDate = CalendarProfile.nextHourlyAdjustedDate(note.getCreated()); // One-hour event starting at the adjusted hour.
        
        hash.put(IcsSerializer.PROP_DTSTART, foodEventStartDate);
        hash.put(IcsSerializer.PROP_DTEND,foodEventStartDate+DateUtils.HOUR_IN_MILLIS);
        hash.put(IcsSerializer.KEY_ALLDAY, false);

        if (note.isSetDeleted()) {
            hash.put(IcsSerializer.PROP_STATUS, IcsSerializer.VALUE_STATUS_CANCELLED);
        } else {
            hash.put(IcsSerializer.PROP_SUMMARY, note.getTitle());
            if (note.isSetContent()) {
                // The ENML body is converted by the food parser, and its output becomes the
                // description.
                String description = new ENMLParser.FoodENMLParser().parseENML(note.getContent());
                hash.put(IcsSerializer.PROP_DESCRIPTION, description);
            }

            if (note.getAttributes().isSetPlaceName()) {
                hash.put(IcsSerializer.PROP_LOCATION, note.getAttributes().getPlaceName());
            }

            // The first image resource with data becomes the event image.
            List<Resource> resources = note.getResources();
            // A note without resources has none set.
            for (Resource resource : resources == null ? new ArrayList<Resource>() : resources) {
                // Non-image resources and images without body bytes are skipped, and the first
                // match ends the method. substring(6) drops the image/ prefix, so image/png stores
                // png.
                String mime = resource.getMime();
                if (!mime.startsWith("image/")) {
                    continue;
                }
                
                byte[] imageData = resource.getData().getBody();
                if (imageData == null)
                    continue;

                hash.put(IcsSerializer.KEY_IMAGETYPE, mime.substring(6));
                hash.put(IcsSerializer.PROP_X_IMAGE, imageData);
                return hash;
            }
        }

        return hash;    
    }
    
    /**
     * Builds a dictionary from a Facebook event JSON object. Missing or empty fields are left out,
     * except the summary, which falls back to the localized Untitled string.
     */
    public static Map<String,Object> eventDictionaryFromFacebookEvent(JSONObject json) {
        Map<String,Object> hash = new HashMap<String,Object>(15);
        
        // Identifiers.
        String fb_id = Tools.getJSONString(json, "id");
        if (fb_id != null  &&  fb_id.length() > 0) {
            hash.put(IcsSerializer.KEY_FBID, fb_id);
        }
        // Main data.
        String _tmpSummary = Tools.getJSONString(json, "name");
        if (_tmpSummary == null || _tmpSummary.length() == 0) {
            _tmpSummary = context.getResources().getString(R.string._Untitled_);
        }
        hash.put(IcsSerializer.PROP_SUMMARY, _tmpSummary);
        
        String description = Tools.getJSONString(json, "description");
        if (description != null  &&  description.length() > 0) {
            hash.put(IcsSerializer.PROP_DESCRIPTION, description);
        }
            
        String place = Tools.getJSONString(json, "location");
        if (place != null  &&  place.length() > 0) {
            hash.put(IcsSerializer.PROP_LOCATION, place);
        }
        
        // Venue parts are joined with commas, and the zip is added after a space only when some
        // part comes before it. Street S, city C, no state and zip Z give "S,C Z". A venue object
        // with none of these parts stores an empty string.
        if (json != null  &&  json.has("venue")) {
            JSONObject venue = null;
            try {
                venue = json.getJSONObject("venue");
            } catch (JSONException ex) {
            }
            if (venue != null) {
                StringBuilder addressString = new StringBuilder();
                
                String street = Tools.getJSONString(venue, "street");
                if (street != null  &&  street.length() > 0)
                    addressString.append(street);
                
                String city = Tools.getJSONString(venue, "city");
                if (city != null  &&  city.length() > 0) {
                    if (addressString.length() > 0)
                        addressString.append(',');
                    addressString.append(city);
                }

                String state = Tools.getJSONString(venue, "state");
                if (state != null  &&  state.length() > 0) {
                    if (addressString.length() > 0)
                        addressString.append(',');
                    addressString.append(state);
                }
                if (addressString.length() > 0) {
                    String zip = Tools.getJSONString(venue, "zip"); 
                    if (zip != null  &&  zip.length() > 0)
                        addressString.append(' ').append(zip);
                }
                
                hash.put(IcsSerializer.KEY_VENUE, addressString.toString());
            }
            // Coordinates are stored as one "latitude,longitude" string, built from whatever JSON
            // types the two values have.
            if (venue != null  &&  venue.has("latitude")  &&  venue.has("longitude")) {
                Object lat;
                Object lon;
                try {
                    lat = venue.get("latitude");
                    lon = venue.get("longitude");
                    hash.put(IcsSerializer.KEY_VENUE_LL, lat+","+lon);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // allday becomes true when either time is date-only. Strings of 10 characters or fewer, in
        // yyyy-MM-dd form, are parsed as dates; longer ones are parsed as date-times in the device
        // default zone. A parse failure is logged and leaves that key out.
        boolean allday = false;
        
        String starts = Tools.getJSONString(json, "start_time");
        if (starts != null) {
            Date parsed = null;
            try {
                if (starts.length() <= 10) {
                    allday = true;
                    parsed = iso8601DateFormatter.parse(starts);
                } else {
                    parsed = iso8601Formatter.parse(starts);
                }
                hash.put(IcsSerializer.PROP_DTSTART, parsed.getTime());
            } catch (ParseException ex) {
                Log.w(TAG, "invalid iso8601 format, "+starts);
            }
        }

        String ends = Tools.getJSONString(json, "end_time");
        if (ends != null) {
            Date parsed = null;
            try {
                if (ends.length() <= 10) {
                    allday = true;
                    parsed = iso8601DateFormatter.parse(ends);
                } else {
                    parsed = iso8601Formatter.parse(ends);
                }
                hash.put(IcsSerializer.PROP_DTEND, parsed.getTime());
            } catch (ParseException ex) {
                Log.w(TAG, "invalid iso8601 format, "+ends);
            }
        }
        hash.put(IcsSerializer.KEY_ALLDAY, allday);
        hash.put(DictKeyForDataSource, DATASOURCE_FACEBOOK);
        
        return hash;
    }
    
    /**
     * Builds a yearly all-day birthday event from a Facebook friend. The birthday string is M/dd
     * or M/dd/yyyy, so a length above 6 means a year is present: "7/04" has 4 characters and
     * "12/25/1980" has 10. The date is moved to the current year, ends one day later and repeats
     * through COUNT 2.
     */
    @SuppressLint("SimpleDateFormat")
    public static Map<String,Object> eventDictionaryFromFacebookFriend(JSONObject json) {
        Map<String,Object> hash = new HashMap<String,Object>(15);

        Calendar calendar = CalendarProfile.calendar();

        long now = System.currentTimeMillis();

        String birthday = Tools.getJSONString(json, "birthday");
        if (birthday != null  &&  birthday.length() > 0) {
            // Format: M/dd or M/dd/yyyy
            boolean has_year = birthday.length()>6;
            // These formatters use the default zone and locale. Without a year, SimpleDateFormat
            // supplies 1970, so yearsold is read only when has_year holds.
            SimpleDateFormat df = has_year ? new SimpleDateFormat("M/dd/yyyy") : new SimpleDateFormat("M/dd");
            Date date = null;
            try {
                date = df.parse(birthday);
            } catch (ParseException ex) {
                Log.w(TAG, "invalide date format, " + birthday);
            }
            if (date != null) {
                // The calendar is set to now to read the current year, then to the birthday, whose
                // year is replaced by the current one. yearsold is the current year minus the
                // birth year.
                calendar.setTimeInMillis(now);
                int thisYear = calendar.get(Calendar.YEAR);
                calendar.setTime(date);
                int yearsold = thisYear - calendar.get(Calendar.YEAR);
                calendar.set(Calendar.YEAR, thisYear);
                
                hash.put(IcsSerializer.PROP_DTSTART, calendar.getTimeInMillis());

                calendar.add(Calendar.DAY_OF_MONTH, 1);
                hash.put(IcsSerializer.PROP_DTEND, calendar.getTimeInMillis());
                if (has_year) {
                    hash.put(IcsSerializer.PROP_DESCRIPTION, context.getResources().getString(R.string.__yearsoldin__, yearsold, thisYear));
                }
            }
        }

        // The summary is a localized pattern around the friend's name; without a name no summary
        // is stored.
        String name = Tools.getJSONString(json, "name");
        if (name != null) {
            hash.put(IcsSerializer.PROP_SUMMARY, context.getResources().getString(R.string.__sBirthday, name));
        }
        hash.put(IcsSerializer.KEY_ALLDAY, true);

        // The rule map has the same shape ParseParams produces, with string values. FREQ=YEARLY
        // with COUNT=2 covers this year's birthday and the next one.
        Map<String,Object> rrules = new HashMap<String,Object>();
        rrules.put("FREQ", "YEARLY");
        rrules.put("COUNT", "2");
        hash.put(IcsSerializer.PROP_RRULE, rrules);

        String fb_id = Tools.getJSONString(json, "id");
        if (fb_id != null  &&  fb_id.length() != 0) {
            hash.put(IcsSerializer.KEY_FBID, fb_id);
        }

        hash.put(DictKeyForDataSource, DATASOURCE_FACEBOOK);
        return hash;
    }
    
    /**
     * Builds a dictionary from a Google Calendar API event. Recurrence lines are decoded as ICS
     * first. Start, end, original start and reminders are read from the structured fields
     * afterwards.
     */
    public static Map<String,Object> eventDictionaryFromGDataEntryCalendarEvent(com.google.api.services.calendar.model.Event entry) {
        resetDateTimeFormatterTimeZone();
        
        Map<String,Object> hash = new HashMap<String,Object>(15);

        // Identifiers.
        hash.put(IcsSerializer.KEY_SYNCID, entry.getId());
        // Main data.
        String _tmpSummary = null;
        if (entry.getSummary() != null) {
            _tmpSummary = entry.getSummary();
        }
        if (_tmpSummary == null || _tmpSummary.isEmpty()) {
            _tmpSummary = context.getResources().getString(R.string._Untitled_);
        } 
        hash.put(IcsSerializer.PROP_SUMMARY, _tmpSummary);

        if (entry.getDescription() != null) {
            hash.put(IcsSerializer.PROP_DESCRIPTION, entry.getDescription());
        }
        // An entry without an updated time gets 0 for both DTSTAMP and the last-sync key.
        long _tmpDTSTAMP = 0;
        if (entry.getUpdated() != null) {
            _tmpDTSTAMP = entry.getUpdated().getValue();
        }    
        hash.put(IcsSerializer.PROP_DTSTAMP, _tmpDTSTAMP);
        hash.put(IcsSerializer.KEY_LASTSYNC, _tmpDTSTAMP);
        if (entry.getLocation() != null) {
            hash.put(IcsSerializer.PROP_LOCATION, entry.getLocation());
        }
        hash.put(IcsSerializer.KEY_ALLDAY, false);

        // Each recurrence string is split into name, parameters and value:
        // EXDATE;TZID=Asia/Tokyo:<value> gives name EXDATE and params {TZID=Asia/Tokyo}.
        // beginCount tracks BEGIN/END nesting so that only top-level lines are decoded. Lines
        // inside a nested block, and the BEGIN and END lines themselves, are skipped.
        List<String> recurrence = entry.getRecurrence();
        if (recurrence != null) {
            int beginCount = 0;
            for (String field : recurrence) {
                int pos = field.indexOf(':');
                if (pos < 0)
                    continue;
                String keyString = field.substring(0, pos);
                String value = field.substring(pos+1);
                // Lines without parameters get an empty map, which DecodeValue reads.
                Map<String,Object> params = new HashMap<String,Object>();
                pos = keyString.indexOf(';');
                if (pos >= 0) {
                    byte[] bytes = null;
                    try {
                        bytes = keyString.getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    // ParseParams receives the bytes after the first ';', such as the TZID=...
                    // part. Only the name before that ';' is kept as the key.
                    params = IcsSerializer.ParseParams(bytes, IcsSerializer.SearchChar(bytes, 0, bytes.length, (byte)';') + 1, bytes.length);
                    keyString = keyString.substring(0,pos);
                }
                if ("BEGIN".equals(keyString)) {
                    beginCount++;
                } else if ("END".equals(keyString)) {
                    beginCount--;
                    continue;
                }
                if (beginCount == 0) {
                    Object valueObject = IcsSerializer.DecodeValue(hash, keyString, params, value);
                    if (valueObject != null) {
                        hash.put(keyString, valueObject);
                    }
                }
            }
        }
        
        // These fields are written after the recurrence lines, so they replace any DTSTART or
        // DTEND decoded there. Google all-day dates are UTC midnights, and subtracting the
        // calendar zone's offset gives local midnight. With UTC+9, 00:00 UTC July 2 minus 9h is
        // 15:00 UTC July 1, which is local midnight July 2; this is the inverse of
        // GDataEntryCalendarEventFromEvent.
        EventDateTime start = entry.getStart();
        if (start != null) {
            EventDateTime end = entry.getEnd();
            if (start.getDate() != null) {
                hash.put(IcsSerializer.KEY_ALLDAY, true);
                TimeZone tz = CalendarProfile.calendar().getTimeZone();
                long gmtDtStart = start.getDate().getValue();
                hash.put(IcsSerializer.PROP_DTSTART, gmtDtStart - tz.getOffset(gmtDtStart));
                if (end != null) {
                    long gmtDtEnd = end.getDate().getValue();
                    hash.put(IcsSerializer.PROP_DTEND, gmtDtEnd - tz.getOffset(gmtDtEnd));
                }
            } else {
                // Timed values keep their absolute instant in milliseconds.
                hash.put(IcsSerializer.PROP_DTSTART, start.getDateTime().getValue());
                if (end != null) {
                    hash.put(IcsSerializer.PROP_DTEND,end.getDateTime().getValue());
                }
            }
        }

        // The original start of an instance is converted like DTSTART, with a date-only value
        // turned into local midnight.
        if (entry.getRecurringEventId() != null) {
            hash.put(IcsSerializer.PROP_RECURRING_EVENT_ID, entry.getRecurringEventId());
            if (entry.getOriginalStartTime() != null) {
                EventDateTime originalStartTime = entry.getOriginalStartTime();
                if (originalStartTime.getDate() != null) {
                    TimeZone tz = CalendarProfile.calendar().getTimeZone();
                    long gmtStartTime = originalStartTime.getDate().getValue();
                    hash.put(IcsSerializer.PROP_ORIGINAL_START_TIME, gmtStartTime - tz.getOffset(gmtStartTime));        
                } else {
                    hash.put(IcsSerializer.PROP_ORIGINAL_START_TIME,originalStartTime.getDateTime().getValue());
                }
            }
        }

        // Override reminders become strings such as "10 popup"; no key is stored when the list of
        // overrides is empty or absent.
        com.google.api.services.calendar.model.Event.Reminders reminders = entry.getReminders();
        if (reminders != null  &&  reminders.getOverrides() != null  &&  reminders.getOverrides().size() > 0) {
            List<String> a = new ArrayList<String>(reminders.getOverrides().size());
            for (EventReminder r : reminders.getOverrides()) {
                Integer duration = r.getMinutes();
                String method = r.getMethod();
                a.add(duration + " " + method);
            }
            hash.put(IcsSerializer.KEY_REMINDERS, a);
        }

        // Only a "cancelled" status is recorded.
        if (entry.getStatus() != null) {
            String status = entry.getStatus();
            if ("cancelled".equals(status)) {
                hash.put(PROP_STATUS, VALUE_STATUS_CANCELLED);
            }
        }
        
        hash.put(IcsSerializer.DictKeyForDataSource, DATASOURCE_GOOGLE);
        return hash;
    }
    
    /**
     * Builds the parameter bundle for a Facebook event from a TwitcalEvent. Times go through
     * ISO8601StringFromDate, so they are device-local wall times with no offset, and a zero time
     * yields a null string. Returns null when an IOException is thrown inside the block.
     */
    public static Bundle facebookDictionaryFromEvent(TwitcalEvent event) {
        try {
            Bundle params = new Bundle();

            params.putString("name", event.summary());

            if (event.desc() != null) {
                params.putString("description", event.desc());
            }
            if (event.location() != null) {
                params.putString("location", event.location());
            }

            params.putString("start_time", IcsSerializer.ISO8601StringFromDate(event.dtstart()));
            params.putString("end_time", IcsSerializer.ISO8601StringFromDate(event.dtend()));

            // The picture is attached only when an image type is set.
            if (event.imageType() != null) {       
                params.putByteArray("picture", event.imageData());
            }    
            return params;
        } catch (IOException ex) {
            Log.w(TAG, "fail to convert SnapCal event to Facebook's: " + ex);
        }
        return null;
    }

    /**
     * HTML form: the title sits in a styled span and the item in an indented paragraph, and
     * AppendSafeText escapes both.
     */
    public static void AppendItemToHTML(StringBuilder sb, String title, String item, String url) {
        AppendItem(sb, title, item, url, true);
    }

    /**
     * Appends one div holding an optional title and an optional item paragraph. The item is
     * wrapped in a link when url is non-empty. is_anchor_required chooses between the styled HTML
     * markup and the plain strong and p markup used for ENML.
     */
    private static void AppendItem(StringBuilder sb, String title, String item, String url, boolean is_anchor_required) {
        sb.append("<div>");
        if (title != null && title.length() > 0) {
            if (is_anchor_required) {
                sb.append("<span style=\"font-size:14px;\">");
                AppendSafeText(sb, title);
                sb.append("</span>");
            } else {
                sb.append("<strong>");
                sb.append(title);
                sb.append("</strong>");
            }
        }
        if (item != null && item.length() > 0) {
            if (is_anchor_required) {
                sb.append("<p style=\"margin-top:0px;margin-left:15px\">");
            } else {
                sb.append("<p>");
            }
            if (url != null && url.length() > 0) {
                sb.append(String.format("<a href=\"%s\" >", url));
            }
            AppendSafeText(sb, item);
            if (url != null && url.length() > 0) {
                sb.append("</a>");
            }
            sb.append("</p>");
        }    
        sb.append("</div>");
    }
    
    // Indented item, optionally wrapped in a link.
    private static void AppendIndentedItem(StringBuilder sb, String title, String item, String url) {
        sb.append("<div style=\"margin-top:0px;margin-left:15px\">");
        if (title != null && title.length() > 0) {
            AppendSafeText(sb, title);
        }
        if (url != null && url.length() > 0) {
            sb.append("<a href=\"");
            sb.append(url);
            sb.append("\" >");
        }
        AppendSafeText(sb, item);
        if (url != null) {
            sb.append("</a>");
        }
        sb.append("</div>");
    }

    /**
     * Escapes only the text just appended and leaves earlier markup in sb alone. '&' goes first so
     * the entities added later are not escaped again. Newlines become <br /> last so that tag
     * survives: "a<b\nc" ends up as "a&lt;b<br />c".
     */
    private static void AppendSafeText(StringBuilder sb, String str) {
        int start = sb.length();
        sb.append(str);
        Tools.replaceOccurrencesOfString(sb, start, sb.length(), "&", "&amp;");
        Tools.replaceOccurrencesOfString(sb, start, sb.length(), "<", "&lt;");
        Tools.replaceOccurrencesOfString(sb, start, sb.length(), ">", "&gt;");
        Tools.replaceOccurrencesOfString(sb, start, sb.length(), "\"", "&quot;");
        Tools.replaceOccurrencesOfString(sb, start, sb.length(), "'", "&#039;");
        Tools.replaceOccurrencesOfString(sb, start, sb.length(), "\n", "<br />");
    }

    /**
     * ENML form of AppendItem: a bold title and a plain paragraph, with no link.
     */
    private static void AppendItemToENML(StringBuilder sb, String title, String item) {
        AppendItem(sb, title, item, null, false);
    }
    // This is HTML Note format used by Evernote for event attachment.
    public static String enmlFromEvent(TwitcalEvent event, String imageDataMD5Hash) {
        // Builds the Evernote note body for an event: a date block whose heading and pattern
        // depend on all-day and single-day status, then the optional location, the description
        // after a rule, and an image reference. fmt2 receives three values. The third stays null
        // in the all-day and multi-day timed cases.
        Resources resource = context.getResources();
        long dtstart        = event.dtstart();
        long dtend          = event.dtend();

        boolean is_allday   = event.allday();
        // An event counts as single-day when eventDayCount is 1. That selects the Same patterns,
        // and for timed events splits the output into day, start time and end time.
        boolean isStartEqualToEnd = (event.eventDayCount() == 1);
        
        String fmt1    = resource.getString(is_allday ? R.string.Thedate: R.string.Thedateandtime);
        String fmt2    = resource.getString(  is_allday 
                                            ? (isStartEqualToEnd ? R.string.DateRange_Date_Same : R.string.DateRange_Date_Diff)
                                            : (isStartEqualToEnd ? R.string.DateRange_Time_Same : R.string.DateRange_Time_Diff) );
        String fmt1Value1 = null;
        String fmt1Value2 = null;
        String fmt1Value3 = null;

        if (is_allday) {
            fmt1Value1 = CalendarProfile.dayStringFromDate(dtstart);
            fmt1Value2 = CalendarProfile.dayStringFromAlldayDTEND(dtend);
        } else if (isStartEqualToEnd) {
            fmt1Value1 = CalendarProfile.dayStringFromDate(dtstart);
            fmt1Value2 = CalendarProfile.startTimeStringFromDate(dtstart);
            fmt1Value3 = CalendarProfile.endTimeStringFromDate(dtend);
        } else {
            fmt1Value1 = CalendarProfile.dateTimeStringFromDate(dtstart);
            fmt1Value2 = CalendarProfile.dateTimeStringFromDate(dtend);
        }
                    
        // A recurring event extends the heading to "heading (frequency label, months, weekdays -
        // from start until end)", or to "... N times" when a count is set. An interval above 1
        // uses the interval label instead of the plain frequency label.
        if (event.isRecurrent()) {
            StringBuilder recurBuilder = new StringBuilder(fmt1);
            recurBuilder.append(" (");
            RecurrenceRule rule = event.recurrenceRule();
            int interval = rule.interval();
            if (interval > 1) {
                recurBuilder.append(CalendarManager.labelStringForRecurInterval(rule.frequency(), interval));
            } else {
                recurBuilder.append(CalendarManager.labelStringForRecurFreq(rule.frequency()));
            }
            
            List<Integer> byMonths = rule.byMonths();        
            if (byMonths != null && byMonths.size() > 0) {
                recurBuilder.append(' ');
                boolean firstMonth = true;
                for (Integer month : byMonths) {
                    if (firstMonth) {
                        firstMonth = false;
                    } else {
                        recurBuilder.append(',');
                    }
                    // BYMONTH values run from 1 to 12, so one is subtracted for the month index;
                    // several months are joined by commas.
                    recurBuilder.append(CalendarProfile.shortMonthStringFromIndex(month-1));
                }
            }
            
            String by_day_string = rule.localizedBYDAYString();
            if (by_day_string != null) {  
                recurBuilder.append(' ');
                recurBuilder.append(by_day_string);
            }
            recurBuilder.append(" - ");

            recurBuilder.append(String.format(resource.getString(R.string.from__),
                    CalendarProfile.mediumDayStringFromDate(event.dtstart())));

            // An until value of 0 means no end date. When both are set, until wins and the count
            // is not shown.
            if (rule.until() != 0) {
                recurBuilder.append(String.format(resource.getString(R.string.until__),
                        CalendarProfile.mediumDayStringFromDate(rule.until())));
            } else if (rule.count() > 0) {
                recurBuilder.append(' ');
                recurBuilder.append(String.format(resource.getString(R.string.__times), rule.count()));
            }
            fmt1 = recurBuilder.toString();
        }

        // Assemble ENML about date/time/repeat.
        StringBuilder enml = new StringBuilder(500);
        // The XML declaration and the ENML DOCTYPE come before the en-note root, which is closed
        // at the end.
        enml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml.dtd\"><en-note>");

        // Date time block.
        AppendItemToENML(enml, fmt1, String.format(fmt2, fmt1Value1, fmt1Value2, fmt1Value3));

        // Location block, if any.
        if (event.location() != null  &&  event.location().length() > 0) {
            AppendItemToENML(enml, resource.getString(R.string.Event_location), event.location());
        }

        // Description block, if any.
        if (event.desc() != null  &&  event.desc().length() > 0) {
            enml.append("<hr size=\"1\" />");
            AppendItemToENML(enml, null, event.desc());
        }

        // Pictures block, if any.
        if (imageDataMD5Hash != null) {
            // The en-media element refers to an attached resource by the MD5 hash the caller
            // passes. jpg is written as jpeg to form the MIME type image/jpeg.
            enml.append("<br />");
            enml.append("<en-media type=\"image/");
            if ("jpg".equals(event.imageType())) {
                enml.append("jpeg");
            } else {
                enml.append(event.imageType());
            }
            enml.append("\" hash=\"");
            enml.append(imageDataMD5Hash);
            enml.append("\"/>");
        }
        
        enml.append("</en-note>");
        return enml.toString();   
    }
    
    public static byte[] icsStringFromEvent(TwitcalEvent event) {
        return icsStringFromEvent(event, IcsType.IcsTypeNormal, null);
    }

    public static byte[] icsStringFromEvent(TwitcalEvent event, IcsType icsType) {
        return icsStringFromEvent(event, icsType, null);
    }

    /**
     * Renders one event as a complete VCALENDAR in UTF-8 bytes. After the common properties,
     * icsType decides the tail: STATUS:CANCELLED for remove, an X-INFT-REQUEST line for follow,
     * otherwise the image if one is present. An IOException from a helper stops adding properties,
     * but the event and the calendar are still closed.
     */
    public static byte[] icsStringFromEvent(TwitcalEvent event, IcsType icsType, String requester) {
        resetDateTimeFormatterTimeZone();

        // After the reset this is the calendar profile's zone ID, used as TZID on local
        // date-times.
        String tzid = tzDateTimeFormatter.getTimeZone().getID();
        boolean allday = event.allday();
        // All-day events write DTSTART;VALUE=DATE:yyyyMMdd, and timed ones write
        // DTSTART;TZID=<zone>:yyyyMMddTHHmmss in that zone. DTSTAMP alone uses the UTC formatter.
        DateFormat propFormatter = allday ? IcsSerializer.dateFormatter : IcsSerializer.tzDateTimeFormatter;
        String tzParamName    = allday ? "VALUE"   : "TZID";
        String tzParamValue   = allday ? "DATE"    : tzid;
        
        StringBuilder ics = new StringBuilder(1024);
        ics.append(ICS_HEADER);
        ics.append(BEGIN_EVENT);
        
        try {
            if (event.desc() != null  &&  event.desc().length() > 0) {
                ics.append(PropLine(PROP_DESCRIPTION, event.desc(), true));
            }

            ics.append(PropLine(PROP_UID, event.uid(), false));
            ics.append(PropLineWithParam(PROP_DTSTART, propFormatter.format(new Date(event.dtstart())), tzParamName, tzParamValue, false));
            ics.append(PropLine(PROP_DTSTAMP, utcDateTimeFormatter.format(new Date(event.dtstamp())), false));
            ics.append(PropLine(PROP_SUMMARY, event.summary(), true));
            ics.append(PropLineWithParam(PROP_DTEND, propFormatter.format(new Date(event.dtend())), tzParamName, tzParamValue, false));

            if (event.location() != null  &&  event.location().length() > 0) {
                ics.append(PropLine(PROP_LOCATION, event.location(), true));
            }
        
            if (event.isRecurrent()) {
                ics.append(PropLine(PROP_RRULE, event.rrule(), false));
                List<Long> exdate = event.recurExdate();
                // Exclusion dates are kept as day starts, so the gap between dtstart and startDate
                // is added to give each one the event's time of day. If startDate is the local
                // midnight of a 10:00 start, each excluded day gets 10:00. DateFormat.format
                // accepts the Long as milliseconds.
                if (exdate != null  &&  exdate.size() > 0) {
                    // The EXDATE here is in GMT date/time format that is adjusted according to DTSTART's time zone.
                    long adjusting = event.dtstart() - event.startDate();

                    for (Long date : exdate) {
                        ics.append(PropLineWithParam(PROP_EXDATE, propFormatter.format(date+adjusting), tzParamName, tzParamValue, false));
                    }
                }
            }

            if (icsType == IcsType.IcsTypeRemove) {
                ics.append(PropLine(PROP_STATUS, VALUE_STATUS_CANCELLED, false));
            } else if (icsType == IcsType.IcsTypeFollow) {
                if (requester != null  &&  requester.length() > 0) {
                    ics.append(PropLineWithParam(PROP_X_REQUEST, VALUE_X_REQUEST_FOLLOW, PARAM_X_REQUEST_REQUESTER, requester, false));
                } else {
                    ics.append(PropLine(PROP_X_REQUEST, VALUE_X_REQUEST_FOLLOW, false));
                }
            } else {
                byte[] imageBytes = event.imageData();
                if (imageBytes != null) {
                    // The fold limit counts from the start of the prefix. The first line holds the
                    // property name and parameters plus as many Base64 groups as fit in 75
                    // characters.
                    ics.append(EncodeBase64withFolding(imageBytes, String.format("%s;FMTTYPE=image/%s;VALUE=BINARY:", PROP_X_IMAGE, event.imageType()), 75));
                    ics.append(CRLF);
                }
            }
        } catch (IOException ex) {
        }
        ics.append(END_EVENT);
        ics.append(END_CAL);

        byte[] icsData = null;
        try {
            icsData = ics.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return icsData;
    }
    
    /**
     * Shorthand for a follow request that names the requester.
     */
    public static byte[] icsStringFromEvent(TwitcalEvent event, String requester) {
        return icsStringFromEvent(event, IcsType.IcsTypeFollow, requester);
    }

    private static boolean writeIcsEvent(TwitcalEvent event, IcsType icsType, String path) throws IOException {
        return writeIcsEvent(event, icsType, null, path);   
    }

    /**
     * Writes the event as a single-event ICS file at path in UTF-8, with properties in a different
     * order than icsStringFromEvent. It does not reset the formatters, so they must have been
     * created and bound earlier. On a write failure it deletes the file and returns false.
     */
    private static boolean writeIcsEvent(TwitcalEvent event, IcsType icsType, String requester, String path) throws IOException {
        File file = new File(path);
        
        String tzid = tzDateTimeFormatter.getTimeZone().getID();
        boolean allday = event.allday();
        DateFormat propFormatter = allday ? IcsSerializer.dateFormatter : IcsSerializer.tzDateTimeFormatter;

        String tzParamName    = allday ? "VALUE"   : "TZID";
        String tzParamValue   = allday ? "DATE"    : tzid;

        StringBuilder ics = new StringBuilder(512);

        ics.append(ICS_HEADER);
        ics.append(BEGIN_EVENT);
      
        ics.append(PropLine(PROP_UID, event.uid(), false));
        ics.append(PropLineWithParam(PROP_DTSTART, propFormatter.format(new Date(event.dtstart())), tzParamName, tzParamValue, false));
        ics.append(PropLineWithParam(PROP_DTEND, propFormatter.format(new Date(event.dtend())), tzParamName, tzParamValue, false));
        if (event.isRecurrent()) {
            ics.append(PropLine(PROP_RRULE, event.rrule(), false));
            List<Long> exdate = event.recurExdate();
            // As in icsStringFromEvent, the gap between dtstart and startDate gives each excluded
            // day the event's time of day.
            if (exdate != null  &&  exdate.size() > 0) {
                // The EXDATE here is in GMT date/time format that is adjusted according to DTSTART's time zone.
                long adjusting = event.dtstart() - event.startDate();

                for (Long date : exdate) {
                    ics.append(PropLineWithParam(PROP_EXDATE, propFormatter.format(date+adjusting), tzParamName, tzParamValue, false));
                }
            }
        }
        ics.append(PropLine(PROP_DTSTAMP, utcDateTimeFormatter.format(new Date(event.dtstamp())), false));

        if (event.summary() != null  &&  event.summary().length() > 0) {
            ics.append(PropLine(PROP_SUMMARY, event.summary(), true));
        }

        if (event.desc() != null  &&  event.desc().length() > 0) {
            ics.append(PropLine(PROP_DESCRIPTION, event.desc(), true));
        }

        if (event.location() != null  &&  event.location().length() > 0) {
            ics.append(PropLine(PROP_LOCATION, event.location(), true));
        }

        if (icsType == IcsType.IcsTypeRemove) {
            ics.append(PropLine(PROP_STATUS, VALUE_STATUS_CANCELLED, false));
        } else if (icsType == IcsType.IcsTypeFollow) {
            if (requester != null  &&  requester.length() > 0) {
                ics.append(PropLineWithParam(PROP_X_REQUEST, VALUE_X_REQUEST_FOLLOW, PARAM_X_REQUEST_REQUESTER, requester, false));
            } else {
                ics.append(PropLine(PROP_X_REQUEST, VALUE_X_REQUEST_FOLLOW, false));
            }
        } else {
            byte[] imageBytes = event.imageData();
            if (imageBytes != null) {
                ics.append(EncodeBase64withFolding(imageBytes, PROP_X_IMAGE+";FMTTYPE=image/"+event.imageType()+";VALUE=BINARY:", 75));
                ics.append(CRLF);
            }
        }
        ics.append(END_EVENT);
        ics.append(END_CAL);

        boolean result = true;
        try {
            FileUtil.writeContents(ics.toString(), file, "utf-8");
        } catch (IOException e) {
            file.delete();
            result = false;
        }
        return result;
    }

    /**
     * Null gives 0. A string of up to 10 characters is parsed as a date at local midnight;
     * anything longer is parsed as a local date-time without an offset.
     */
    public static long dateFromISO8601(String string) throws ParseException {
        if (string == null)
            return 0;
        if (string.length() <= 10)
            return iso8601DateFormatter.parse(string).getTime();
        return iso8601Formatter.parse(string).getTime();
    }
    
    /**
     * Null gives 0. Otherwise the string must carry a numeric offset such as +0000.
     */
    public static long dateFromRFC3339(String string) throws ParseException {
        if (string != null) {
            return rfc3339Formatter.parse(string).getTime();
        }
        return 0;
    }
        
    /**
     * Creates the ICS formatters on first use. On each call it gives the date and local date-time
     * formatters the profile's current Calendar, so a changed profile zone takes effect. It is
     * synchronized so the lazy creation happens once across threads, and the UTC formatter keeps
     * its fixed zone.
     */
    private static synchronized void resetDateTimeFormatterTimeZone() {
        if (utcDateTimeFormatter == null)
            deferredInitialize();
        dateFormatter.setCalendar(CalendarProfile.calendar());
        tzDateTimeFormatter.setCalendar(CalendarProfile.calendar());
    }
    
    /**
     * Writes a PUBLISH calendar with name, zone and color headers, then the calendar's events in
     * the order they are returned. The color is written as six hex digits, so 0xFF8800 becomes
     * #ff8800. The formatters must already exist.
     */
    private static void writeIcsCalendar(TwitcalCalendar calendar, StringBuilder sb) throws IOException {
        sb.append(ICS_HEADER);
        
        AppendProperty(sb, "METHOD", "PUBLISH");
        AppendProperty(sb, "X-WR-CALNAME", calendar.title());
        AppendProperty(sb, "X-WR-TIMEZONE", tzDateTimeFormatter.getTimeZone().getID());
        AppendProperty(sb, "X-APPLE-CALENDAR-COLOR", String.format("#%06x", calendar.color()));
        
        CalendarManager calmgt = CalendarManager.defaultCalendarManager();
        List<TwitcalEvent> events = calmgt.eventsByCalendar(calendar);
    
        for (TwitcalEvent event : events) {
            appendVEvent(event, sb);
        }
    
        sb.append(END_CAL);
    }
    
    /**
     * File form of writeIcsCalendar. It writes the header, then each event sorted by start time,
     * reusing sb as a per-event buffer so the text is built one event at a time. On an IOException
     * it closes the writer, deletes the partial file and returns false.
     */
    private static boolean writeIcsCalendar(TwitcalCalendar calendar, String path) throws IOException {
        File file = new File(path);
        
        StringBuilder sb = new StringBuilder(1024);
        sb.append(ICS_HEADER);
        
        AppendProperty(sb, "METHOD", "PUBLISH");
        AppendProperty(sb, "X-WR-CALNAME", calendar.title());
        AppendProperty(sb, "X-WR-TIMEZONE", tzDateTimeFormatter.getTimeZone().getID());
        AppendProperty(sb, "X-APPLE-CALENDAR-COLOR", String.format("#%06x", calendar.color()));

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "utf-8"));
            writer.write(sb.toString());

            CalendarManager calmgt = CalendarManager.defaultCalendarManager();
            List<TwitcalEvent> events = calmgt.eventsByCalendar(calendar);
            Collections.sort(events, new Comparator<TwitcalEvent>() {
                @Override
                public int compare(TwitcalEvent object1, TwitcalEvent object2) {
                    // The long difference is reduced to its sign rather than cast to int. A cast
                    // would overflow for gaps above about 24.8 days and could flip the order.
                    long diff = object1.dtstart() - object2.dtstart();
                    return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                }
            });
            for (TwitcalEvent event : events) {
                sb.setLength(0);
                appendVEvent(event, sb);
                writer.write(sb.toString());
            }
            sb.setLength(0);
            writer.write(sb.append(END_CAL).toString());
            writer.close();
        } catch (IOException ex) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException _ex) {
                    
                }
            }
            file.delete();
            return false;
        }
        return true;
    }
    
    /**
     * Writes NAME:value plus CRLF with no escaping or folding, unlike PropLine.
     */
    private static void AppendProperty(StringBuilder sb, String name, String value) {
        sb.append(name);
        sb.append(':');
        sb.append(value);
        sb.append(CRLF);
    }
    
    // Assume internal representation of date and time is GMT milliseconds.
    public static String ISO8601StringFromDate(long date) {
        // A date of 0 stands for no time and yields null. Otherwise the instant is shown in the
        // device default zone without an offset, as yyyy-MM-ddTHH:mm:ss.
        if (date == 0)
            return null;
        return iso8601Formatter.format(new Date(date));
    }

    /**
     * Builds a property line that has no parameter.
     */
    private static String PropLine(String name, String value, boolean escape) throws UnsupportedEncodingException {
        return PropLineWithParam(name, value, null, null, escape);
    }
    
    // Need to escape backslash, comma, semi-colon and Newline according to ICS spec.
    private static String PropLineWithParam(String name, String value, String paramName, String paramValue, boolean escape) throws UnsupportedEncodingException {
        // Builds NAME[;PARAM=VALUE]:value, escapes the value when asked, folds the line to 75
        // bytes and ends it with CRLF. A summary "Lunch, then; talk" becomes SUMMARY:Lunch\,
        // then\; talk. Parameter values are appended without escaping.
        StringBuilder prop = new StringBuilder(150);
        prop.append(name);
        if (paramName != null) {
            prop.append(";");
            prop.append(paramName);
            prop.append("=");
            prop.append(paramValue);
        }
        prop.append(":");
        if (escape) {
            value = value.replaceAll("\\\\", "\\\\\\\\"); // Backslash first, so the escapes added below are not doubled.
            // In a replaceAll replacement, "\\\\n" yields a literal backslash followed by n, so a
            // newline becomes the two characters \n.
            value = value.replaceAll("\n", "\\\\n");
            value = value.replaceAll(";", "\\\\;");
            value = value.replaceAll(",", "\\\\,");
        }
        prop.append(value);
        // Folding runs before CRLF is appended, so the terminator does not count toward the limit.
        FoldLine(prop, 75);
        prop.append(CRLF);
        return prop.toString();
    }

    /**
     * Inserts CRLF plus a space before the first character that would push a line past
     * limitInBytes UTF-8 bytes. Take 80 ASCII characters with limit 75: at index 75 the count
     * reaches 76, so the break goes there, and the new line counts 2 bytes for the space and that
     * character. Non-ASCII characters count their UTF-8 length, such as 3 for a CJK character.
     */
    private static void FoldLine(StringBuilder str, int limitInBytes) throws UnsupportedEncodingException {
        if (str.toString().getBytes("utf-8").length <= limitInBytes)
            return;

        // TODO: string compositions for Asian and potential 4th character.
        int count = 0;
        int length = str.length();
        for (int i = 0; i < length; i++) {
            int lengthInByte;
            char ch = str.charAt(i);
            if (ch > 0x7F)
                lengthInByte = String.valueOf(ch).getBytes("utf-8").length;
            else
                lengthInByte = 1;
            count += lengthInByte;
            if (count > limitInBytes) {
                str.insert(i, "\r\n ");
                // After the insert the current character sits three places later. i moves onto it,
                // and the loop increment then steps past it, since it is already counted in the
                // new line.
                i += 3;
                length += 3;
                // The new line holds the leading space and this character.
                lengthInByte++;
                count = lengthInByte;
            }
        }
    }
    
    /**
     * Writes one VEVENT into sb for a calendar export. Unlike writeIcsEvent, it always adds
     * STATUS:CONFIRMED, one VALARM per alarm minute, and the image whenever one is present. The
     * formatters must already exist.
     */
    private static void appendVEvent(TwitcalEvent event, StringBuilder sb) throws IOException {
        String tzid = tzDateTimeFormatter.getTimeZone().getID();
        boolean allday = event.allday();
        DateFormat propFormatter = allday ? IcsSerializer.dateFormatter : IcsSerializer.tzDateTimeFormatter;
    
        String tzParamName    = allday ? "VALUE"   : "TZID";
        String tzParamValue   = allday ? "DATE"    : tzid;
        
        sb.append(BEGIN_EVENT);
        sb.append(PropLine(PROP_UID, event.uid(), false));
        sb.append(PropLineWithParam(PROP_DTSTART, propFormatter.format(new Date(event.dtstart())), tzParamName, tzParamValue, false));
        sb.append(PropLineWithParam(PROP_DTEND, propFormatter.format(new Date(event.dtend())), tzParamName, tzParamValue, false));
        if (event.isRecurrent()) {
            sb.append(PropLine(PROP_RRULE, event.rrule(), false));
            List<Long> exdate = event.recurExdate();
            // As in icsStringFromEvent, the gap between dtstart and startDate gives each excluded
            // day the event's time of day.
            if (exdate != null  &&  exdate.size() > 0) {
                // The EXDATE here is in GMT date/time format that is adjusted according to DTSTART's time zone.
                long adjusting = event.dtstart() - event.startDate();

                for (Long date : exdate) {
                    sb.append(PropLineWithParam(PROP_EXDATE, propFormatter.format(new Date(date+adjusting)), tzParamName, tzParamValue, false));
                }
            }
        }
        sb.append(PropLine(PROP_DTSTAMP, utcDateTimeFormatter.format(new Date(event.dtstamp())), false));
        
        if (event.summary() != null  &&  event.summary().length() > 0) {
            sb.append(PropLine(PROP_SUMMARY, event.summary(), true));
        }

        if (event.desc() != null  &&  event.desc().length() > 0) {
            sb.append(PropLine(PROP_DESCRIPTION, event.desc(), true));
        }
        
        if (event.location() != null  &&  event.location().length() > 0) {
            sb.append(PropLine(PROP_LOCATION, event.location(), true));
        }
        
        sb.append(PROP_STATUS).append(':');
        sb.append("CONFIRMED").append(CRLF);
        
        List<Integer> alarms = event.alarms();
        // Alarm minutes count before the start, so they are negated to produce a negative trigger
        // duration.
        for (Integer alarmMinute : alarms) {
            sb.append("BEGIN:VALARM").append(CRLF);
            sb.append("ACTION:DISPLAY").append(CRLF);
            sb.append("DESCRIPTION:Event Notification").append(CRLF);
            sb.append("TRIGGER:");
            sb.append(TwitcalEvent.durationWithSec(-alarmMinute));
            sb.append(CRLF);
            sb.append("END:VALARM").append(CRLF);
        }
        
        byte[] image = event.imageData();
        if (image != null) {
            String prefix = PROP_X_IMAGE+";FMTTYPE=image/"+event.imageType()+";VALUE=BINARY:";
            sb.append(EncodeBase64withFolding(image, prefix, 75));
            sb.append(CRLF);
        }
        
        sb.append(END_EVENT);
    }
    
    // Returns the index of the first ch in data[begin, end), or -1.
    private static int SearchChar(byte[] data, int begin, int end, byte ch) {
        int i;
        for (i = begin;  i < end;  i++) {
            if (data[i] == ch)
                break;
        }
        return i < end ? i : -1;
    }

    /**
     * Finds key in data[begin, end) and returns its index or -1. The first character must match
     * exactly and the rest are compared upper-cased, so "end:vevent" would not match but
     * "End:vevent" would. Bytes are cast to char, so non-ASCII bytes cannot equal the ASCII keys
     * used here.
     */
    private static int SearchString(byte[] data, int begin, int end, String key) {
        if (begin + key.length() > end)
            return -1;
        int i;
        int k;
        int n = end - key.length();
        for (i = begin;  i <= n;  i++) {
            if (data[i] == (byte)key.charAt(0)) {
                for (k = 1;  k < key.length();  k++) {
                    char a = Character.toUpperCase((char)data[i+k]);
                    char b = Character.toUpperCase(key.charAt(k));
                    if (a != b)
                        break;
                }
                if (k >= key.length())
                    break;
            }
        }
        return i <= n ? i : -1;
    }
    
    // Returns the start of the next line; every line is assumed to end with \r\n.
    private static int NextLine(byte[] data, int begin, int end) {
        // Stopping one short of end keeps the data[i+1] check inside the range. When no CRLF is
        // found, the rest of the range counts as one line and end is returned.
        int _end = end - 1;
        int i = begin;
        while (i < _end) {
            if (data[i] == (byte)'\r' && data[i+1] == (byte)'\n') {
                return i + 2;
            }
            i++;
        }
        return end;
    }
    
    /**
     * Scans line starts for one that begins with key, compared case-insensitively. It returns that
     * line's start, or with returning_end the start of the next line. For
     * "BEGIN:VEVENT\r\nUID:..." with returning_end true, the result is the index of UID. Returns
     * -1 when no line matches.
     */
    private static int SearchLine(byte[] data, int begin, int end, String key, boolean returning_end) {
        int i;
        int k;
        for (i = begin;  i < end;  i = NextLine(data, i, end)) {
            // iterate every line.
            int j = i;
            for (k = 0;  j < end && k < key.length();  ) {
                char a = Character.toUpperCase((char)data[j++]);
                char b = Character.toUpperCase(key.charAt(k++));
                if (a != b)
                    break;
            }
            if (k >= key.length())
                return returning_end ? NextLine(data, j, end) : i;
        }
        return -1;
    }

    /**
     * Splits "A=1;B=2" into a map with upper-cased names and unchanged string values:
     * FREQ=WEEKLY;COUNT=3 gives FREQ→"WEEKLY" and COUNT→"3". Segments without '=' are ignored, so
     * the leading ';' that createEventDictionaryFromData passes yields an empty first segment. An
     * empty range gives an empty map.
     */
    @SuppressLint("DefaultLocale")
    private static Map<String,Object> ParseParams(byte[] data, int begin, int end) {
        Map<String,Object> params = new HashMap<String,Object>(5);

        if (begin >= end)
            return params;
        
        int semicolon;
        int equal;
        int i = begin;
        while (i < end) {
            semicolon = SearchChar(data, i, end, (byte)';');
            if (semicolon == -1)
                semicolon = end;
            equal = SearchChar(data, i, semicolon, (byte)'=');
            if (equal != -1) {
                String name;
                try {
                    name = new String(data, i, equal - i, "utf-8").toUpperCase();
                    String value = new String(data, equal + 1, semicolon - equal - 1, "utf-8");
                    params.put(name, value);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return params;
                }
            }
            i = semicolon + 1;
        }
        return params;
    }
    
    /**
     * Parses the first VEVENT of raw ICS bytes into a dictionary. It starts at the line after
     * BEGIN:VEVENT and stops at the first line containing END:VEVENT. Each line is split into an
     * upper-cased name, parameters and value, its folded continuation lines are joined, and
     * DecodeValue converts the value. inbox is stored under KEY_INBOX, and the result is null when
     * no UID was found.
     */
    @SuppressLint("DefaultLocale")
    public static Map<String,Object> createEventDictionaryFromData(byte[] data, String inbox) {
        resetDateTimeFormatterTimeZone();
        
        Map<String,Object> hash = new HashMap<String,Object>(15);
        int     dataLength = data.length;
        int     begin;
        int     end;
        int     name_end;
        String  stringName;

        hash.put(KEY_ALLDAY, false);
        hash.put(KEY_INBOX, inbox);
        // Marks the import, so it is not shared back out.
        hash.put(DictKeyForDataSource, DATASOURCE_ICS);
        for (begin = SearchLine(data, 0, dataLength, "BEGIN:VEVENT", true);
             begin != -1  &&  begin < dataLength;
             begin = end) {
            end = NextLine(data, begin, dataLength);
            // SearchString looks anywhere in the line, so a line with END:VEVENT after other text
            // also ends parsing.
            if (SearchString(data, begin, end, "END:VEVENT") != -1) {
                break;
            }
            // Continuation lines are normally consumed together with the line they continue. This
            // catches the ones reached on their own, such as one following a line skipped for
            // lacking ':'.
            if (data[begin] == (byte)' ' || data[begin] == (byte)'\t') // continuation line.
                continue;
            Map<String,Object> params;
        
            name_end = SearchChar(data, begin, end, (byte)':');
            if (name_end == -1)
                continue;
            // params_begin points at the first ';' before the colon, or at the colon when there
            // are no parameters, so the name is everything before it.
            int params_begin = SearchChar(data, begin, name_end, (byte)';');
            params_begin = params_begin == -1 ? name_end : params_begin;
            try {
                stringName = new String(data, begin, params_begin - begin, "utf-8").toUpperCase();
                params = ParseParams(data, params_begin, name_end);
                // count drops the trailing CRLF. For "SUMMARY:Hi\r\n" the colon is at 7 and the
                // line ends at 12, so count is 4, minus 2 gives 2 and the value is "Hi". A last
                // line without CRLF keeps its full length.
                int count = end - name_end - 1;
                if (count > 1 && data[end - 2] == '\r' && data[end - 1] == '\n')
                    count -= 2;
                StringBuilder builder = new StringBuilder(new String(data, name_end + 1, count, "utf-8"));
                begin = end;
                // Each following line that starts with a space or tab is appended without that
                // first byte and without its CRLF, so "DESCRIPTION:ab\r\n cd\r\n" gives "abcd".
                // begin and end both end up at the next unread line, which the for loop continues
                // from.
                while (begin < dataLength && (data[begin] == ' ' || data[begin] == '\t')) {
                    end = NextLine(data, begin, dataLength);
                    count = end - begin - 1;
                    if (count > 1 && data[begin+count-1] == '\r' && data[begin+count] == '\n')
                        count -=2;
                    builder.append(new String(data, begin + 1, count, "utf-8"));
                    begin = end;
                }
                Object value = DecodeValue(hash, stringName, params, builder.toString());
                if (value != null) {
                    hash.put(stringName, value);
                }
            } catch (UnsupportedEncodingException e) {
            }
        }
        
        if (hash.get(PROP_UID) == null) { // A UID indicates that an event was found.
            hash = null;
        }
        return hash;
    }
    
    /**
     * Converts one raw ICS value into the object stored under stringName, or returns null to leave
     * the key out. Date properties become epoch milliseconds, with EXDATE as a list of them. Text
     * properties are unescaped, RRULE becomes a parameter map with UNTIL in milliseconds,
     * X-INFT-IMAGE becomes bytes, and other names return the string. Some branches also write side
     * keys into hash: KEY_ALLDAY, KEY_IMAGETYPE and the requester.
     */
    @SuppressLint({"SimpleDateFormat", "DefaultLocale"})
    private static Object DecodeValue(Map<String,Object> hash, String stringName, Map<String,Object> params, String value) {
        int i;

        // Requires resetDateTimeFormatterTimeZone to have run, since dateTypeProps and the ICS
        // formatters are created there. Values without VALUE, Z or TZID are read in the calendar
        // profile's zone; those with a TZID in that zone.
        if (dateTypeProps.contains(stringName)) {
            DateFormat formatter = tzDateTimeFormatter;
            // DTSTART;VALUE=DATE:yyyyMMdd is read with the date formatter at local midnight and
            // marks the event all-day. A value ending in Z is read as UTC.
            if ("DATE".equals(params.get("VALUE"))) {
                formatter = dateFormatter;
                if (PROP_DTSTART.equals(stringName))
                    hash.put(KEY_ALLDAY, true);
            } else if (value.endsWith("Z")) {
                formatter = utcDateTimeFormatter;
            } else if (params.containsKey("TZID") && TimeZone.getTimeZone((String)params.get("TZID")) != null) {
                // A TZID gets its own formatter in that zone instead of a shared one. An ID that
                // TimeZone does not know resolves to GMT, so such values are read as GMT.
                formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                formatter.setTimeZone(TimeZone.getTimeZone((String)params.get("TZID")));
            }
            if (PROP_EXDATE.equals(stringName)) {
                // EXDATE lines accumulate. The existing list is reused and returned, so the caller
                // stores the same list again and each line adds its entries.
                List<Long> list = (List<Long>)hash.get(PROP_EXDATE);
                if (list == null)
                    list = new ArrayList<Long>();
                // A line may list several dates. Each is cut to the local midnight of its day,
                // which is how occurrence dates are kept.
                for (String one : value.split(",")) {
                    // One unparseable value makes the whole line return null.
                    try {
                        list.add(CalendarProfile.date(formatter.parse(one).getTime()));
                    } catch (ParseException e) {
                        Log.e(TAG, "date/time syntax error, "+value, e);
                        return null;
                    }
                }
                return list;
            } else {
                try {
                    Date tmp = formatter.parse(value);
                    return tmp.getTime();
                } catch (ParseException e) {
                    Log.e(TAG, "date/time syntax error, "+value, e);
                    return null;
                }
            }
        } else if (textTypeProps.contains(stringName)) {
            // Removes each backslash and keeps the character after it, turning N or n into a
            // newline: a\,b\\c\nd becomes a,b\c, a newline, then d. A trailing lone backslash is
            // dropped. i counts the characters left after the current escape, and j tracks the
            // builder's length.
            StringBuilder builder = new StringBuilder(value);
            i = value.length();
            int j = i;
            int from = 0;
            while (i > 0) {
                int index = builder.indexOf("\\", from);
                if (index == -1)
                    break;
                builder.delete(index, index+1);
                if (index+1 > --j) // must be something else after "\".
                    break;
                i = j - index - 1;
                char ch = builder.charAt(index);
                if (ch == 'N' || ch == 'n') {
                    builder.replace(index, index+1, "\n");
                }
                // The unescaped character is not examined again.
                from = index + 1;
            }
            return builder.toString();
        } else if (PROP_RRULE.equals(stringName)) {
            byte[] data = null;
            try {
                data = value.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
            }
            // Rule parts become a string map. COUNT and the other parts stay strings; only UNTIL
            // is converted.
            Map<String,Object> rrule = ParseParams(data, 0, data.length);
            String date = (String)rrule.get("UNTIL");
            if (date != null) {
                DateFormat formatter;
                // A full UTC value of the form yyyyMMddTHHmmssZ uses the UTC formatter. A bare
                // 8-character date gets T235959 appended and is read in the profile zone, so the
                // last day is included up to its end.
                if (date.length() > 8) {
                    formatter = utcDateTimeFormatter;
                } else {
                    // sometime exporter would omit the time in the UNTIL parameter. 
                    formatter = tzDateTimeFormatter;
                    date += "T235959";
                }
                try {
                    Date tmp = formatter.parse(date);
                    rrule.put("UNTIL", tmp.getTime());
                } catch (ParseException e) {
                    Log.e(TAG, "date/time syntax error, "+date, e);
                    return null;
                }
            }
            return rrule;
        } else if (PROP_X_IMAGE.equals(stringName)) {
            // The Base64 is decoded with mime4j. A value without an image/ FMTTYPE returns null.
            // Otherwise the type is stored lower-cased without its prefix, so IMAGE/PNG gives png.
            byte[] bytes = DecoderUtil.decodeBase64(value);
            if (bytes == null)
                return null;
            value = (String)params.get("FMTTYPE");
            if (value != null) {
                String ext = value.toLowerCase();
                if (ext.startsWith("image/")) {
                    hash.put(KEY_IMAGETYPE, ext.substring(6));
                    return bytes;
                }
            }
            return null;
        } else if (params != null && PROP_X_REQUEST.equals(stringName)) {
            // For a follow request, the requester parameter is copied to a top-level key, and the
            // value itself, such as FOLLOW, is returned below.
            String screenName = (String)params.get(PARAM_X_REQUEST_REQUESTER);
            if (screenName != null && screenName.length() > 0) {
                hash.put(PARAM_X_REQUEST_REQUESTER, screenName);
            }
        }
        return value;
    }
    
    /**
     * Form-encodes str as UTF-8, so "a b&c" becomes "a+b%26c". Returns null only if UTF-8 were
     * unsupported.
     */
    private String GetEscapedString(String str) {
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    
    /**
     * Must run before the other methods. It stores the context used for resources and builds the
     * header and the ISO and RFC 3339 formatters. The ICS formatters are created separately by
     * resetDateTimeFormatterTimeZone.
     */
    public static void initialize(Context context) {
        IcsSerializer.context = context;
        initializeICSHeader();
        initializeISO8601Formatter();
        initializeRFC3339Formatter();
    }

    /**
    *  Base64 encodes the data after the prefix, folding lines longer than lineLength.
    * @param data
    * @param prefix
    * @param lineLength
    * @return base-64 encoded data
    */
    private static String EncodeBase64withFolding(byte[] data, String prefix, int lineLength) {
        if (b64EncTable == null)
            b64EncTable  = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
        // full counts complete 3-byte groups, and reminder holds the 0, 1 or 2 bytes left over.
        // sizeEv estimates the capacity as the prefix plus four characters per group, with one
        // extra group for the tail.
        int 
            size   = data.length,
            full   = size / 3,
            reminder = size - full*3,
            limit = lineLength,
            sizeEv = prefix.length()+(full+1)*4;
        // Adds three characters per possible fold to leave room for each CRLF and space.
        sizeEv += sizeEv/(limit-1)*3; // total "\r\n " chars.
        StringBuilder bld = new StringBuilder(sizeEv);
        
        bld.append(prefix);
        
        int count = prefix.length();
        // Each 3 bytes give four 6-bit table indexes: bytes 0x4D, 0x61 and 0x6E yield 19, 22, 5
        // and 46. Masks such as b1&0xFC stop the sign extension of negative bytes from reaching
        // the shifted bits.
        for (int i = 0, j = 0; i < full; i++) {
            byte b1 = data[j++], b2 = data[j++], b3 = data[j++];
            
            bld.append(b64EncTable[(b1&0xFC)>>2]);
            bld.append(b64EncTable[(b1&0x03)<<4 | (b2&0xF0)>>4]);
            bld.append(b64EncTable[(b2&0x0F)<<2 | (b3&0xC0)>>6]);
            bld.append(b64EncTable[b3&0x3F]);

            count += 4;
            // A break is added once the next group could push the line past limit, meaning count
            // above 71 for a limit of 75, so lines stay at most 75 characters. The new line starts
            // its count at 1 for its leading space.
            if (count > limit-4) {
                bld.append("\r\n ");
                count = 1;
            }
        }
        
        // The tail is padded: one leftover byte gives two characters and ==, and two leftover
        // bytes give three characters and =.
        switch (reminder) {
        case 1:
            byte b1 = data[size-1];
            bld.append(b64EncTable[(b1&0xFC)>>2]);
            bld.append(b64EncTable[(b1&0x03)<<4]);
            bld.append('=');
            bld.append('=');
            break;
        
        case 2:
            b1 = data[size-2];
            byte b2 = data[size-1];

            bld.append(b64EncTable[(b1&0xFC)>>2]);
            bld.append(b64EncTable[(b1&0x03)<<4 |(b2&0xF0)>>4]);
            bld.append(b64EncTable[(b2&0x0F)<<2]);
            
            bld.append('=');
            break;
        }

        return bld.toString();
    }
}
