/*
 * Keeps the app's local calendars and events in step with Google Calendar through one shared
 * instance, which initialize builds on a background thread and publishes on the main thread. The
 * account name, the calendar-list sync token, the sync window in days, the auto-update interval
 * and a cache of remote calendar dictionaries are read from SharedPreferences at construction and
 * written back by savePreferences. As a CalendarManager listener it turns local calendar and event
 * edits into synchronizer items on the shared ExecutionQueue. syncAllCalendars, run by the auto
 * updater or by callers, queues one calendar-list fetch and then inbound and outbound work for
 * each sync-enabled calendar. Calendar-list results are merged into the cache and the local
 * calendars by calendarListFinished. A sync id of three characters or fewer is a placeholder for
 * pending work, and only longer ids are used as remote ids.
 */
package com.pelvonia.hyperion.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.SerializeUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GoogleServer implements CalendarManager.CalendarChangeListener, CalendarManager.EventChangeListener {

	private static final String TAG = "SnapCal.GoogleServer";
	
	private static final String CompanyName = "Pelvonia";
	private static final String AppName = "SnapCalAndroid";
	/**
	 * Preference keys; the password, token, token-secret and email keys are only checked for and
	 * deleted, to detect and clear a legacy sign-in.
	 */
	private static final String DefaultKeyForGoogleAccount = "GoogleAccountName";
	private static final String DefaultKeyForGooglePassword = "GoogleAccountPassword";
	private static final String DefaultKeyForToken = "GoogleAccessToken";
	private static final String DefaultKeyForTokenSecret = "GoogleAccessTokenSecret";
	private static final String DefaultKeyForUserEmail = "GoogleUserEmail";
	private static final String DefaultKeyForCalendars = "GoogleCalendars";
	private static final String DefaultKeyForGoogleSyncToken = "GoogleSyncToken";
	private static final String DefaultKeyForSyncDuration = "GoogleSyncDuration";
	private static final String DefaultKeyForUpdateInterval = "GoogleSyncUpdateInterval";
	
	/**
	 * Keys of each calendar dictionary built by dictionaryForGCalendar and kept in _calendars.
	 */
	private static final String DictKeyForSyncId = "syncId";
	private static final String DictKeyForTitle = "title";
	private static final String DictKeyForColor = "color";
	private static final String DictKeyForAccessRole = "accessRole";
	private static final String DictKeyForPrimary = "primary";
	
	/**
	 * Event status strings as the Calendar API reports them.
	 */
	public static final String EVENT_STATUS_CONFIRMED = "confirmed";
	public static final String EVENT_STATUS_CANCELLED = "cancelled";
	public static final String EVENT_STATUS_TENTATIVE = "tentative";
	
	public static final String BadAuthenticationNotification = "GoogleServerBadAuthenticationNotification";
	public static final String DidSyncCalendarNotification = "GoogleServerDidSyncCalendarNotification";
	
	/**
	 * accessRole values of a calendar-list entry; only owner and writer add extra sync bits in
	 * this class.
	 */
	public static final String ACCESS_ROLE_OWNER = "owner";
	public static final String ACCESS_ROLE_READER = "reader";
	public static final String ACCESS_ROLE_WRITER = "writer";
	public static final String ACCESS_ROLE_FREE_BUSY_READER = "freeBusyReader";

	/**
	 * Placeholder sync ids; both are exactly SYNCID_MIN_LENGTH long, so every "length >
	 * SYNCID_MIN_LENGTH" check treats them as not yet remote.
	 */
	static final String SYNCID_QUEUED = "000";
	static final String SYNCID_SYNCING = "111";
	
	static final int SYNCID_MIN_LENGTH = 3;
	
	private final HttpTransport _transport = AndroidHttp.newCompatibleTransport();
	private final JsonFactory _jsonFactory = GsonFactory.getDefaultInstance();
	
	private GoogleAccountCredential _credential;
	
	/**
	 * Null means signed out; isSignedIn and the auto-updater start in postInitialize depend on it.
	 */
	private String _username;
	private boolean _oldAccountExisted;
	private Calendar _service;
	private CalendarManager _cm = CalendarManager.defaultCalendarManager();
	private ExecutionQueue _queue = ExecutionQueue.defaultQueue();
	/**
	 * Cached remote calendar list, one dictionary per calendar keyed by the DictKeyFor constants;
	 * serialized into preferences by save.
	 */
	private List<Map<String, Object>> _calendars;
	/**
	 * Incremental token for the calendar-list request; null forces a full listing.
	 */
	private String _syncToken;
	/**
	 * Days of past events to fetch inbound: negative means no start limit, 0 means from today, and
	 * the default when unset is 30.
	 */
	private int _syncDuration;
	private AutoUpdater _autoUpdater;
	private String _serverName;
	
	/**
	 * Set in FetchCalendarTask's constructor and cleared on every exit path of
	 * calendarListFinished.
	 */
	private boolean _calendarFetching;
	
	/**
	 * Null until InitializeTask.onPostExecute runs, so defaultServer and savePreferences see no
	 * server before then.
	 */
	private static GoogleServer _server;
	
	/**
	 * Runs inside InitializeTask.doInBackground, off the main thread.
	 */
	private GoogleServer(Context context, SharedPreferences preferences) {
		_credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(new String[] {CalendarScopes.CALENDAR, CalendarScopes.CALENDAR_READONLY}));
		
		// A stored legacy password marks an old account; the user stays signed out, and
		// InitializeTask deletes the legacy keys afterwards.
		if (preferences.contains(DefaultKeyForGooglePassword)) {
			_oldAccountExisted = true;
			_username = null;
		} else {
			_username = preferences.getString(DefaultKeyForGoogleAccount, null);
			if (_username != null)
				_credential.setSelectedAccountName(_username);
		}
		
		// The "google.calendar.rootUrl" setting points the client at another server.
		_service = new Calendar.Builder(_transport, _jsonFactory, _credential)
				.setRootUrl(System.getProperty("google.calendar.rootUrl", Calendar.DEFAULT_ROOT_URL)).setApplicationName(CompanyName + '-' + AppName + '-' + TwitcalMain.getVersion()).build();
		
		// The cache is stored as a UTF-8 string; without it the server starts with an empty list.
		String calendarString = preferences.getString(DefaultKeyForCalendars, null);
		if (calendarString != null) {
			byte[] data;
			try {
				data = calendarString.getBytes("utf-8");
			} catch (UnsupportedEncodingException ex) {
				data = null;
			}
			_calendars = SerializeUtil.deserializeStringObjectMapArray(data);
		} else
			_calendars = new ArrayList<Map<String,Object>>();
		
		_syncToken = preferences.getString(DefaultKeyForGoogleSyncToken, null);
		_syncDuration = preferences.getInt(DefaultKeyForSyncDuration, 30);
		
		// Periodic updates skip the whole sync when HTTPRequester reports no network, and never
		// force a resync.
		_autoUpdater = new AutoUpdater() {
			@Override
			public void doUpdate() {
				if (!HTTPRequester.networkEnabled())
					return;
				
				syncAllCalendars(false);
			}
		};
		// An interval of 0 is the default when no value is stored, and save removes the key for 0
		// to match.
		_autoUpdater.setAutoUpdateInterval(preferences.getInt(DefaultKeyForUpdateInterval, 0));
	}
	
	/**
	 * Any 4xx JSON error counts, so 403 or 410 also return true; IOExceptions without a JSON
	 * response return false.
	 */
	public static boolean isResourceNotFoundException(IOException ioe) {
		if (ioe instanceof GoogleJsonResponseException) {
			int errorCode = ((GoogleJsonResponseException)ioe).getStatusCode();
			return ((errorCode >= 400) && (errorCode < 500));
		}
		
		return false;
	}
	
	/**
	 * Only calendars with a real remote id get inbound or outbound work; a local calendar with no
	 * id is queued for creation on the server instead.
	 */
	private void syncCalendar(TwitcalCalendar calendar, boolean forceResync) {
		String syncId = calendar.syncId();
		if ((syncId != null) && (syncId.length() > SYNCID_MIN_LENGTH)) {
			// do inbound sync
			if (calendar.isInboundSyncEnabled()) {
				// Start of the inbound window: for a duration of 30 it is today minus 30 days, for
				// 0 it is today, and for a negative duration it stays 0.
				long startDate = 0;
				if (_syncDuration >= 0) {
					startDate = CalendarProfile.today();
					
					if (_syncDuration > 0) {
						java.util.Calendar aCal = CalendarProfile.calendar();
						aCal.setTimeInMillis(startDate);
						aCal.add(java.util.Calendar.DATE, -syncDuration());
						startDate = aCal.getTimeInMillis();
					}
				}
				
				// A forced resync clears the stored sync token and last-sync time and saves them
				// before the inbound synchronizer is queued.
				if (forceResync) {
					calendar.setSyncToken(null);
					calendar.setLastSync(0);
					_cm.save(calendar);
				}
				
				if (calendar.syncId() == null)
					Log.w(TAG, "calendar " + calendar.title() + " doesn't have google calendar id");
				else {
					// At most one inbound synchronizer per calendar uid is queued; a second
					// request while one is pending is dropped.
					if (!_queue.hasSynchronizer(calendar.uid()))
						_queue.addAndExecuteExecutionItem(CalendarSynchronizer.inboundSynchronizerForCalendar(calendar, startDate));
				}
			}
			
			// do outbound sync
			if (calendar.isOutboundSyncEnabled()) {
				List<TwitcalEvent> events = _cm.eventsByCalendar(calendar);
				for (TwitcalEvent evt : events) {
					long lastSync = evt.lastSync();
					// Events unchanged since their last sync are skipped; a lastSync of 0 means
					// never synced, so the event is always considered.
					if ((lastSync != 0) && (evt.dtstamp() <= lastSync))
						continue;
					
					// An event without an id is marked SYNCID_QUEUED and saved before its creator
					// is queued, so a later pass sees length 3 and queues neither a second create
					// nor an update.
					int length = (evt.syncId() == null) ? 0 : evt.syncId().length();
					if (length == 0) {
						evt.setSyncId(SYNCID_QUEUED);
						_cm.save(evt);
						_queue.addAndExecuteExecutionItem(EventSynchronizer.creatorForEvent(evt));
					} else if (length > SYNCID_MIN_LENGTH) {
						_queue.addAndExecuteExecutionItem(EventSynchronizer.updaterForEvent(evt));
					}
				}
			}
		} else {
			// Placeholder ids (length 1 to 3) do nothing here; Google-backed calendars are never
			// created on the server again.
			if ((syncId == null) && calendar.isOutboundSyncEnabled()) {
				if(calendar.isGoogleCalendar())
					return;
				calendar.setSyncId(SYNCID_QUEUED);
				_cm.save(calendar);
				_queue.addAndExecuteExecutionItem(CalendarSynchronizer.creatorForCalendar(calendar));
			}
		}
	}
	
	/**
	 * Called on the main thread from FetchCalendarTask.onPostExecute; a null itemList means the
	 * fetch failed and ex goes to the listener.
	 */
	void calendarListFinished(List<CalendarListEntry> itemList, ResponseListener listener, Exception ex) {
		if (itemList == null) {
			if (listener != null)
				listener.requestDidEnd(new ResponseEvent(this, ex));
			
			_calendarFetching = false;
			return;
		}
		
		try {
			List<TwitcalCalendar> updatedCalendars = new ArrayList<TwitcalCalendar>();
			
			// Finds the cached dictionary with the same remote id; remote entries marked deleted
			// are dropped from the cache and not merged.
			for (CalendarListEntry aCal : itemList) {
				boolean inAccount = false;
				int count = _calendars.size();
				int index = -1;
				for (int i = 0; i < count; i++) {
					Map<String, Object> dict = _calendars.get(i);
					if (aCal.getId().equals(dict.get(DictKeyForSyncId))) {
						index = i;
						inAccount = true;
						break;
					}
					
				}
				
				if ((aCal.getDeleted() != null) && aCal.getDeleted()) {
					if (inAccount)
						_calendars.remove(index);
					continue;
				}
				
				Map<String, Object> calDict = dictionaryForGCalendar(aCal);
				TwitcalCalendar syncedCal = _cm.calendarBySyncId((String)calDict.get(DictKeyForSyncId));
				// Title, color and access bits are copied onto the linked local calendar only when
				// its inbound sync is enabled.
				if ((syncedCal != null) && syncedCal.isInboundSyncEnabled()) {
					boolean changed = false;
					String title = (String)calDict.get(DictKeyForTitle);
					if (!syncedCal.title().equals(title)) {
						syncedCal.setTitle(title);
						changed = true;
					}
					
					int color = Color.parseColor((String)calDict.get(DictKeyForColor));
					if (syncedCal.color() != color) {
						syncedCal.setColor(color);
						changed = true;
					}
					
					// clear the access-dependent sync flags and set them again from the access role
					int syncInfo = (syncedCal.syncInfo() & ~0x8c);
					String access = (String)calDict.get(DictKeyForAccessRole);
					if (ACCESS_ROLE_OWNER.equals(access))
						syncInfo |= 0x0c;
					else if (ACCESS_ROLE_WRITER.equals(access))
						syncInfo |= 0x84;
					
					if (syncedCal.syncInfo() != syncInfo) {
						syncedCal.setSyncInfo(syncInfo);
						changed = true;
					}
					
					if (changed) {
						if (!updatedCalendars.contains(syncedCal))
							updatedCalendars.add(syncedCal);
					}
				}
				
				// New remote calendars are appended to the cache; known ones are replaced so it
				// holds the latest title, color and role.
				if (!inAccount)
					_calendars.add(calDict);
				else
					_calendars.set(index, calDict);
			}
			
			// Every local calendar matched by a cached remote id is taken out of this list, so
			// what remains has no remote counterpart.
			List<TwitcalCalendar> googleCalendars = _cm.calendarArray();
			int count = _calendars.size();
			for (int i = 0; i < count; i++) {
				Map<String, Object> dict = _calendars.get(i);
				String syncId = (String)dict.get(DictKeyForSyncId);

				int size = googleCalendars.size();
				for (int j = 0; j < size; j++) {
					TwitcalCalendar cal = googleCalendars.get(j);
					if (syncId.equals(cal.syncId())) {
						googleCalendars.remove(j);
						break;
					}
				}
			}
			
			// Unmatched calendars with a placeholder id or no syncData are left alone; the rest
			// lose their remote link, sync bits 0x9f and last-sync time.
			for (TwitcalCalendar googleCal : googleCalendars) {
				String syncId = googleCal.syncId();
				if ((syncId != null) &&
					(SYNCID_QUEUED.equals(syncId) || SYNCID_SYNCING.equals(syncId)))
					continue;
				
				if (googleCal.syncData() == null)
					continue;
				
				googleCal.setSyncId(null);
				googleCal.setSyncInfo(googleCal.syncInfo() & ~0x9f);
				googleCal.setLastSync(0);
				
				if (!updatedCalendars.contains(googleCal))
					updatedCalendars.add(googleCal);
			}
			
			// Saved under the DATASOURCE_GOOGLE tag so calendarUpdated ignores these changes and
			// does not send them back to the server.
			_cm.save(updatedCalendars, "DATASOURCE_GOOGLE");
			if (listener != null)
				listener.requestDidEnd(new ResponseEvent(this));
			
			_calendarFetching = false;
		} catch (Exception e) {
			if (listener != null)
				listener.requestDidEnd(new ResponseEvent(this, e));
			
			_calendarFetching = false;
		}
	}
	
	/**
	 * Completion callback for a calendar-list fetch; it is called once on success or failure.
	 */
	public interface ResponseListener extends EventListener {
		public void requestDidEnd(ResponseEvent evt);
	}
	
	/**
	 * Result of a fetch; getException is null on success.
	 */
	public static class ResponseEvent extends EventObject {
		private Exception _exception;
		
		ResponseEvent(GoogleServer server, Exception exception) {
			super(server);
			// GoogleAuthIOException is unwrapped to its cause, the same unwrapping that
			// processRecoverableException does.
			_exception = (exception instanceof GoogleAuthIOException) ? ((GoogleAuthIOException)exception).getCause() : exception;
		}
		
		ResponseEvent(GoogleServer server) {
			super(server);
		}
		
		public Exception getException() {
			return _exception;
		}
	}

	@Override
	public void todayChanged(CalendarManager.DateChangeEvent dc) {
	}

	@Override
	public void dateChanged(CalendarManager.DateChangeEvent dc) {
	}

	@Override
	public void initialized(CalendarManager.CalendarChangeEvent cc) {
	}

	@Override
	public void calendarChanged(CalendarManager.CalendarChangeEvent cc) {
	}

	/**
	 * Pushes local title or color edits of a calendar with a remote id; changes saved by this
	 * class under DATASOURCE_GOOGLE are skipped.
	 */
	@Override
	public void calendarUpdated(CalendarManager.CalendarChangeEvent cc) {
		if ("DATASOURCE_GOOGLE".equals(cc.getDataSource()))
			return;
		
		TwitcalCalendar cal = cc.getTarget();
		if (cal.isSyncEnabled() && (cal.syncId() != null) && (cal.syncId().length() > SYNCID_MIN_LENGTH)) {
			Map<String, Object> oldValues = cc.getOldValues();
			if ((oldValues == null) || (oldValues.size() == 0))
				return;
			
			String title = (String)oldValues.get("title");
			Integer color = (Integer)oldValues.get("color");
			// An update is queued only when the title or the color differs from the old values.
			if (cal.title().equals(title) && (cal.color() == color.intValue()))
				return;
			
			_queue.addAndExecuteExecutionItem(CalendarSynchronizer.updaterForCalendar(cc.getTarget()));
		}
	}

	/**
	 * Deletes the remote calendar only when the removal asks for it and the calendar is
	 * outbound-synced, writable, owned and has a remote id.
	 */
	@Override
	public void calendarRemoved(CalendarManager.CalendarChangeEvent cc) {
		TwitcalCalendar cal = cc.getTarget();
		if (!cc.withSyncCalendar())
			return;
		
		if (cal.isOutboundSyncEnabled() &&
			!cal.readOnly() &&
			cal.isOwned() &&
			(cal.syncId() != null) &&
			(cal.syncId().length() > SYNCID_MIN_LENGTH)) {
			_queue.addAndExecuteExecutionItem(CalendarSynchronizer.deleterForCalendar(cal));
		}
	}

	@Override
	public void allEventsInCalendarRemoved(CalendarManager.EventChangeEvent ec) {
	}

	/**
	 * Prefers the linked local calendar's color; otherwise it parses the remote background color
	 * string with Color.parseColor.
	 */
	public int color(Map<String, Object> dict) {
		String syncId = (String) dict.get(DictKeyForSyncId);
		TwitcalCalendar cal = _cm.calendarBySyncId(syncId);
		if (cal != null)
			return cal.color();
		return Color.parseColor((String)dict.get(DictKeyForColor));
	}

	/**
	 * Prefers the linked local calendar's title over the remote one.
	 */
	public String title(Map<String, Object> dict) {
		String syncId = (String) dict.get(DictKeyForSyncId);
		TwitcalCalendar cal = _cm.calendarBySyncId(syncId);
		if (cal != null)
			return cal.title();
		return (String) dict.get(DictKeyForTitle);
	}

	/**
	 * Only owner and writer roles are writable; reader, freeBusyReader, any other role or a
	 * missing role count as read-only.
	 */
	public boolean readOnly(Map<String, Object> dict) {
		String role = (String)dict.get(DictKeyForAccessRole);
		if (ACCESS_ROLE_OWNER.equals(role))
			return false;
		return !ACCESS_ROLE_WRITER.equals(role);
	}

	/**
	 * Adds, and updates flagged for upload, are sent to the server; deletes remove remote copies;
	 * edits saved under DATASOURCE_GOOGLE are skipped.
	 */
	@Override
	public void eventChanged(CalendarManager.EventChangeEvent ec) {
		if ("DATASOURCE_GOOGLE".equals(ec.getDataSource()))
			return;
		
		// operation 0: add, 1: update, 2: delete
		if ((ec.getOperation() == 0) ||
			((ec.getOperation() == 1) && ec.needUpload())) {
			// When the event came from another outbound-synced calendar, its remote copy there is
			// deleted and its id cleared, so the length check below sees 0 and queues a create in
			// the new calendar.
			TwitcalCalendar oldCal = ec.getOldCalendar();
			TwitcalEvent newEvt = ec.getNewEvent();
			if ((oldCal != null) && oldCal.isOutboundSyncEnabled() && (newEvt.syncId() != null)) {
				_queue.addAndExecuteExecutionItem(EventSynchronizer.deleterForEvent(newEvt, oldCal));
				newEvt.setSyncId(null);
				_cm.save(newEvt);
			}
			
			if (newEvt.calendar().isOutboundSyncEnabled() && (newEvt.calendar().syncId() != null)) {
				int length = (newEvt.syncId() == null) ? 0 : newEvt.syncId().length();
				if (length == 0) {
					newEvt.setSyncId(GoogleServer.SYNCID_QUEUED);
					_cm.save(newEvt);
					_queue.addAndExecuteExecutionItem(EventSynchronizer.creatorForEvent(newEvt));
				} else if (length > GoogleServer.SYNCID_MIN_LENGTH) {
					// A start time of 0 means the whole event is updated; otherwise only the
					// occurrence at that time is cancelled.
					if(ec.getStartTimeToCancel()==0)
						_queue.addAndExecuteExecutionItem(EventSynchronizer.updaterForEvent(newEvt));
					else
						_queue.addAndExecuteExecutionItem(EventSynchronizer.cancellerForEventRecurrence(newEvt, ec.getStartTimeToCancel()));
				}
			}
		} else if (ec.getOperation() == 2) {
			// Only deleted events with a real remote id get a remote delete; placeholder ids are
			// skipped.
			for (int i = 0; i < ec.getEventCount(); i++) {
				TwitcalEvent evt = ec.getEventAt(i);
				if (evt.calendar().isOutboundSyncEnabled()) {
					int length = (evt.syncId() == null) ? 0 : evt.syncId().length();
					if (length > GoogleServer.SYNCID_MIN_LENGTH) {
						_queue.addAndExecuteExecutionItem(EventSynchronizer.deleterForEvent(evt));
					}
				}
			}
		}
	}
	
	/**
	 * Null until initialize has finished on the main thread.
	 */
	public static GoogleServer defaultServer() {
		return _server;
	}
	
	public boolean isSyncedEvent(TwitcalEvent event) {
		return event.calendar().isSyncEnabled() && (event.syncId() != null) && (event.syncId().length() > SYNCID_MIN_LENGTH);
	}
	
	/**
	 * Only authentication failures are treated as retriable.
	 */
	public static boolean isRetriableException(IOException ioe) {
		return isAuthenticationRequired(ioe);
	}
	
	public static boolean isAuthenticationRequired(IOException ioe) {
		return (ioe instanceof GoogleAuthIOException);
	}
	
	/**
	 * Always false, as is isRedirectRequiredException.
	 */
	public static boolean isImmediatelyRetriableException(IOException ioe) {
		return false;
	}
	
	public static boolean isRedirectRequiredException(IOException ioe) {
		return false;
	}
	
	public Calendar calendarService() {
		return _service;
	}
	
	/**
	 * Blocking call, used from background tasks; it pages through the calendar list and keeps the
	 * token from the last page.
	 */
	List<CalendarListEntry> executeCalendarListQuery() throws IOException {
		Calendar service = calendarService();
		
		Calendar.CalendarList.List request = service.calendarList().list();
		if (_syncToken != null)
			request.setSyncToken(_syncToken);
		
		CalendarList entry = null;
		List<CalendarListEntry> items = new ArrayList<CalendarListEntry>();
		String pageToken = null;
		
		do {
			if (pageToken != null)
				request.setPageToken(pageToken);
			try {
				// Holds HTTPRequester.httpMutex around each request so it never overlaps other
				// HTTP calls that take the same lock.
				synchronized (HTTPRequester.httpMutex) {
					entry = request.execute();
				}
				items.addAll(entry.getItems());
			} catch (IOException ioe) {
				// HTTP 410 means the sync token expired: the token is dropped and the listing
				// restarts in full, discarding pages collected so far.
				if ((ioe instanceof GoogleJsonResponseException) && (((GoogleJsonResponseException)ioe).getStatusCode() == 410)) {
					Log.w(TAG, "Invalid sync token, clearing calendar list store and re-syncing");
					_syncToken = null;
					return executeCalendarListQuery();
				}
				
				throw ioe;
			}
			
			pageToken = entry.getNextPageToken();
		} while (pageToken != null);
		
		// Per the Calendar API, only the last page carries nextSyncToken, which is used for the
		// next incremental request.
		if (entry != null)
			_syncToken = entry.getNextSyncToken();
		
		return items;
	}
	
	/**
	 * Returns true when it has shown UI for the user to resolve the error: a Play services error
	 * dialog, or the auth consent activity started with request code 34 for the caller's
	 * onActivityResult.
	 */
	public boolean processRecoverableException(Activity act, Exception ex) {
		if (ex instanceof GoogleAuthIOException)
			ex = ((GoogleAuthIOException) ex).getCause();
		
		if (ex instanceof GooglePlayServicesAvailabilityException) {
			int statusCode = ((GooglePlayServicesAvailabilityException)ex).getConnectionStatusCode();
			Dialog dlg = GooglePlayServicesUtil.getErrorDialog(statusCode, act, 33);
			dlg.show();
			
			return true;
		} else if (ex instanceof UserRecoverableAuthException) {
			Intent intent = ((UserRecoverableAuthException) ex).getIntent();
			act.startActivityForResult(intent, 34);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Recreates a synced calendar on the server: every event loses its remote id and last-sync
	 * time, then a remote delete and a remote create are queued.
	 */
	public void reverseSyncCalendar(TwitcalCalendar calendar) {
		if (calendar.isSyncEnabled() &&
			(calendar.syncId() != null) &&
			(calendar.syncId().length() > SYNCID_MIN_LENGTH)) {
			List<TwitcalEvent> events = _cm.eventsByCalendar(calendar);
			for (TwitcalEvent event : events) {
				event.setSyncId(null);
				event.setLastSync(0);
			}
			
			_cm.save(null, events);
			// The deleter is added without starting the queue; the creator's add then starts it
			// with both items queued.
			_queue.addExecutionItem(CalendarSynchronizer.deleterForCalendar(calendar));
			_queue.addAndExecuteExecutionItem(CalendarSynchronizer.creatorForCalendar(calendar));
		}
	}
	
	/**
	 * Applies the user's chosen remote calendars: keys the dictionaries by remote id, with the
	 * last one winning for duplicates, and a null list selects none.
	 */
	public void setGoogleToTwitcalSyncCalendars(List<Map<String, Object>> calendars) {
		int size = (calendars == null) ? 0 : calendars.size();
		Map<String, Map<String, Object>> calSet = new HashMap<String, Map<String, Object>>(size);
		if (calendars != null) {
			for (Map<String, Object> dict : calendars)
				calSet.put((String)dict.get(DictKeyForSyncId), dict);
		}
		
		List<TwitcalCalendar> twitcalCals = _cm.calendarArray();
		List<TwitcalCalendar> calsToRemove = new ArrayList<TwitcalCalendar>();
		for (TwitcalCalendar cal : twitcalCals) {
			String syncId = cal.syncId();
			if (syncId != null) {
				boolean has = calSet.containsKey(syncId);
				// Google-backed local calendars stay enabled when chosen and are removed locally
				// when not; signOut relies on this with null to remove them all.
				if (cal.isGoogleCalendar()) {
					if (has)
						cal.setSyncEnabled(true);
					else
						calsToRemove.add(cal);
				}
				
				if (has)
					calSet.remove(syncId);
			}
		}
		
		while (calsToRemove.size() > 0) {
			TwitcalCalendar cal = calsToRemove.remove(calsToRemove.size() - 1);
			_cm.removeCalendar(cal, false);
		}
		
		// Dictionaries left in calSet have no local calendar yet, so one is created from the
		// remote title and color.
		Iterator<Map<String, Object>> iter = calSet.values().iterator();
		while (iter.hasNext()) {
			Map<String, Object> dict = iter.next();
			
			String syncId = (String)dict.get(DictKeyForSyncId);
			if (syncId == null)
				continue;
			
			String title = (String)dict.get(DictKeyForTitle);
			int color = Color.parseColor((String)dict.get(DictKeyForColor));
			TwitcalCalendar cal = _cm.calendarWithTitle(title, color);
			cal.setSyncId(syncId);
			
			// base sync flags, extended by the access role
			int syncInfo = 0x13;
			String access = (String)dict.get(DictKeyForAccessRole);
			if (ACCESS_ROLE_OWNER.equals(access))
				syncInfo |= 0x0c;
			else if (ACCESS_ROLE_WRITER.equals(access))
				syncInfo |= 0x84;
			
			cal.setSyncInfo(syncInfo);
			_cm.updateCalendar(cal);
		}
	}

	/**
	 * Marks which local, non-Google calendars are pushed to the server; Google-backed calendars
	 * are not touched.
	 */
	public void setTwitcalToGoogleSyncCalendars(List<TwitcalCalendar> calendars) {
		List<TwitcalCalendar> twitCals = _cm.calendarArray();
		for (TwitcalCalendar cal : twitCals) {
			if (cal.isGoogleCalendar())
				continue;
			else if (calendars.contains(cal)) {
				int syncInfo = cal.syncInfo();
				// Chosen calendars get bits 0x0d, plus 0x02 when writable (0x0f for a writable
				// calendar that had none), and a last-sync time of 0.
				syncInfo |= 0x0d;
				
				if (!cal.readOnly())
					syncInfo |= 0x02;
				
				cal.setSyncInfo(syncInfo);
				cal.setLastSync(0);
			} else
				cal.setSyncInfo(cal.syncInfo() & ~0x9f);
			
			_cm.updateCalendar(cal);
		}
	}
	
	/**
	 * Pushes one event when signed in and its calendar syncs outbound; a placeholder id means work
	 * is pending, so nothing is queued.
	 */
	public void syncEvent(TwitcalEvent event) {
		if (!this.isSignedIn())
			return;
		
		if (!event.calendar().isOutboundSyncEnabled())
			return;
		
		int length = (event.syncId() == null) ? 0 : event.syncId().length();
		if (length == 0) {
			event.setSyncId(SYNCID_QUEUED);
			_cm.save(event);
			_queue.addAndExecuteExecutionItem(EventSynchronizer.creatorForEvent(event));
		} else if (length > SYNCID_MIN_LENGTH) {
			_queue.addAndExecuteExecutionItem(EventSynchronizer.updaterForEvent(event));
		}
	}
	
	/**
	 * Runs on the main thread after construction; starts listening to CalendarManager, and starts
	 * periodic updates only for a signed-in account.
	 */
	private void postInitialize(Context context) {
		_serverName = context.getResources().getString(R.string.GoogleCalendar);
		_cm.addChangeListener(this);
		_cm.addEventChangeListener(this);
		
		if (_username != null)
			_autoUpdater.activate();
	}
	
	/**
	 * Builds the server in doInBackground, then deletes legacy keys and publishes the singleton in
	 * onPostExecute.
	 */
	private static class InitializeTask extends AsyncTask<Void, Void, GoogleServer> {
		
		private Context _appContext;
		private SharedPreferences _preferences;
		
		InitializeTask(Context appContext, SharedPreferences preferences) {
			_appContext = appContext;
			_preferences = preferences;
		}
		
		@Override
		protected void onPostExecute(GoogleServer server) {
			// Legacy credential entries are removed once; the constructor has already noted them
			// in _oldAccountExisted.
			if (_preferences.contains(DefaultKeyForGooglePassword)) {
				SharedPreferences.Editor editor = _preferences.edit();
				editor.remove(DefaultKeyForGooglePassword);
				editor.remove(DefaultKeyForToken);
				editor.remove(DefaultKeyForTokenSecret);
				editor.remove(DefaultKeyForUserEmail);
				editor.commit();
			}
			
			_server = server;
			_server.postInitialize(_appContext);
		}
		
		@Override
		protected GoogleServer doInBackground(Void... params) {
			return new GoogleServer(_appContext, _preferences);
		}
		
	}
	
	/**
	 * Returns at once; defaultServer stays null until the task's onPostExecute has run.
	 */
	public static void initialize(Context context, SharedPreferences preferences) {
		new InitializeTask(context, preferences).execute();
	}
	
	public void showOldAccountExistedDialog(Context context) {
		Resources res = context.getResources();
		new AlertDialog.Builder(context).setMessage(res.getString(R.string.GoogleAccountRemoved))
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		}).setCancelable(false).show();
	}
	
	/**
	 * Fetches the full calendar list on a background thread and hands the result to
	 * calendarListFinished on the main thread.
	 */
	private class FetchCalendarTask extends AsyncTask<Void, Void, List<CalendarListEntry>> {
		
		private ResponseListener _listener;
		private Exception _exception;
		
		FetchCalendarTask(ResponseListener listener) {
			_listener = listener;
			// Set on the calling thread so calendarFetching reports true as soon as a fetch is
			// requested.
			_calendarFetching = true;
		}
		
		@Override
		protected void onPostExecute(List<CalendarListEntry> items) {
			// The cache is cleared before merging, on failure too, so after a successful fetch it
			// holds exactly the returned calendars.
			_calendars.clear();
			
			calendarListFinished(items, _listener, _exception);
		}
		
		@Override
		protected List<CalendarListEntry> doInBackground(Void... arg0) {
			try {
				// Clearing the token forces a full listing rather than an incremental one.
				_syncToken = null;
				return executeCalendarListQuery();
			} catch (Exception ex) {
				_exception = ex;
				return null;
			}
		}
	}
	
	public void asynchronousFetchCalendars(ResponseListener listener) {
		new FetchCalendarTask(listener).execute();
	}
	
	/**
	 * Null values and an interval of 0 remove their keys, so reading them back yields the
	 * constructor's defaults.
	 */
	private void save(SharedPreferences.Editor editor) {
		if (_username == null)
			editor.remove(DefaultKeyForGoogleAccount);
		else
			editor.putString(DefaultKeyForGoogleAccount, _username);
		
		if (_syncToken == null)
			editor.remove(DefaultKeyForGoogleSyncToken);
		else
			editor.putString(DefaultKeyForGoogleSyncToken, _syncToken);
		
		// 0 ("from today") is stored as it is, since a missing key reads back as 30.
		editor.putInt(DefaultKeyForSyncDuration, _syncDuration);
		
		if (_autoUpdater.autoUpdateInterval() == 0)
			editor.remove(DefaultKeyForUpdateInterval);
		else
			editor.putInt(DefaultKeyForUpdateInterval, _autoUpdater.autoUpdateInterval());
		
		// The cache is stored as a UTF-8 string, the form the constructor decodes.
		byte[] data = SerializeUtil.serializeStringObjectMapArray(_calendars);
		String store = null;
		try {
			store = (data == null) ? null : new String(data, "utf-8");
			editor.putString(DefaultKeyForCalendars, store);
		} catch (UnsupportedEncodingException ex) {}
	}
	
	public static void savePreferences(SharedPreferences.Editor editor) {
		if (_server != null)
			_server.save(editor);
	}
	
	/**
	 * Widening the window clears the sync token of every Google calendar so the next inbound sync
	 * fetches the older events: 30 to 90 or 30 to -1 clears, 90 to 30 does not.
	 */
	public final void setSyncDuration(int syncDuration) {
		if ((_syncDuration < syncDuration) ||
			((syncDuration < 0) && (_syncDuration >= 0))) {
			List<TwitcalCalendar> calendars = _cm.calendarArray();
			for (TwitcalCalendar cal : calendars) {
				if (cal.isGoogleCalendar()) {
					cal.setSyncToken(null);
					_cm.save(cal);
				}
			}
		}
		
		_syncDuration = syncDuration;
	}
	
	public final int syncDuration() {
		return _syncDuration;
	}
	
	/**
	 * Turns a calendar-list entry into a cache dictionary; the user's summaryOverride, when set,
	 * wins over the calendar's own summary.
	 */
	private Map<String, Object> dictionaryForGCalendar(CalendarListEntry cal) {
		Map<String, Object> dict = new HashMap<String, Object>();
		dict.put(DictKeyForSyncId, cal.getId());
		String summaryOverride = cal.getSummaryOverride();
		dict.put(DictKeyForTitle, (summaryOverride != null) ? summaryOverride : cal.getSummary());
		dict.put(DictKeyForColor, cal.getBackgroundColor());
		dict.put(DictKeyForAccessRole, cal.getAccessRole());
		dict.put(DictKeyForPrimary, cal.getPrimary());
		
		return dict;
	}
	
	/**
	 * Order matters: signOut drops the old account's calendars and state before the new name is
	 * set and a full fetch starts.
	 */
	public void asynchronousFetchCalendarsWithUsername(String username, ResponseListener listener) {
		signOut();
		setUsername(username);
		asynchronousFetchCalendars(listener);
	}
	
	/**
	 * Stops updates, removes all Google-backed local calendars and clears the cache, account and
	 * sync token; preferences change only on the next save.
	 */
	public void signOut() {
		_autoUpdater.deactivate();
		_credential.setSelectedAccountName(null);
		setGoogleToTwitcalSyncCalendars(null);
		_calendars.clear();
		_username = null;
		_syncToken = null;
	}
	
	private void setUsername(String username) {
		_username = username;
		_credential.setSelectedAccountName(_username);
		// signOut stopped the updater; the new account is kept up to date again.
		_autoUpdater.activate();
	}
	
	public void setAutoUpdateInterval(int interval) {
		_autoUpdater.setAutoUpdateInterval(interval);
	}
	
	public int autoUpdateInterval() {
		return _autoUpdater.autoUpdateInterval();
	}
	
	/**
	 * False when no local calendar is linked to the dictionary's remote id.
	 */
	public boolean syncEnabled(Map<String, Object> calMap) {
		String syncId = (String)calMap.get(DictKeyForSyncId);
		TwitcalCalendar cal = _cm.calendarBySyncId(syncId);
		if (cal == null)
			return false;
		
		return cal.isSyncEnabled();
	}
	
	/**
	 * Queues the calendar-list fetch once, before the first sync-enabled calendar's work; returns
	 * false when signed out or when no calendar has sync enabled.
	 */
	public boolean syncAllCalendars(boolean forceResync) {
		if (!isSignedIn())
			return false;
		
		boolean calendarFetched = false;
		
		List<TwitcalCalendar> calendars = _cm.calendarArray();
		for (TwitcalCalendar cal : calendars) {
			if (cal.isSyncEnabled()) {
				if (!calendarFetched) {
					_queue.addAndExecuteExecutionItem(CalendarSynchronizer.calendarListFetcher());
					calendarFetched = true;
				}
				syncCalendar(cal, forceResync);
			}
		}
		
		// True when a sync was queued.
		return calendarFetched;
	}
	
	/**
	 * Deletes the calendar's local events, then forces a full resync from the server.
	 */
	public void resetAndSyncCalendar(TwitcalCalendar calendar) {
		_cm.removeAllEventsFromCalendar(calendar);
		syncCalendar(calendar, true);
	}
	
	public boolean isSignedIn() {
		return _username != null;
	}
	
	public String username() {
		return _username;
	}
	
	public boolean oldAccountExisted() {
		return _oldAccountExisted;
	}
	
	public String serverName() {
		return _serverName;
	}
	
	/**
	 * False before initialization and while no fetch is running.
	 */
	public static boolean calendarFetching() {
		return (_server != null) && _server._calendarFetching;
	}
	
	/**
	 * Returns the live cache list, which fetches clear and refill.
	 */
	public List<Map<String, Object>> calendars() {
		return _calendars;
	}
	
}
