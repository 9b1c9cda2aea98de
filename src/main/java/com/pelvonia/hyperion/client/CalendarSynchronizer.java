/*
 * Runs one queued Google Calendar operation for a local calendar: creating it on the server,
 * patching its title and color, removing it from the user's calendar list, fetching the calendar
 * list, or pulling changed events into the local store. An item can be rebuilt from the
 * tab-separated string that expression() writes, and start() picks the method that matches the
 * command. Server requests are serialized on HTTPRequester.httpMutex. Reads and writes of the
 * local CalendarManager are wrapped in UIOperations, mostly sent with postAndWait so the request
 * flow resumes only after the store has changed. Failures set needsRetry, and isFinished is set
 * whenever no retry is wanted.
 */
package com.pelvonia.hyperion.client;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Calendar;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.Events;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * CalendarSynchronizer implements an execution item that synchronizes
 * a Twitcal Calendar with Google Calendar for the create, update, delete,
 * inbound sync and calendar list commands.
 * 
 * We add one millisec to lastsync time when it is used as the
 * minimum update time of an inbound query.
 */

public class CalendarSynchronizer extends ExecutionQueue.ExecutionItem {
	
	private static final String TAG = "SnapCal.CalendarSynchronizer";
	private static final String COMMAND_CREATE = "create";
	private static final String COMMAND_DELETE = "delete";
	private static final String COMMAND_UPDATE = "update";
	private static final String COMMAND_CALENDARLIST = "calendarList";
	private static final String COMMAND_INBOUND = "inbound";
	private static final String COMMAND_TSTAMP = "tstamp";
	/**
	 * Number of imported events between progress updates during an inbound sync, so listeners are
	 * notified every 25 events rather than after each one.
	 */
	private static final int DBG_UI_YIELD_PERIOD = 25;
	
	// States
	private String command;
	/**
	 * Server-side calendar id, or the text "null" while a calendar has not been created yet;
	 * create() replaces it with the id the server returns.
	 */
	private String calendarGid;
	/**
	 * Local calendar uid used to look the calendar up in CalendarManager on the UI thread; "null"
	 * when no calendar was given.
	 */
	private String calendarUid;
	private String calendarTitle;
	/**
	 * Last sync time in milliseconds taken from the local calendar; for the tstamp command it is
	 * parsed from the gid field instead.
	 */
	private long calendarTime;
	/**
	 * Lower bound for event times on an inbound sync; 0 means no bound.
	 */
	private long calendarSince;
	private int calendarColor;
	private boolean calendarOwned;
	/**
	 * Incremental sync token from the previous inbound run; when present it takes precedence over
	 * the time filters.
	 */
	private String syncToken;

	private CalendarManager calendarManager;
	
	// Fields for inbound synchronizer
	private int totalCount;
	/**
	 * Counts span all pages of one inbound run, so the progress total grows as pages arrive, e.g.
	 * 250 after a page of 250 items and 350 after a further page of 100.
	 */
	private int readCount;
	/**
	 * Recurrence instances grouped by the server id of their recurring master. It is kept across
	 * pages, so an instance read on one page can still become an exclusion date of a master that
	 * appears on a later page.
	 */
	private Map<String, List<Event>> derivedEntryDict;

	/**
	 * Construct a CalendarSynchronizer object from its tab separated
	 * expression.
	 * @param expression
	 */
		
	CalendarSynchronizer(final String expression) {
		// Empty fields are not returned as tokens by StringTokenizer, so each field must be
		// non-empty for the positions to line up; absent values are therefore written as the text
		// "null".
		StringTokenizer	tokenizer = new StringTokenizer(expression, "\t");
		int numTokens = tokenizer.countTokens();
		if (numTokens < 4) throw new IllegalArgumentException(expression);
		command = tokenizer.nextToken();
		calendarGid = tokenizer.nextToken();
		calendarUid = tokenizer.nextToken();
		// The fourth field is the retry count inherited from the execution item, so a reloaded
		// item keeps its count.
		retryCount = Integer.parseInt(tokenizer.nextToken());
		if (COMMAND_INBOUND.equals(command)) {
			if (numTokens < 6) throw new IllegalArgumentException(expression);
			calendarTitle = tokenizer.nextToken();
			calendarTime = Long.parseLong(tokenizer.nextToken());
			// The since and token fields are optional, so shorter expressions still parse, leaving
			// calendarSince at 0 and syncToken null.
			if (numTokens >= 7)
				calendarSince = Long.parseLong(tokenizer.nextToken());
			// String.format writes a missing token as "null".
			if (numTokens >= 8)
				syncToken = tokenizer.nextToken();
			if ("null".equals(syncToken))
				syncToken = null;
			totalCount = 0;
			readCount = 0;
		} else if (COMMAND_CREATE.equals(command) ||
				COMMAND_UPDATE.equals(command)) {
			if (numTokens < 6) throw new IllegalArgumentException(expression);
			calendarTitle = tokenizer.nextToken();
			// The title of a create or update can be absent; update() then patches only the color.
			if ("null".equals(calendarTitle))
				calendarTitle = null;
			calendarColor = Integer.parseInt(tokenizer.nextToken());
			// A missing seventh field counts as owned, which makes update() patch the calendar
			// summary rather than the list entry's summary override.
			calendarOwned = (numTokens >= 7) ? 
					Boolean.parseBoolean(tokenizer.nextToken()) : true;
		} else if (COMMAND_DELETE.equals(command)) {
		} else if (COMMAND_TSTAMP.equals(command)) {
			// For tstamp the second field holds a time value, not a server id.
			calendarTime = Long.parseLong(calendarGid);
		} else {
			// Unknown commands are rejected here, so start() never has to handle them for items
			// rebuilt from text.
			throw new IllegalArgumentException(expression);
		}
		calendarManager = CalendarManager.defaultCalendarManager();
	}
	
