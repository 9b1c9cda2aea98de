/*
 * Connects the app's calendars to an Evernote account through one shared instance that initialize
 * creates, and initialize must run before defaultServer is used. Public methods build a request
 * dictionary with dictionaryWithRequest and hand it to execRequestWithDict. That method queues an
 * EvernoteRequester, or fails it at once when offline, and either way the outcome arrives in
 * evernoteRequestDidEnd. There the "EvernoteRequest" string chooses how the cached notebooks, tags
 * and username are updated and which ResponseListener is told. A food calendar is kept in step
 * with the account by an auto-updater that runs syncFoodCalendar, paging through sync chunks by
 * update sequence number and importing or removing events. As a calendar listener, the class drops
 * its food calendar reference when that calendar is removed and uploads changed events that are
 * linked to a note.
 */
package com.pelvonia.hyperion.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.Tag;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.transport.TTransportException;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvernoteServer implements CalendarManager.CalendarChangeListener, CalendarManager.EventChangeListener {
	/**
	 * Wraps Evernote API failures with a readable message and, for system and user exceptions, the
	 * EDAM error code.
	 */
	public static class EvernoteException extends Exception {

		private EDAMErrorCode errorCode;

		/**
		 * Only system and user exceptions carry a code, so any other exception,
		 * EDAMNotFoundException included, gives null here.
		 */
		private static EDAMErrorCode getErrorCode(Exception e)
		{
			if (e instanceof EDAMSystemException)
			{
				EDAMSystemException edamSystemException = (EDAMSystemException)e;
				return edamSystemException.getErrorCode();
			}
			else if (e instanceof EDAMUserException)
			{
				EDAMUserException edamUserException = (EDAMUserException)e; 
				return edamUserException.getErrorCode();
			}
			return null;
		}
		
		/**
		 * Maps the Evernote error code to a message from errorMessages. EDAMNotFoundException has
		 * no code and is given index 13 ("Not Found"). For example, code 9 gives "Evernote Error:9
		 * Authentication token expired". Index 0, a missing code and codes from 13 up, which the
		 * table does not describe, all fall back to e.toString().
		 */
		private static String getMessage(Exception e)
		{
			int errorCodeWrapper = 0;
			EDAMErrorCode errorCode = getErrorCode(e);
			if (errorCode != null && errorCode.getValue() < 13)
				errorCodeWrapper = errorCode.getValue();
			else if (e instanceof EDAMNotFoundException)
				errorCodeWrapper = 13;
						
			
			if (errorCodeWrapper > 0 && errorCodeWrapper < errorMessages.length)
			{
				return "Evernote Error:"+ errorCodeWrapper + " " + errorMessages[errorCodeWrapper];
			}
			else
			{
				return "Evernote Error:" + e.toString();
			}
		}
		EvernoteException(String message)
		{
			super(message);
		}
		
		EvernoteException(Exception e) {
			super(getMessage(e), e);
			this.errorCode = getErrorCode(e);
		}
		
		/**
		 * Null for the message-only constructor and for wrapped exceptions that have no EDAM code.
		 */
		EDAMErrorCode getErrorCode()
		{
			return this.errorCode;
		}
		
	};
	/**
	 * Passed to a ResponseListener with the server as its source; the requester constructor takes
	 * the requester's result dictionary and error when the event is built.
	 */
	public static class EvernoteEvent extends EventObject {

		private Map<String,Object> _resultDict;
		
		/** Returns the result dictionary. */
		public Map<String,Object> getResultDict() { return _resultDict; }

		
		private Exception _exception;
		/** Returns error that occurred. */
		public Exception getException() { return _exception; }
		
		EvernoteEvent(EvernoteServer server)
		{
			super(server);
		}
		
		EvernoteEvent(EvernoteServer server, EvernoteRequester requester)
		{
			super(server);
			
			this._resultDict = requester.dict();
			this._exception = requester.error();
		}
		
		EvernoteEvent(EvernoteServer server, Exception e)
		{
			super(server);
			this._exception = e;
		}
	}
	
	public static interface ResponseListener extends EventListener
	{
		public void requestDidEnd(EvernoteEvent ev);
	}
	
	/**
	 * Indexed by the EDAM error code value, so entry 9 is the text for code 9; entry 13 is reached
	 * only for EDAMNotFoundException.
	 */
	private static final String[] errorMessages = {
		"UNDEFINED",
		"No information available about the error",
		"The format of the request data was incorrect",
		"Not permitted to perform action",
		"Unexpected problem with the service",
		"A required parameter/field was absent",
		"Operation denied due to data model limit",
		"Operation denied due to user storage limit",
		"Invalid account name or password",
		"Authentication token expired",
		"Change denied due to data model conflict",
		"Content of submitted note was malformed",
		"Service shard with account data is temporarily down",
		"Not Found"
	};
	private static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;

	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SEC = "YOUR_CONSUMER_SECRET";
	
	private static final String DefaultKeyForEvernoteUsername = "EvernoteAccountUsername";
	private static final String DefaultKeyForEvernotePassword = "EvernoteAccountPassword";
	private static final String DefaultKeyForEvernoteSyncDuration = "EvernoteSyncDuration";
	private static final String DefaultKeyForEvernoteSyncInterval = "EvernoteSyncInterval";
	
	private EvernoteSession session;
	private UserStore.Client userStore;
	private NoteStore.Client noteStore;
	private String username;
	private List<Notebook> notebooks;
	private List<Tag> tags;
	private CalendarManager cm;
	private TwitcalCalendar foodCalendar;
	private AutoUpdater _autoUpdater;
	private int _syncDuration;
	private List<Note> searchedNotes;

	/**
	 * This field initializer runs before the constructor body and reads the static appContext, so
	 * appContext has to be set first, which initialize does.
	 */
	private File tempDir = new File(appContext.getFilesDir(), "evernoteTemp"); 
	static private Context appContext = null;
	static private EvernoteServer defaultServer = null;
	private static final String TAG = "SnapCal.EvernoteServer";

	/**
	 * Store clients are created only when a stored session is already logged in, and a transport
	 * failure signs out without resetting calendars. The food calendar is found by its flag among
	 * existing calendars; if several carry it, the last one wins. A stored interval of 0 leaves
	 * the updater's interval as it is, and updates start only when signed in.
	 */
	private EvernoteServer(SharedPreferences pref) {
		if (!tempDir.exists())
			tempDir.mkdir();
		
		session = EvernoteSession.getInstance(appContext, CONSUMER_KEY, CONSUMER_SEC, EVERNOTE_SERVICE);
		
		if (session.isLoggedIn()) try {
			userStore = session.getClientFactory().createUserStoreClient().getClient();
			noteStore = session.getClientFactory().createNoteStoreClient().getClient();
			this.username = pref.getString(EvernoteServer.DefaultKeyForEvernoteUsername, "");
		} catch (TTransportException e) {
			Log.e(TAG, "fail to initialize transport.", e);
			signOut(false);
		}
		this.notebooks = new ArrayList<Notebook>();
		this.tags = new ArrayList<Tag>();
		this.cm = CalendarManager.defaultCalendarManager();
		this.foodCalendar = null;
		for(TwitcalCalendar cal : cm.calendarArray()) {
			if (cal.isEvernoteFoodCalendar())
				this.foodCalendar = cal;
		}
		
		// Each auto-update runs a food-calendar sync, which does nothing while there is no food
		// calendar, no sign-in or no network.
		this._autoUpdater = new AutoUpdater() {
			public void doUpdate() {
				syncFoodCalendar();
			}
		};
		this._syncDuration = pref.getInt(EvernoteServer.DefaultKeyForEvernoteSyncDuration, 0);

		int interval = pref.getInt(EvernoteServer.DefaultKeyForEvernoteSyncInterval, 0);
		if (interval != 0)
			setAutoUpdateInterval(interval);
		if (isSignedIn())
			this._autoUpdater.activate();
		
		cm.addChangeListener(this);
		cm.addEventChangeListener(this);
	}
	
	/**
	 * Linear scan of the calendar's events for the one linked to the given note guid; returns null
	 * when none matches.
	 */
	private TwitcalEvent eventWithCalendar(TwitcalCalendar calendar, String enid) {
		for(TwitcalEvent ev : cm.eventsByCalendar(calendar)) {
			if (enid.equals(ev.ennoteId()))
				return ev;
		}
		return null;
	}
	
	/**
	 * Returns the events whose note id is in enids, in calendar order, skipping events without a
	 * note id; the indexOf lookup makes the cost grow with events times ids.
	 */
	private List<TwitcalEvent> eventsWithCalendar(TwitcalCalendar calendar, List<String> enids) {
		List<TwitcalEvent> ret = new ArrayList<TwitcalEvent>(enids.size());
		for(TwitcalEvent ev : cm.eventsByCalendar(calendar)) {
			String enid = ev.ennoteId();
			if (enid != null && enids.indexOf(enid) != -1) {
				ret.add(ev);
			}
		}
		return ret;
	}
	
	/**
	 * Works only on notes cached by setSearchedNotes and returns null for any other guid. The
	 * note's ENML body is reduced to text, turned into event fields by the calendar manager, then
	 * given the note's guid, title and first image. A null or empty calendar id falls back to the
	 * current calendar's uid.
	 */
	public Map<String,Object> eventDictWithNote(String guid, String calendar) {
		Note note = getSearchedNoteByGuid(guid);
		if (note == null)
			return null;
		
		// perform ENML attribute parsing here
		ENMLParser parser = new ENMLParser();
		String content = note.getContent();
		String text = parser.parseENML(content);
		
		
		Map<String,Object> eventDict = cm.eventDictWithContent(text);
		
		setupEventDict(eventDict, note);
		if (calendar == null || calendar.length() == 0)
			calendar = cm.currentCalendar().uid();
		eventDict.put("calendar", calendar);
		return eventDict;
	}
	
	
	/**
	 * Runs once per finished request, both after network execution and directly from
	 * execRequestWithDict when offline. The first request that carries the check flag stores the
	 * compatibility result, after which dictionaryWithRequest stops adding the flag.
	 */
	public void evernoteRequestDidEnd(EvernoteRequester requester) {
		Boolean testOperation = (Boolean)requester.get("EvernoteCheck");
		if (testOperation != null && testOperation.booleanValue() == true) {
			this.compatible = (Boolean)requester.get("EvernoteResultCheck");
		}
		
		ResponseListener delegate = (ResponseListener)requester.get("EvernoteDelegate");
		String op = (String)requester.get("EvernoteRequest");
		
		if ("EvernoteGetUsername".equals(op)) {
			this.username = (String)requester.get("EvernoteUsername");
			if (delegate != null)
				delegate.requestDidEnd(new EvernoteEvent(this, requester));
		} else if ("EvernoteSyncFood".equals(op)) {
			// Sync results are dropped while no food calendar exists, for example after sign-out
			// while the request was running.
			if (foodCalendar != null) {
				SyncChunk syncChunk = (SyncChunk)requester.get("EvernoteSyncChunk");
				// A failed request has no chunk, or the one of the request before it in the reused
				// dictionary; the next update tries again.
				if (syncChunk == null || requester.error() != null)
					return;
				// New or changed notes in this chunk are fetched by a separate EvernoteSyncNotes
				// request, and the flag marks that the calendar needs a finishing step once paging
				// ends.
				List<Note> notes = syncChunk.getNotes(); 
				if (notes != null && notes.size() > 0) {
					requester.put("EvernoteEventsImported", true);
					
					Map<String,Object> dict = dictionaryWithRequest("EvernoteSyncNotes", null);
					dict.put("EvernoteNoteArray", notes);
					this.execRequestWithDict(dict);
				}
				// When the chunk has no high USN, the update count is used, so the chunk counts as
				// the last one.
				int highSeqUSN;
				if (syncChunk.isSetChunkHighUSN())
					highSeqUSN = syncChunk.getChunkHighUSN();
				else
					highSeqUSN = syncChunk.getUpdateCount();
				// Equal values mean the account's newest change is covered. Example: update count
				// 120 with a chunk high of 80 stores 80 and re-runs the same dictionary from
				// there; a later chunk with a high of 120 ends the loop.
				if (syncChunk.getUpdateCount() == highSeqUSN) {
					boolean flush = (requester.get("EvernoteEventsImported") != null);
					List<String> expungedGuids = (List<String>)requester.get("EvernoteExpungedGuids");
					if (expungedGuids != null) {
						// Events whose notes were expunged on the account are removed from the
						// food calendar, and this also forces the finishing step.
						List<TwitcalEvent> events = eventsWithCalendar(this.foodCalendar, expungedGuids);
						if (events != null && events.size() > 0) {
							flush = true;
							cm.removeEvents(events, "DATASOURCE_EVERNOTE");
						}
					}
					// The finishing request is handled by this method's EvernoteSyncDidEnd branch,
					// which tells the calendar manager that the import has ended.
					if (flush) {
						Map<String,Object> dict = new HashMap<String,Object>(1);
						dict.put("EvernoteRequest", "EvernoteSyncDidEnd");
						this.execRequestWithDict(dict);
					}					
				} else {
					// Reusing the requester's own dictionary keeps the imported flag, the expunge
					// option and the other keys across chunks.
					requester.put("EvernoteUSN", highSeqUSN);
					Map<String,Object> dict = requester.dict();
					this.execRequestWithDict(dict);
				}
			}
		} else if ("EvernoteSearchNotes".equals(op)) {
			if (delegate != null)
				delegate.requestDidEnd(new EvernoteEvent(this, requester));
		} else if ("EvernoteGetNote".equals(op)) {
			if (delegate != null)
				delegate.requestDidEnd(new EvernoteEvent(this, requester));
		} else if ("EvernoteSaveNote".equals(op)) {
			if (delegate != null)
				delegate.requestDidEnd(new EvernoteEvent(this, requester));
		} else if ("EvernoteListNotebooks".equals(op)) {
			// The cached list is replaced only on success, so a failed request leaves the previous
			// notebooks in place.
			if (requester.error() == null) {
				notebooks.clear();
				notebooks.addAll((List<Notebook>)requester.get("EvernoteNotebookList"));
			}
			if (delegate != null)
				delegate.requestDidEnd(new EvernoteEvent(this, requester));
		} else if ("EvernoteListTags".equals(op)) {
			// As with notebooks, a failed request keeps the previously cached tags.
			if (requester.error() == null) {
				tags.clear();
				tags.addAll((List<Tag>)requester.get("EvernoteTagList"));
			}
			if (delegate != null)
				delegate.requestDidEnd(new EvernoteEvent(this, requester));
		} else if ("EvernoteSyncDidEnd".equals(op)) {
			cm.finishImportEvents();
		} else {
			if (delegate != null)
				delegate.requestDidEnd(new EvernoteEvent(this, requester));
		}
	}

	/**
	 * Reusing an existing event's UID for the same note guid makes a re-import target that event
	 * instead of a fresh UID. When the dictionary carries a USN, it is stored on the food calendar
	 * and saved, so the next sync starts from there.
	 */
	public void importFoodNoteEventDict(Map<String,Object> dict) {
		if (foodCalendar != null) {
			String enid = (String)dict.get("ennote_id");
			TwitcalEvent ev = eventWithCalendar(this.foodCalendar, enid);
			if (ev != null) {
				dict.put("UID", ev.uid());
			} else {
				dict.put("UID", CalendarManager.stringForUuid());
			}
			cm.importEventFromDictionary(dict, this.foodCalendar);
			Integer enusn = (Integer)dict.get("EvernoteUSN");
			if (enusn != null) {
				this.foodCalendar.setLast_enusn(enusn.intValue());
				cm.save(this.foodCalendar);
			}
		}
	}

	/**
	 * Gets the calendar by its localized title, marks it as the food calendar, saves it and starts
	 * auto-updates; nothing happens when one already exists or when signed out.
	 */
	public void initFoodCalendar() {
		if (foodCalendar == null && isSignedIn()) {
			Resources rsrc = appContext.getResources();
			this.foodCalendar = cm.calendarWithTitle(rsrc.getString(R.string.EvernoteFood));
			this.foodCalendar.setEvernoteFoodCalendar(true);
			cm.save(this.foodCalendar);
			this._autoUpdater.activate();
		}
	}
	
	/**
	 * Fetch the tag list 
	 */
	public void listTagsWithDelegate(ResponseListener delegate) {
		Map<String,Object> dict = dictionaryWithRequest("EvernoteListTags", delegate);
		execRequestWithDict(dict);
	}

	/**
	 * Searches only the notebook cache filled by a successful listing and returns null when the
	 * guid is absent.
	 */
	public Notebook notebookWithGuid(String guid) {
		for (Notebook notebook: notebooks) {
			if (guid.equals(notebook.getGuid()))
				return notebook;
		}
		return null;
	}

	public final void setSyncDuration(int syncDuration) {
		this._syncDuration = syncDuration;
	}
	
	/**
	 * Authentication errors on logout are ignored so local state is still cleared. The reset flag
	 * is passed on to the calendar manager when the food calendar is removed.
	 */
	public void signOut(boolean reset) {
		try {
			session.logOut(appContext);
		} catch (InvalidAuthenticationException e) {
			// nothing to do
		}
		
		this.username = null;
		
		if (this.foodCalendar != null) {
			this.foodCalendar.setEvernoteFoodCalendar(false);
			cm.removeCalendar(this.foodCalendar, reset);
			this.foodCalendar = null;
		}
	}
	
	/**
	 * Only the first image resource whose bytes decode to a bitmap is attached; non-image
	 * resources, empty bodies and undecodable images are skipped.
	 */
	private void setupEventDict(Map<String,Object> dict, Note note) {
		dict.put("DataSource", "DATASOURCE_EVERNOTE");
		dict.put("ennote_id", note.getGuid());
		dict.put("summary", note.getTitle());
		
		List<Resource> resources = note.getResources();
		if (resources != null) {
			for(Resource resource : resources) {
				if (!resource.getMime().startsWith("image/"))
					continue;
				byte[] buffer = resource.getData().getBody();
				if (buffer == null)
					continue;
				Bitmap bmp = TwitcalEvent.loadBitmap(buffer);
				if (bmp == null)
					continue;
				dict.put("image_type", "unkown");
				dict.put("image", bmp);
				break;
			}
		}
	}
	
	public void getNoteWithNote(Note note, NoteList noteList, ResponseListener delegate) {
		Map<String,Object> dict = dictionaryWithRequest("EvernoteGetNote", delegate);
		dict.put("EvernoteNote", note);
		dict.put("EvernoteNoteList", noteList);
		execRequestWithDict(dict);
	}
	
	/**
	 * Returns the cached notebook flagged as default, or null before notebooks have been listed.
	 */
	public Notebook defaultNotebook() {
		for(Notebook nb : notebooks) {
			if (nb.isDefaultNotebook())
				return nb;
		}
		return null;
	}
	
	/**
	 * Removes all imported events and resets the stored USN to 0, so the sync that follows starts
	 * from the beginning and does not ask for expunged notes.
	 */
	public void resyncFoodCalendar() {
		if (foodCalendar != null && isSignedIn() && HTTPRequester.networkEnabled()) {
			cm.removeAllEventsFromCalendar(foodCalendar);
			this.foodCalendar.setLast_enusn(0);
			cm.save(this.foodCalendar);
			syncFoodCalendar();
		}
	}

	
	/**
	 * When offline the request is not queued: its error is set to the localized offline message
	 * and the completion handler runs at once on the calling thread, so delegates still get a
	 * reply.
	 */
	private void execRequestWithDict(Map<String,Object> dict) {
		EvernoteRequester requester = new EvernoteRequester(dict);
		if (HTTPRequester.networkEnabled())
			ExecutionQueue.defaultQueue().addAndExecuteExecutionItem(requester);
		else {
			Resources res = appContext.getResources();
			requester.setErrorWithMessage(res.getString(R.string.TheInternetconnectionappearstobeoffline_));
			evernoteRequestDidEnd(requester);
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// CalendarChangeListener
	@Override
	public void initialized(CalendarManager.CalendarChangeEvent ev) { }
	@Override
	public void calendarUpdated(CalendarManager.CalendarChangeEvent ev) { }
	@Override
	public void calendarChanged(CalendarManager.CalendarChangeEvent ev) { }
	@Override
	public void calendarRemoved(CalendarManager.CalendarChangeEvent ev) {
		TwitcalCalendar target = ev.getTarget();
		if (isSignedIn() && this.foodCalendar == target) {
			this.foodCalendar = null;
		}
	}
	////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////
	// EventChangeListener
	@Override
	public void dateChanged(CalendarManager.DateChangeEvent ev) { }
	@Override
	public void todayChanged(CalendarManager.DateChangeEvent ev) { }

	@Override
	public void eventChanged(CalendarManager.EventChangeEvent ev) {
		if ("DATASOURCE_EVERNOTE".equals(ev.getDataSource()))
			return;
		if (ev.getOperation() == 0 ||
			(ev.getOperation() == 1 && ev.needUpload())) {
			for(int i = 0, l = ev.getEventCount(); i < l;  i ++) {
				TwitcalEvent event = ev.getEventAt(i);
				if (event.ennoteId() != null && event.ennoteId().length() > 0 && event.lastSaved() != 0)
					saveEvent(event, null, null, null);
			}
		}
	}

	@Override
	public void allEventsInCalendarRemoved(CalendarManager.EventChangeEvent ev) { }
	
	////////////////////////////////////////////////////////////////////////////
	
	public Note getSearchedNoteByGuid(String guid) {
		if (searchedNotes != null) {
			for(Note note : searchedNotes) {
				if (guid.equals(note.getGuid()))
					return note;
			}
		}
		return null;
	}
	
	public void searchNotes(String words, ResponseListener delegate) {
		Map<String,Object> dict = dictionaryWithRequest("EvernoteSearchNotes", delegate);
		dict.put("EvernoteSearchWords", words);
		execRequestWithDict(dict);
	}

	public void getNoteWithGuid(String guid, ResponseListener delegate) {
		Map<String,Object> dict = dictionaryWithRequest("EvernoteGetNote", delegate);
		dict.put("EvernoteGuid", guid);
		execRequestWithDict(dict);
	}
	
	public void setSearchedNotes(List<Note> notes) {
		this.searchedNotes = notes;
	}
	
	public void resetSearchedNotes() {
		this.searchedNotes = null;
	}
	
	/**
	 * Every request carries the server, the operation name and the auth token read when the
	 * dictionary is built. The check flag is added only until a compatibility result is stored,
	 * and the delegate key is left out when none is given.
	 */
	Map<String,Object> dictionaryWithRequest(String request, ResponseListener delegate)
	{
		Map<String,Object> dict = new HashMap<String,Object>();
		dict.put("EvernoteServer", this);
		dict.put("EvernoteRequest", request);
		dict.put("EvernoteAuthToken", session.getAuthToken());
		if (this.compatible == null)
			dict.put("EvernoteCheck", true);
		if (delegate != null)
			dict.put("EvernoteDelegate", delegate);
		return dict;
	}
	
	public boolean isSignedIn()
	{
		return (session != null && session.isLoggedIn());
	}
	
	/**
	 * The request queue is saved right after the request is added, so the pending upload is part
	 * of the saved queue.
	 */
	public void saveEvent(TwitcalEvent event, Notebook notebook, List<String> tagNames, ResponseListener delegate)
	{
		Map<String,Object> dict = dictionaryWithRequest("EvernoteSaveNote", delegate);
		dict.put("EvernoteNotebook", notebook);
		dict.put("TwitcalEvent", event);
		dict.put("EvernoteTagNames", tagNames);
		execRequestWithDict(dict);
		ExecutionQueue.defaultQueue().saveQueue();
	}
	
	
	/**************************************************************************/
	/* start authentication procedure */
	/**************************************************************************/
	public void startAuthenticateActivity(Activity activity)
	{
		this.session.authenticate(activity);
	}
	/**
	 * Call after the authentication activity has finished. It creates both store clients, then
	 * requests the username, which evernoteRequestDidEnd stores before it notifies the delegate.
	 * If a client cannot be created, it returns false and signs out.
	 */
	public boolean completeAuthentication(ResponseListener delegate)
	{
		try {
			this.userStore = session.getClientFactory().createUserStoreClient().getClient();
			this.noteStore = session.getClientFactory().createNoteStoreClient().getClient();
		} catch (TTransportException e) {
			Log.e(TAG, "fail to initialize transport.", e);
			signOut(false);
			return false;
		}
		Map<String,Object> dict = dictionaryWithRequest("EvernoteGetUsername", delegate);
		execRequestWithDict(dict);
		return true;
	}
	
	/** 
	 * Sync food calendar 
	 */
	public void syncFoodCalendar()
	{
		// A stored USN of 0 asks for everything, so expunged notes are requested only in later
		// incremental syncs, when imported events exist that they could match.
		if (this.foodCalendar != null && isSignedIn() && HTTPRequester.networkEnabled()) {
			int last_enusn = this.foodCalendar.last_enusn();
			Map<String,Object> dict = this.dictionaryWithRequest("EvernoteSyncFood", null);
			dict.put("EvernoteUSN", last_enusn);
			if (this.foodCalendar.last_enusn() != 0)
				dict.put("EvernoteIncludeExpunged", true);
			this.execRequestWithDict(dict);
		}
	}

	/**
	 * Getter for notebook list
	 */
	public List<Notebook> notebooks() {
		return this.notebooks;
	}
	
	/**
	 * Fetch the list of notebooks
	 */
	public void listNotebooksWithDelegate(ResponseListener delegate)
	{
		Map<String,Object> dict = dictionaryWithRequest("EvernoteListNotebooks",delegate);
		execRequestWithDict(dict);
	}
	
	/**
	 * Getter for tag list
	 */
	public List<Tag> tags() {
		return this.tags;
	}

	/**
	 * Returns the tag names, or null if there are no tags
	 */
	public List<String> tagStringArray() {
		if (this.tags == null || this.tags.size() == 0)
			return null;
		
		List<String> array = new ArrayList<String>(this.tags.size());
		for(Tag tag : this.tags) {
			array.add(tag.getName());
		}
		return array;
	}

	/**
	 * The context is set before the constructor runs because the temp directory field reads it;
	 * calling this again replaces the shared instance.
	 */
	public static void initialize(Context ctx, SharedPreferences pref)
	{
		appContext = ctx;
		defaultServer = new EvernoteServer(pref);
	}
	
	public static EvernoteServer defaultServer()
	{
		return defaultServer;
	}

	public UserStore.Client userStore() {
		return this.userStore;
	}
	public NoteStore.Client noteStore() {
		return this.noteStore;
	}
	public String username() {
		return this.username;
	}
	
	public final int autoUpdateInterval()
	{
		return this._autoUpdater.autoUpdateInterval();
	}
	
	public final void setAutoUpdateInterval(int autoUpdateInterval)
	{
		this._autoUpdater.setAutoUpdateInterval(autoUpdateInterval);
	}

	public final int syncDuration()
	{
		return this._syncDuration;
	}
	
	public TwitcalCalendar foodCalendar()
	{
		return this.foodCalendar;
	}
	
	/**
	 * Needs initialize to have run, since it works on the shared instance.
	 */
	public static void savePreferences(SharedPreferences.Editor pref)
	{
		defaultServer.save(pref);
	}
	/**
	 * The password key is always removed. An empty username, a zero duration and a zero interval
	 * are removed instead of stored, matching the empty and 0 defaults the constructor reads back.
	 */
	private void save(SharedPreferences.Editor pref)
	{
		pref.remove(EvernoteServer.DefaultKeyForEvernotePassword);
		if (this.username == null || this.username.length() == 0)
			pref.remove(EvernoteServer.DefaultKeyForEvernoteUsername);
		else
			pref.putString(EvernoteServer.DefaultKeyForEvernoteUsername, this.username);
		if (this._syncDuration == 0)
			pref.remove(EvernoteServer.DefaultKeyForEvernoteSyncDuration);
		else
			pref.putInt(EvernoteServer.DefaultKeyForEvernoteSyncDuration, this._syncDuration);
		if (this._autoUpdater.autoUpdateInterval() == 0)
			pref.remove(EvernoteServer.DefaultKeyForEvernoteSyncInterval);
		else
			pref.putInt(EvernoteServer.DefaultKeyForEvernoteSyncInterval, this._autoUpdater.autoUpdateInterval());
	}
	
	/**
	 * Besides removing the calendar, this stops the auto-updater and clears its updated state.
	 */
	public void removeFoodCalendar(boolean removeFromDevice)
	{
		if (this.foodCalendar != null) {
			this.foodCalendar.setEvernoteFoodCalendar(false);
			cm.removeCalendar(this.foodCalendar, removeFromDevice);
    		this.foodCalendar = null;
    		this._autoUpdater.deactivate();
    		this._autoUpdater.resetUpdated();
		}
	}
	
	
	/**
	 * Null until a response to a check request arrives; while it is null, each new request asks
	 * for the check.
	 */
	private Boolean compatible;	
}