	/**
	 * Private constructor for operation action
	 * @param calendarGid
	 * @param calendar
	 */
	
	private CalendarSynchronizer(String command, String calendarGid,
	        TwitcalCalendar calendar) {
	    this.command = command;
	    // Stores null as the text "null" so expression() and the parsing constructor read the same
	    // value back.
	    this.calendarGid = (calendarGid == null) ? "null" : calendarGid;
	    if (calendar == null) {
	    	calendarUid = "null";
	    } else {
	    	calendarUid = calendar.uid();
		    calendarTitle = calendar.title();
		    calendarColor = calendar.color();
		    calendarOwned = calendar.isOwned();
		    syncToken = calendar.syncToken();
	    }
	    // Like the parsing constructor, tstamp reads its time from the gid argument, so that
	    // argument must be numeric for this command.
	    if (COMMAND_TSTAMP.equals(this.command)) {
	    	calendarTime = Long.parseLong(calendarGid);
	    } else if (calendar != null) {
	    	calendarTime = calendar.lastSync();
	    }
	    if (COMMAND_INBOUND.equals(this.command)) {
			totalCount = 0;
			readCount = 0;
			derivedEntryDict = null;
	    }
	    
	    calendarManager = CalendarManager.defaultCalendarManager();
	}
	
	private CalendarSynchronizer(String command, String calendarGid,
            TwitcalCalendar calendar, long since) {
		this(command, calendarGid, calendar);
		calendarSince = since;
	}

	/**
	 * Factory method for calendarList fetcher
	 */

	public static CalendarSynchronizer calendarListFetcher() {
		// Carries no calendar, so gid and uid are both the text "null".
		return new CalendarSynchronizer(COMMAND_CALENDARLIST, null, null); 
	}
	
	/**
	 * Factory method for create command
	 * @param calendar
	 */
	
    public static CalendarSynchronizer creatorForCalendar(
    		TwitcalCalendar calendar) {
    	// No gid yet: the server assigns one during create().
    	return new CalendarSynchronizer(COMMAND_CREATE, null, calendar); 
    }
    
	/**
	 * Factory method for update command
	 * @param calendar
	 */
	
    public static CalendarSynchronizer updaterForCalendar(
    		TwitcalCalendar calendar) {
    	return new CalendarSynchronizer(COMMAND_UPDATE, calendar.syncId(), 
    			calendar); 
    }
    
	/**
	 * Factory method for delete command
	 * @param calendar
	 */
	
    public static CalendarSynchronizer deleterForCalendar(
    		TwitcalCalendar calendar) {
    	return new CalendarSynchronizer(COMMAND_DELETE, calendar.syncId(), 
    			calendar); 
    }
    
	/**
	 * Factory method for inbound sync command
	 * @param calendar
	 * @param since
	 */
	
    public static CalendarSynchronizer inboundSynchronizerForCalendar(
    		TwitcalCalendar calendar, long since) {
    	return new CalendarSynchronizer(COMMAND_INBOUND, calendar.syncId(), 
    			calendar, since); 
    }
    
	/**
	 * Return true for CalendarSynchronizer 
	 * @return true for calendarSynchronizer
	 */
	
	@Override
	public boolean isSynchronizer() {
		// Marks every item of this class as a synchronizer, whatever its command.
		return true;
	}

	/**
	 * Returns true if this is an inbound synchronizer for the calendar
	 * with the given uid.
	 * @param uid
	 */

	@Override
	public boolean isSynchronizer(String uid) {
		// Lets the queue find an inbound sync already queued for a calendar; create, update and
		// delete items never match.
		return (COMMAND_INBOUND.equals(command) && calendarUid.equals(uid));
	}
	
	/**
	 * Returns true if this is a calendar list fetcher.
	 */

	@Override
	public boolean isOneShot() {
		return (COMMAND_CALENDARLIST.equals(command));
	}

	/**
	 * Returns expression of this operation.
	 */

	@Override
	@SuppressLint("DefaultLocale")
	public String expression() {
		if (COMMAND_INBOUND.equals(command)) {
			// Writes eight fields, which the parsing constructor reads back in the same order; a
			// null title or sync token comes out as the text "null".
			return String.format("%s\t%s\t%s\t%d\t%s\t%d\t%d\t%s",
					command, calendarGid, calendarUid,
					retryCount, calendarTitle, calendarTime,
					calendarSince, syncToken);
		} else if (COMMAND_CREATE.equals(command) ||
				COMMAND_UPDATE.equals(command)) {
			return String.format("%s\t%s\t%s\t%d\t%s\t%d\t%s",
					command, calendarGid, calendarUid, retryCount, calendarTitle,
					calendarColor, String.valueOf(calendarOwned));
		} else {
			// Delete, calendarList and tstamp need only the four common fields.
			return String.format("%s\t%s\t%s\t%d",
					command, calendarGid, calendarUid, retryCount);
		}
	}
	
	/**
	 * Indicates whether some other event is "same" as this one.
	 * @param o other object
	 */

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalendarSynchronizer))
            return false;
        CalendarSynchronizer cs = (CalendarSynchronizer)o;
 		// Command, gid and uid must match first; the remaining fields compared depend on the
 		// command, matching what expression() writes for it.
 		if (!command.equals(cs.command) ||
 				!Tools.equals(calendarGid, cs.calendarGid) ||
 				!Tools.equals(calendarUid, cs.calendarUid))
 			return false;
 		
 		if (COMMAND_INBOUND.equals(command)) {
        	return (Tools.equals(calendarTitle, cs.calendarTitle) &&
        			calendarTime == cs.calendarTime &&
        			calendarSince == cs.calendarSince &&
        			Tools.equals(syncToken, cs.syncToken));
        } else if (COMMAND_CREATE.equals(command) ||
        		COMMAND_UPDATE.equals(command)) {
        	return (Tools.equals(calendarTitle, cs.calendarTitle) &&
        			calendarColor == cs.calendarColor &&
        			calendarOwned == cs.calendarOwned);
        } else {
            // Delete, calendarList and tstamp items are equal whenever command, gid and uid match.
            return true;
        }
    }
    
	/**
	 * Start dispatch of this execution command
	 */

	@Override
	public void start() {
		if (COMMAND_CALENDARLIST.equals(command)) {
			fetchCalendarList();
		} else if (COMMAND_INBOUND.equals(command)) {
			inboundSync();
		} else if (COMMAND_CREATE.equals(command)) {
			create();
		} else if (COMMAND_UPDATE.equals(command)) {
			update();
		} else if (COMMAND_DELETE.equals(command)) {
			delete();
		} else {
			// Commands without a handler here, including tstamp, finish at once without any server
			// request.
			isFinished = true;
		}
	}
	
	/**
	 * Inserts the new calendar on server
	 */
    
	private void create() {
		// Runs on the UI thread and waits, so the local sync id is changed and saved before the
		// insert request is sent.
		new ExecutionQueue.UIOperation() {
			@Override
			public void run() {
				try {
					TwitcalCalendar cal = calendarManager.calendarByUid(
							calendarUid);
					// Only the exact sync id "000" is replaced; any other value is left as it is.
					if ((cal != null) && "000".equals(cal.syncId())) {
						cal.setSyncId("111");
						calendarManager.save(cal, null);
					}
				} catch (Exception ex) {
					Log.e(TAG, "error in setting syncid operation", ex);
				}
				setFinished();
			}
		}.postAndWait();
		
		Calendar newCalendar = new Calendar();
		newCalendar.setSummary(calendarTitle);
		newCalendar.setDescription("SnapCal Calendar");
		// The new calendar takes the time zone id of the app's calendar profile.
		newCalendar.setTimeZone(CalendarProfile.calendar().getTimeZone().getID());
		try {
			Calendar cal;
			synchronized (HTTPRequester.httpMutex) {
				cal = GoogleServer.defaultServer().calendarService()
						.calendars()
						.insert(newCalendar)
						.execute();
			}
			// From here on the item refers to the server's id, which InsertOperation also stores
			// in the local calendar.
			calendarGid = cal.getId();
			new InsertOperation(cal).postAndWait();
		} catch (IOException ex) {
			if (ex instanceof GoogleAuthIOException) {
				ExecutionQueue.defaultQueue().addExecutionItem(
						ExecutionQueue.notifierWithName(
								"GoogleServerBadAuthenticationNotification",
								ex));
			}
			Log.e(TAG, "Failed to " + command + " calendar : " + calendarTitle
					+ ", " + ex);
	        if (ex instanceof GoogleJsonResponseException) {
	        	// Only a response code below 400 leads to a retry; for example a 404 or a 503 ends
	        	// the item, while an IOException that is not a JSON error response always keeps it
	        	// for retry.
	        	needsRetry = ((GoogleJsonResponseException)ex).getStatusCode() 
	        			< 400;
	        } else {
	        	needsRetry = true;
	        }
	        if (!needsRetry)
	        	isFinished = true;
			// Stops here so the follow-up color update is not attempted for a calendar that was
			// not created.
			return;
		}
		
		// After a successful insert the item becomes an update with no title, so update() patches
		// only the background color; the summary was already sent with the insert.
		command = COMMAND_UPDATE;
		calendarTitle = null;
		update();
	}

	/**
	 * Applies the color and title the server returned after a patch to the local calendar and
	 * saves it only when one of them differs.
	 */
	private class UpdateOperation extends ExecutionQueue.UIOperation {
    	private Calendar calendarEntry;
    	private CalendarListEntry listEntry;
    	
    	UpdateOperation(Calendar entry, CalendarListEntry listEntry) {
    		this.calendarEntry = entry;
    		this.listEntry = listEntry;
    	}
		
    	@Override
    	public void run() {
    		try {
	    		TwitcalCalendar cal = calendarManager.calendarByUid(
	    				calendarUid);
	    		if (cal != null) {
	    			int newColor = Color.parseColor(
	    					listEntry.getBackgroundColor());
	    			boolean modified = false;
	    			if (cal.color() != newColor) {
	    				cal.setColor(newColor);
	    				modified = true;
	    			}
	    			String title;
	    			
	    			// calendarEntry is null when no summary patch was sent, either for a non-owned
	    			// calendar or when no title was given; the title then comes from the list
	    			// entry's summary override.
	    			if (calendarEntry != null) {
	    				title = calendarEntry.getSummary();
	    			} else {
		    			title = listEntry.getSummaryOverride();
		    		}
	    			// A null or empty title from the server never overwrites the local title.
	    			if ((title != null) && (title.length() > 0) &&
		    					!cal.title().equals(title)) {
	    				cal.setTitle(title);
	    				modified = true;
	    			}
		    		if (modified)
		    			calendarManager.updateCalendar(cal);
	    		}
			} catch (Exception ex) {
				Log.e(TAG, "error in post-prorcessig update calendar", ex);
			}
    		setFinished();
    	}
	}
	
	/**
	 * Updates calendar information
	 */
    
	private void update() {
		Calendar calendarEntry = new Calendar();
		CalendarListEntry listEntry = new CalendarListEntry();
        // Keeps only the RGB bits, e.g. 0xFF3366CC becomes 0x3366CC and is sent as "#3366cc".
        calendarColor &= 0xffffff;
        listEntry.setBackgroundColor(String.format("#%06x", calendarColor));
		// The fields string limits each patch response to the listed fields; backgroundColor is
		// always requested, so the list entry patch is always sent.
		StringBuilder backgroundFields = new StringBuilder(
				"backgroundColor");
		StringBuilder summaryFields = new StringBuilder();
		if (calendarTitle != null) {
			// An owned calendar's own summary is changed; otherwise only this user's summary
			// override in the calendar list is set.
			if (calendarOwned) {
				calendarEntry.setSummary(calendarTitle);
				if (summaryFields.length() > 0)
					summaryFields.append(',');
				summaryFields.append("summary");
			} else {
				listEntry.setSummaryOverride(calendarTitle);
				if (backgroundFields.length() > 0)
					backgroundFields.append(',');
				backgroundFields.append("summaryOverride");
			}
		}
		try {
			Calendar cal = null;
			CalendarListEntry lcal;
			synchronized (HTTPRequester.httpMutex) {
				// The calendar patch is sent only when a summary is being changed; otherwise cal
				// stays null.
				if (summaryFields.length() > 0) {
					cal = GoogleServer.defaultServer().calendarService()
							.calendars()
							.patch(calendarGid, calendarEntry)
							.setFields(summaryFields.toString())
							.execute();
				}
				lcal = GoogleServer.defaultServer().calendarService()
						.calendarList()
						.patch(calendarGid, listEntry)
						.setFields(backgroundFields.toString())
						.setColorRgbFormat(true)
						.execute();
			}
			
			// The server's answers, not the values sent, are applied to the local calendar.
			new UpdateOperation(cal, lcal).postAndWait();
		} catch (IOException ex) {
			if (ex instanceof GoogleAuthIOException) {
				ExecutionQueue.defaultQueue().addExecutionItem(
						ExecutionQueue.notifierWithName(
								"GoogleServerBadAuthenticationNotification",
								ex));
			}
			Log.e(TAG, "Failed to " + command + " the Calendar Entry: " + ex);
	        if (ex instanceof GoogleJsonResponseException) {
	        	needsRetry = ((GoogleJsonResponseException)ex).getStatusCode() 
	        			< 400;
	        } else {
	        	needsRetry = true;
	        }
		}
        // Also runs after success, so a successful update finishes unless needsRetry was set
        // earlier.
        if (!needsRetry)
        	isFinished = true;
	}
	
	/**
	 * Deletes the calendar from the server
	 */
	
	private void delete() {
		try {
			synchronized (HTTPRequester.httpMutex) {
				// Removes the calendar from the user's calendar list on the server; the local
				// calendar is not touched here.
				GoogleServer.defaultServer().calendarService()
						.calendarList()
						.delete(calendarGid)
						.execute();
			}
		} catch (IOException ex) {
			if (ex instanceof GoogleAuthIOException) {
				ExecutionQueue.defaultQueue().addExecutionItem(
						ExecutionQueue.notifierWithName(
								"GoogleServerBadAuthenticationNotification",
								ex));
			}
			Log.e(TAG, "Failed to delete the Calendar Entry: " + ex);
	        if (ex instanceof GoogleJsonResponseException) {
	        	needsRetry = ((GoogleJsonResponseException)ex).getStatusCode() 
	        			< 400;
	        } else {
	        	needsRetry = true;
	        }
		}
        // Finishes after success as well; on an error the status code rule in the catch decides.
        if (!needsRetry)
        	isFinished = true;
	}
	
	/**
	 * Stores the server id in the local calendar after an insert, then clears the sync id of every
	 * local event of that calendar and queues an EventSynchronizer creator for each, so all its
	 * events are uploaded to the new calendar.
	 */
	private class InsertOperation extends ExecutionQueue.UIOperation {
    	private Calendar entry;
    	
    	InsertOperation(Calendar entry) {
    		this.entry = entry;
    	}
		
    	@Override
    	public void run() {
    		try {
	    		ExecutionQueue queue = ExecutionQueue.defaultQueue();
	    		TwitcalCalendar cal = calendarManager.calendarByUid(
	    				calendarUid);
	    		if (cal != null) {
	    			cal.setSyncId(entry.getId());
	    			calendarManager.save(cal);
	    			List<TwitcalEvent> events = calendarManager.eventsByCalendar(
	    					cal);
	    			if (events.size() > 0) {
	    				for (TwitcalEvent e : events) {
	    					e.setSyncId(null);
		    				queue.addExecutionItem(
		    						EventSynchronizer.creatorForEvent(e));
	    				}
	    			}
	    		}
			} catch (Exception ex) {
				Log.e(TAG, "error in post-prorcessig insert calendar", ex);
			}
    		setFinished();
    	}
	}
	
	/**
	 * Fetches calendarList from google server.
	 */
	
	private void fetchCalendarList() {
		List<CalendarListEntry> list = null;
		try {
			// The request is not wrapped in httpMutex here, unlike the other server calls in this
			// class.
			list = GoogleServer.defaultServer().executeCalendarListQuery();
		} catch (IOException e) {
			if (e instanceof GoogleAuthIOException) {
				ExecutionQueue.defaultQueue().addExecutionItem(
						ExecutionQueue.notifierWithName(
								"GoogleServerBadAuthenticationNotification",
								e));
			}
			Log.e(TAG, "Failed to sync Calendar Events for " + calendarTitle
					+ " : " + e.getLocalizedMessage());
			// The failure path does not set needsRetry itself, so the item finishes unless
			// needsRetry was already set.
			if (!needsRetry)
				isFinished = true;
			return;
		}
		final List<CalendarListEntry> finalList = list;
		new ExecutionQueue.UIOperation() {
			@Override
			public void run() {
				// Hands the fetched list to GoogleServer on the UI thread; the two null arguments
				// are passed as they stand.
				GoogleServer.defaultServer().calendarListFinished(finalList, null, null);
				setFinished();
			}
		}.postAndWait();
		if (!needsRetry)
			isFinished = true;
	}
	
	/**
	 * Sync inbound events for one calendar.
	 */
	
	private void inboundSync() {
		GoogleServer server = GoogleServer.defaultServer();
		com.google.api.services.calendar.Calendar.Events.List request;
		try {
			request = server.calendarService().events().list(calendarGid);
		} catch (IOException e) {
			if (e instanceof GoogleAuthIOException) {
				ExecutionQueue.defaultQueue().addExecutionItem(
						ExecutionQueue.notifierWithName(
								"GoogleServerBadAuthenticationNotification",
								e));
			}
			Log.e(TAG, "Failed to sync Calendar Events for " + calendarTitle
					+ " : " + e.getLocalizedMessage());
			if (!needsRetry)
				isFinished = true;
			return;
		}
		// An incremental sync uses only the token; the updatedMin and timeMin filters are applied
		// only without one, because the API rejects them together with a sync token.
		if (syncToken != null && !syncToken.isEmpty()) {
			request.setSyncToken(syncToken);
		} else {
			if (calendarTime != 0) {
				// adds 1ms to last sync time
				long time = calendarTime + 1;
				TimeZone zone = CalendarProfile.calendar().getTimeZone();
				// DateTime takes its time zone shift in minutes, so the zone's millisecond offset
				// at that instant is converted here.
				int offset = (int)(zone.getOffset(time) / CalendarProfile.MINUTE_IN_MILLIS);
				request.setUpdatedMin(new DateTime(false, time,
						offset));
			}
			// If a 410 restart happens after earlier pages were counted, totalCount is no longer 0
			// and the restarted query is sent without timeMin.
			if ((totalCount == 0) && (calendarSince != 0)) {
				// time minimum is set only before any event has been read
				TimeZone zone = CalendarProfile.calendar().getTimeZone();
				int offset = (int)(zone.getOffset(calendarSince) / CalendarProfile.MINUTE_IN_MILLIS);
				request.setTimeMin(new DateTime(false, calendarSince,
						offset));
			}
		}
		doQuery(calendarTitle, request);
	}
	
    /**
     * Reads every page of the query, imports each event into the local calendar on the UI thread,
     * and turns recurrence instances into exclusion dates of their master events. Only a run that
     * reads all pages stores the new update time and next sync token.
     */
    private void doQuery(final String title,
    		com.google.api.services.calendar.Calendar.Events.List fetch) {
		ExecutionQueue queue = ExecutionQueue.defaultQueue();
		Events events = null;
    	String pageToken = null;
		do {
			// The same request object is reused for each page; only the page token changes.
			if (pageToken != null)
				fetch.setPageToken(pageToken);
			final String progressTitle = GoogleServer.defaultServer().
			        serverName();
			try {
				synchronized (HTTPRequester.httpMutex) {
					events = fetch.execute();
				}
			} catch (IOException e) {
				if (e instanceof GoogleJsonResponseException) {
					int code = ((GoogleJsonResponseException)e).getStatusCode();
					if (code == 404) {
						Log.w(TAG, "Calendar " + title + " seems to be deleted"
								+ " at Google: " + e.getLocalizedMessage());
						// Posted without waiting: the local calendar's sync data is cleared, and
						// the run ends with no time stamp stored.
						new ResetSyncDataOperation().post();
					} else if (code == 410) {
						// the sync token or the last sync time was rejected;
						// resync without it
						new TimeStampOperation(null).postAndWait();
						if (syncToken != null) {
							Log.w(TAG, "Invalid sync token, clearing event "
									+ "store and re-syncing: " + title);
							syncToken = null;
							// Restarts with the time filters in place of the rejected token; the
							// restart finishes this item itself, so this call returns straight
							// away.
							inboundSync();
							return;
						} else if (calendarTime != 0) {
							Log.w(TAG, "Too far last sync time, clearing event "
									+ "store and re-syncing: " + title);
							calendarTime = 0;
							// With a zero last sync time the restarted query has no updatedMin, so
							// all events are requested again.
							inboundSync();
							return;
						}
						Log.e(TAG, "Failed to sync Calendar Events: " + title, e);
					}
					// For status codes other than 404 and 410 the loop ends with no further
					// logging. An unfinished run stores no time stamp.
					events = null;
					// needsRetry is not set for these codes, so the item finishes unless it was
					// already set.
					break;
				} else if (e instanceof GoogleAuthIOException) {
					ExecutionQueue.defaultQueue().addExecutionItem(
							ExecutionQueue.notifierWithName(
									"GoogleServerBadAuthenticationNotification",
									e));
				}
				Log.e(TAG, "Failed to sync Calendar Events: " + title, e);
				// The server could not be reached or refused the account: tried again later.
				needsRetry = true;
				events = null;
				break;
			}
			// Construct gid/uid relationship
			final List<Event> items = events.getItems();
			totalCount += items.size();
			if (totalCount > 0) {
				if (queue.hasProgressListener())
					queue.updateSyncProgress(progressTitle, title, readCount,
							totalCount);
			}
			// Maps server ids to local events for this page, covering both each item's own id and
			// its recurring master's id.
			final Map<String, TwitcalEvent> syncIdEventMap = 
					new HashMap<String, TwitcalEvent>();
			new ExecutionQueue.UIOperation() {
				@Override
				public void run() {
					try {
				    	for (Event item : items) {
				    		String syncId = item.getId();
				    		TwitcalEvent tevent = calendarManager.eventBySyncId(
				    				syncId);
				    		if (tevent != null) {
				    			syncIdEventMap.put(syncId, tevent);
				    		}
				    		syncId = item.getRecurringEventId();
				    		if (syncId != null) {
			    				tevent = calendarManager.eventBySyncId(
			    						syncId);
			    				if (tevent != null) {
			    					syncIdEventMap.put(syncId, tevent);
			    				}
				    		}
				    	}
					} catch (Exception ex) {
						Log.e(TAG, "error in building syncId - uid map", ex);
					}
			    	setFinished();
				}
			}.postAndWait();

			if (derivedEntryDict == null)
				derivedEntryDict = new HashMap<String, List<Event>>(10);
	    	for (Event item : items) {
	    		// readCount counts every item, including skipped ones, so progress can reach
	    		// totalCount.
	    		readCount++;
				String syncId = item.getId();
	    		TwitcalEvent tevent = syncIdEventMap.get(syncId);
	    		String eventRecur = item.getRecurringEventId();
	    		// Every recurrence instance is remembered under its master id so it can become an
	    		// exclusion date of that master.
	    		if (eventRecur != null) {
		    		List<Event> derivedEntries = derivedEntryDict.get(
		    				eventRecur);
		    		if (derivedEntries == null) {
		    			derivedEntries = new ArrayList<Event>();
		    			derivedEntryDict.put(eventRecur, derivedEntries);
		    		}
		    		derivedEntries.add(item);
	    			// A cancelled instance with no local event is not imported; it only serves as
	    			// an exclusion date of its master.
	    			if ("cancelled".equals(item.getStatus())) {
		    			if (tevent == null) {
		    				continue;
		    			}
	    			}
		    	}
		    	
		    	Map<String, Object> dict = IcsSerializer
		    			.eventDictionaryFromGDataEntryCalendarEvent(item);

		    	if (tevent != null) {
		    		// An unchanged event is skipped when its stored last sync equals the value
		    		// derived from the server entry.
		    		if (tevent.lastSync() == 
		    				(Long)dict.get("last_sync")) {
		    			continue;
		    		}
		    		// Reuses the local uid so the import updates the existing event instead of
		    		// adding a second one.
		    		dict.put("UID", tevent.uid());
		    	} else {
		    		dict.put("UID", CalendarManager.stringForUuid());
		    	}
	    		// Instances of this master read so far, on this or earlier pages, become its
	    		// exclusion dates and are then dropped from the dictionary.
	    		List<Event> derivedEntries = derivedEntryDict.get(syncId);
	    		if (derivedEntries != null) {
	    			List<Long> exdates = new ArrayList<Long>(
	    					derivedEntries.size());
	    			for (Event entry : derivedEntries) {
	    				EventDateTime timeProp =
	    						entry.getOriginalStartTime();
	    				if (timeProp == null) continue;
	    				long time;
	    				// An all-day instance carries only a date, a timed one a date-time; an
	    				// instance whose time is 0 adds no exclusion date.
	    				if (timeProp.getDate() != null)
	    					time = timeProp.getDate().getValue();
	    				else
	    					time = timeProp.getDateTime().getValue();
	    				if (time != 0) {
	    					exdates.add(CalendarProfile.date(time));
	    				}
	    			}
	    			dict.put("EXDATE", exdates);
	    			derivedEntryDict.remove(syncId);
	    		}
	    		
	    		// This is executed in UI thread and imports the event
				final Map<String, Object> eventDict = dict;
		    	new ExecutionQueue.UIOperation() {
					@Override
					public void run() {
						try {
				    		TwitcalCalendar cal = calendarManager
				    				.calendarByUid(calendarUid);
				    		if (cal != null) {
				    			TwitcalEvent tevent = calendarManager.
				    					importEventFromDictionary(eventDict,
				    					cal);
				    			if (tevent != null && tevent.syncId() != null) {
						    		// Adds newly imported events to the map so the leftover pass
						    		// below can find masters created on this page.
						    		syncIdEventMap.put(tevent.syncId(), tevent);
				    			}
				    		}
						} catch (Exception ex) {
							Log.e(TAG, "error in importing event", ex);
						}
				    	setFinished();
					}
		    	}.postAndWait();
				if ((readCount % DBG_UI_YIELD_PERIOD) == 0) {
			    	if (queue.hasProgressListener())
			    		queue.updateSyncProgress(progressTitle, title,
					    		readCount, totalCount);
				}
	    	}

			// looks for derived that still left in dictionary
			String[] entries = derivedEntryDict.keySet().toArray(new String[0]);
			for (String syncId : entries) {
				TwitcalEvent tevent = syncIdEventMap.get(syncId);
				// Instances whose master is still unknown locally stay in the dictionary for later
				// pages.
				if (tevent != null) {
					List<Event> derivedEntries = derivedEntryDict.get(syncId);
					if ((derivedEntries == null) ||
							(derivedEntries.size() == 0)) {
						continue;
					}
	    			List<Long> exdates = new ArrayList<Long>(
	    					derivedEntries.size());
	    			for (Event entry : derivedEntries) {
	    				EventDateTime timeProp =
	    						entry.getOriginalStartTime();
	    				if (timeProp == null) continue;
	    				long time;
	    				if (timeProp.getDate() != null)
	    					time = timeProp.getDate().getValue();
	    				else
	    					time = timeProp.getDateTime().getValue();
	    				if (time != 0) {
	    					exdates.add(CalendarProfile.date(time));
	    				}
	    			}
	    			// The master was not on this page, so its exclusion dates are added to the
	    			// stored event instead of through the import dictionary.
	    			new AddExDateOperation(tevent.uid(), exdates).postAndWait();
					derivedEntryDict.remove(syncId);
				}
			}

			if (items.size() > 0) {
				if (queue.hasProgressListener()) {
		    		queue.updateSyncProgress(progressTitle, title, readCount,
		    				totalCount);
				}
			}
			// A null page token ends the loop, and events then holds the last page.
			pageToken = events.getNextPageToken();
		} while (pageToken != null);
		if (events != null) {
			// The update time and next sync token come from the last page; after a break events is
			// null, so nothing is stored.
			new TimeStampOperation(events.getUpdated(),
					events.getNextSyncToken()).postAndWait();
		}
		if (!needsRetry)
			isFinished = true;
		return;
	}
    
    /**
     * Adds exclusion dates to a stored event on the UI thread, marked with the "DATASOURCE_GOOGLE"
     * source.
     */
    private class AddExDateOperation extends ExecutionQueue.UIOperation {
    	private String eventUid;
    	private List<Long> exdates;
    	
    	AddExDateOperation(String uid, List<Long> exdates) {
    		this.eventUid = uid;
    		this.exdates = exdates;
    	}
		
    	@Override
    	public void run() {
    		try {
    			calendarManager.addExdatesToEvent(eventUid, exdates,
    					"DATASOURCE_GOOGLE");
    		} catch (Exception ex) {
    			Log.e(TAG, "error in adding exdate", ex);
    		}
    		setFinished();
    	}
    }
    
    /**
     * Saves sync state on the UI thread: a null stamp leaves the last sync time unchanged, while
     * the token is always overwritten, even with null.
     */
    private class TimeStampOperation extends ExecutionQueue.UIOperation {
    	private DateTime lastSync; 
    	private String syncToken;
    	
    	TimeStampOperation(String token) {
    		this(null, token);
    	}
    	
    	TimeStampOperation(DateTime stamp, String token) {
    		lastSync = stamp;
    		syncToken = token;
    	}
    	
    	
    	@Override
    	public void run() {
    		try {
	    		TwitcalCalendar cal = calendarManager.calendarByUid(
	    				calendarUid);
	    		if (cal != null) {
	    			if (lastSync != null) {
	    				cal.setLastSync(lastSync.getValue());
	    			}
	    			cal.setSyncToken(syncToken);
					calendarManager.save(cal, null);
	    		}
    		} catch (Exception ex) {
    			Log.e(TAG, "error in timestamp operation", ex);
    		}
    		setFinished();
    	}
    }

    /**
     * Clears the calendar's sync data when the server reports the calendar as missing.
     */
    private class ResetSyncDataOperation extends ExecutionQueue.UIOperation {
    	@Override
    	public void run() {
    		try {
	    		TwitcalCalendar cal = calendarManager.calendarByUid(
	    				calendarUid);
	    		if (cal != null) {
	    			cal.setSyncData(null);
					calendarManager.save(cal);
	    		}
    		} catch (Exception ex) {
    			Log.e(TAG, "error in updating syncdata", ex);
    		}
    		setFinished();
    	}
    }

    @Override
    public String  toString() {
    	// Includes the inbound and update fields whatever the command, so unused fields show their
    	// defaults.
    	return "command=" + command + ", gid=" + calendarGid + ", uid="
    			+ calendarUid + ", title=" + calendarTitle + ", color="
    			+ calendarColor + ", owned=" + calendarOwned + ", time="
    			+ calendarTime + ", since=" + calendarSince + ", syncToken="
    			+ syncToken;
    }
	
}

// class CalendarSynchronizer
