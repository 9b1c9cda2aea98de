/*
 * Runs one Evernote request as an item on an execution queue, with inputs and outputs kept in one
 * shared string-keyed map. start() reads the request name and auth token from the map, optionally
 * checks API compatibility, and dispatches to one private handler. Each handler calls the note
 * store or user store while holding HTTPRequester.httpMutex, then writes either its result or a
 * wrapped error back into the same map. Save requests can be turned into a tab-separated
 * expression and rebuilt by the string constructor, and a failed save is marked for retry instead
 * of finished.
 */
package com.pelvonia.hyperion.client;

import android.util.Log;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.Tag;
import com.evernote.edam.type.User;
import com.evernote.thrift.TException;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Queue item whose whole state lives in itemDict, so callers read results from the same map they
 * filled with arguments.
 */
public class EvernoteRequester extends ExecutionQueue.ExecutionItem {
	
	private static final String TAG = "SnapCal.EvernoteRequester";
	
	public static final String TWITCAL_EVERNOTE_ERROR_DOMAIN = "TwitCal.Evernote";
	
	/**
	 * Keys into itemDict; some carry arguments (request, token, USN, search words), others carry
	 * results or the error.
	 */
	public static final String DictKeyForEvernoteRequest = "EvernoteRequest";
	public static final String DictKeyForEvernoteDelegate = "EvernoteDelegate";
	public static final String DictKeyForEvernoteAuthToken = "EvernoteAuthToken";
	public static final String DictKeyForEvernoteCheck = "EvernoteCheck";
	public static final String DictKeyForEvernoteResultCheck = "EvernoteResultCheck";
	public static final String DictKeyForEvernoteUsername = "EvernoteUsername";
	public static final String DictKeyForEvernoteUSN = "EvernoteUSN";
	public static final String DictKeyForEvernoteIncludeExpunged = "EvernoteIncludeExpunged";
	public static final String DictKeyForEvernoteSyncChunk = "EvernoteSyncChunk";
	public static final String DictKeyForEvernoteNoteList = "EvernoteNoteList";
	public static final String DictKeyForEvernoteSearchWords = "EvernoteSearchWords";
	public static final String DictKeyForError = "Error";
	public static final String DictKeyForEvernoteGuid = "EvernoteGuid";
	public static final String DictKeyForEvernoteNote = "EvernoteNote";
	public static final String DictKeyForEvernoteNotebookList = "EvernoteNotebookList";
	public static final String DictKeyForEvernoteServer                = "EvernoteServer";
	public static final String DictKeyForEvernoteResultAuthenticate    = "EvernoteResultAuthenticate";
	public static final String DictKeyForEvernoteNotebook = "EvernoteNotebook";
	public static final String DictKeyForEvernoteTagList = "EvernoteTagList";
	public static final String DictKeyForEvernoteNoteArray = "EvernoteNoteArray";
	public static final String DictKeyForTwitcalEvent = "TwitcalEvent";
	public static final String DictKeyForEvernoteEventsImported = "EvernoteEventsImported";
	public static final String DictKeyForEvernoteExpungedGuids = "EvernoteExpungedGuids";
	public static final String DictKeyForEvernoteTagNames = "EvernoteTagNames";
	
	/**
	 * Request names compared in start(); SyncDidEnd matches no handler and only runs the common
	 * end-of-request path.
	 */
	public static final String EvernoteRequest_SyncFood = "EvernoteSyncFood";
	public static final String EvernoteRequest_SearchNotes = "EvernoteSearchNotes";
	public static final String EvernoteRequest_GetNote = "EvernoteGetNote";
	public static final String EvernoteRequest_ListNotebooks = "EvernoteListNotebooks";
	public static final String EvernoteRequest_SyncNotes = "EvernoteSyncNotes";
	public static final String EvernoteRequest_SyncDidEnd = "EvernoteSyncDidEnd";
	public static final String EvernoteRequest_SaveNote = "EvernoteSaveNote";
	public static final String EvernoteRequest_ListTags = "EvernoteListTags";
	public static final String EvernoteRequest_GetUsername = "EvernoteGetUsername";
	
	/**
	 * Client name sent to the user store's version check.
	 */
	private static final String CLIENT_NAME = "SnapCal;android";

	/**
	 * Stored by reference, so entries written by handlers are visible to whoever passed or later
	 * fetches this map.
	 */
	private Map<String, Object> itemDict;
	private EvernoteServer es;
	
	private void listTagsWithAuthToken(String authToken) {
		/* EDAM_UserException */
		/* EDAM_SystemException */
		/* TException */
		try {
			List<Tag> tagList;
			// Every network call in this class takes this shared lock, so no two HTTP requests run
			// at once.
			synchronized(HTTPRequester.httpMutex) {
				tagList = es.noteStore().listTags(authToken);
			}
			itemDict.put(DictKeyForEvernoteTagList, tagList);
		} catch(EDAMUserException e) {
			setErrorWithException(e);
		} catch(EDAMSystemException e) {
			setErrorWithException(e);
		} catch(TException e) {
			setErrorWithException(e);
		}
	}
	/**
	 * Stores the caller's map itself and binds to the default server used by every handler.
	 */
	EvernoteRequester(Map<String, Object> itemDict) {
		super();
		this.itemDict = itemDict;
		es = EvernoteServer.defaultServer();
	}
	private void getUsernameWithAuthToken(String authToken) {
		/* EDAM_UserException */
		/* EDAM_SystemException */
		/* TException */
		try {
			User user;
			synchronized(HTTPRequester.httpMutex) {
				user = es.userStore().getUser(authToken);
			}
			itemDict.put(DictKeyForEvernoteUsername, user.getUsername());
		} catch(EDAMUserException e) {
			setErrorWithException(e);
		} catch(EDAMSystemException e) {
			setErrorWithException(e);
		} catch(TException e) {
			setErrorWithException(e);
		}
	}
	/**
	 * Fetches the next filtered sync chunk after the stored USN, limited to notes whose content
	 * class is evernote.food.meal.
	 */
	private void syncFoodWithAuthToken(String authToken) {
		SyncChunkFilter filter = new SyncChunkFilter();
		filter.setIncludeNotes(true);
		filter.setRequireNoteContentClass("evernote.food.meal");
		Boolean includeExpunged = (Boolean) itemDict.get(DictKeyForEvernoteIncludeExpunged);
		if(includeExpunged != null && includeExpunged) {
			filter.setIncludeExpunged(true);
		}
		Integer usn = (Integer) itemDict.get(DictKeyForEvernoteUSN);
		
		/* EDAM_UserException */
		/* EDAM_SystemException */
		/* TException */
		try {
			SyncChunk chunk;
			synchronized(HTTPRequester.httpMutex) {
				// Asks for at most 10 entries past usn, so a full sync needs repeated calls with
				// an advancing USN.
				chunk = es.noteStore().getFilteredSyncChunk(authToken, usn, 10, filter);
			}
			itemDict.put(DictKeyForEvernoteSyncChunk, chunk);
			// Expunged guids accumulate across calls in the same map: a chunk with 2 and a later
			// one with 3 leave 5 guids stored.
			List<String> expungedNotes = chunk.getExpungedNotes();
			if(expungedNotes != null && expungedNotes.size() > 0) {
				List<String> guids = (List<String>) itemDict.get(DictKeyForEvernoteExpungedGuids);
				if(guids == null) {
					guids = new ArrayList<String>(expungedNotes);
				} else {
					guids.addAll(expungedNotes);
				}
				itemDict.put(DictKeyForEvernoteExpungedGuids, guids);
			}
		} catch(EDAMUserException e) {
			setErrorWithException(e);
		} catch(EDAMSystemException e) {
			setErrorWithException(e);
		} catch(TException e) {
			setErrorWithException(e);
		}
	}
	
	/**
	 * Fetches each listed note with content and resource data, turns it into an event dictionary
	 * and hands it to the server for import on the UI side.
	 */
	private void syncNotesWithAuthToken(String authToken) {
		List<Note> noteArray = (List<Note>) itemDict.get(DictKeyForEvernoteNoteArray);
		// Total used only as the denominator of progress reports.
		int count = noteArray.size();
		int processed = 0;
		
		/* EDAM_UserException */
		/* EDAM_SystemException */
		/* EDAM_NotFoundException */
		/* TException */
		for(Note note : noteArray) {
			// A failure on one note is recorded and the loop goes on; the error key keeps only the
			// latest failure, and later successes do not clear it.
			try {
				Note fullNote;
				synchronized(HTTPRequester.httpMutex) {
					fullNote = es.noteStore().getNote(authToken, 
							note.getGuid(), 
							true, // withContent
							true, // withResourcesData
							false, // withResourcesReocgnition
							false // withResourcesAlternateData
					);
				}
				// Final because the anonymous UI operation below captures it after this iteration
				// ends.
				final Map<String, Object> dict = IcsSerializer.eventDictionaryFromEvernoteFoodNote(fullNote);
				dict.put(DictKeyForEvernoteGuid, fullNote.getGuid());
				dict.put(DictKeyForEvernoteUSN, fullNote.getUpdateSequenceNum());
				// The import is posted rather than run here, so it may happen after this loop has
				// moved on to later notes.
				new ExecutionQueue.UIOperation() {
					@Override public void run() {
						es.importFoodNoteEventDict(dict);
					}
				}.post();
				// Counts only notes that got this far: with 5 notes and the third failing, reports
				// read 1/5, 2/5, then 3/5 for the fourth note.
				++processed;
				ExecutionQueue queue = ExecutionQueue.defaultQueue();
				if(queue.hasProgressListener()) {
					queue.updateSyncProgress(es.foodCalendar().title(), (String) dict.get("SUMMARY"), processed, count);
				}
			} catch(EDAMUserException e) {
				setErrorWithException(e);
			} catch(EDAMSystemException e) {
				setErrorWithException(e);
			} catch(EDAMNotFoundException e) {
				setErrorWithException(e);
			} catch(TException e) {
				setErrorWithException(e);
			}
		}
	}
	/**
	 * Builds an Evernote note from an event; a null ennoteId leaves the guid empty, which
	 * saveNoteWithAuthToken treats as a new note.
	 */
	private Note noteWithEvent(TwitcalEvent event, String notebookGuid, List<String> tagNames) {
		Note note = new Note();                                                                                                                                                                          
		note.setNotebookGuid(notebookGuid);
		note.setGuid(event.ennoteId());
		note.setTitle(event.summary());
		note.setTagNames(tagNames);
		note.setActive(true);
		long now = System.currentTimeMillis();
		note.setCreated(now);
		note.setUpdated(now);
		
		// A failed image read is only logged, leaving b null so the note is built with no resource
		// and a null md5.
		byte[] b = null;
		try {
			b = event.imageData();
		} catch (IOException e) {
			Log.e(TAG, "fail to get imageData", e);
		}
		String md5 = null;
		if(b != null) {
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "fail to get MD5 digester", e);
			}
			if(md != null) {
				md.update(b);
				byte[] digest = md.digest();
				// Renders the 16 MD5 bytes as 32 uppercase hex digits; Formatter treats a negative
				// byte as unsigned, so -1 prints as FF.
				md5 = String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
						digest[0],
						digest[1],
						digest[2],
						digest[3],
						digest[4],
						digest[5],
						digest[6],
						digest[7],
						digest[8],
						digest[9],
						digest[10],
						digest[11],
						digest[12],
						digest[13],
						digest[14],
						digest[15]);
				// The resource carries the raw digest bytes as its hash, while the hex string goes
				// into the ENML content.
				Data data = new Data();
				data.setBody(b);
				data.setBodyHash(digest);
				Resource res = new Resource();
				res.setData(data);
				
				// The type "jpg" maps to image/jpeg; any other type is appended as is, so "png"
				// gives image/png.
				if("jpg".equals(event.imageType())) {
					res.setMime("image/jpeg");
				} else {
					res.setMime("image/" + event.imageType());
				}
				List<Resource> resources = new ArrayList<Resource>();
				resources.add(res);
				note.setResources(resources);
			}

		}
		// md5 stays null when there is no image or no digester, and the ENML is built without an
		// image reference then.
		note.setContent(IcsSerializer.enmlFromEvent(event, md5));

		NoteAttributes attributes = new NoteAttributes();
		attributes.setSourceApplication("Pelvonia SnapCal for android V" + TwitcalMain.getVersion());
		note.setAttributes(attributes);
		return note;
	}
	/**
	 * Creates or updates the note for the stored event, in the stored notebook with the stored tag
	 * names.
	 */
	private void saveNoteWithAuthToken(String authToken) {
		TwitcalEvent event = (TwitcalEvent) itemDict.get(DictKeyForTwitcalEvent);
		Notebook notebook = (Notebook) itemDict.get(DictKeyForEvernoteNotebook);
		List<String> tagNames = (List<String>) itemDict.get(DictKeyForEvernoteTagNames);
		Note note = noteWithEvent(
				event,
				notebook == null ? null : notebook.getGuid(),
				tagNames
		);
		/* EDAM_UserException */
		/* EDAM_SystemException */
		/* EDAMNotFoundException */
		/* TException */
		while(true) {
			try {
				synchronized(HTTPRequester.httpMutex) {
					if(event.ennoteId() != null ) {
						note = es.noteStore().updateNote(authToken, note);
					} else {
						note = es.noteStore().createNote(authToken, note);
					}
				}
				// Writing the server's guid and update time back onto the event makes the next
				// save an update.
				event.setEnnoteId(note.getGuid());
				event.setLastSaved(note.getUpdated());
				itemDict.put(DictKeyForEvernoteNote, note);
			} catch(EDAMUserException e) {
				setErrorWithException(e);
			} catch(EDAMSystemException e) {
				setErrorWithException(e);
			} catch(EDAMNotFoundException e) {
				if(event.ennoteId() != null) {
					event.setEnnoteId(null);
					continue;
				}
				// Reached for a not-found error when the id was already null, so a failed create
				// is not retried here.
				setErrorWithException(e);
			} catch(TException e) {
				setErrorWithException(e);
			}
			break;
		}
	}
	
	
	public void setErrorWithMessage(String message) {
		EvernoteServer.EvernoteException e = new EvernoteServer.EvernoteException(message);
		itemDict.put(DictKeyForError, e);
	}
	/**
	 * Wraps any exception as the stored error; on AUTH_EXPIRED it also drops the token, so the
	 * next start() fails with "Not login." without a network call.
	 */
	private void setErrorWithException(Exception exception) {
		EvernoteServer.EvernoteException e = new EvernoteServer.EvernoteException(exception);
		itemDict.put(DictKeyForError, e);
		if(e.getErrorCode() == EDAMErrorCode.AUTH_EXPIRED) {
			itemDict.remove(DictKeyForEvernoteAuthToken);
		}
	} 
	/**
	 * Searches with the stored words from offset 0, returning at most 1000 notes.
	 */
	private void searchNotesWithAuthToken(String authToken) {
		NoteFilter filter = new NoteFilter();
		filter.setWords((String) itemDict.get(DictKeyForEvernoteSearchWords));
		
		/* EDAM_UserException */
		/* EDAM_SystemException */
		/* EDAM_NotFoundException */
		/* TException */
		try {
			NoteList list;
			synchronized(HTTPRequester.httpMutex) {
				list = es.noteStore().findNotes(authToken, filter, 0, 1000);
			}
			itemDict.put(DictKeyForEvernoteNoteList, list);
		} catch(EDAMUserException e) {
			setErrorWithException(e);
		} catch(EDAMSystemException e) {
			setErrorWithException(e);
		} catch(EDAMNotFoundException e) {
			setErrorWithException(e);
		} catch(TException e) {
			setErrorWithException(e);
		}
	}
	private void listNotebooksWithAuthToken(String authToken) {
		/* EDAM_UserException */
		/* EDAM_SystemException */
		/* TException */
		try {
			List<Notebook> notebooks;
			synchronized(HTTPRequester.httpMutex) {
				notebooks = es.noteStore().listNotebooks(authToken);
			}
			itemDict.put(DictKeyForEvernoteNotebookList, notebooks);
		} catch(EDAMUserException e) {
			setErrorWithException(e);
		} catch(EDAMSystemException e) {
			setErrorWithException(e);
		} catch(TException e) {
			setErrorWithException(e);
		}
	}
	/**
	 * A Note argument means fetch with content and resource data; otherwise only a guid is given
	 * and the note comes back without them.
	 */
	private void getNoteWithAuthToken(String authToken) {
		Note argumentNote = (Note) itemDict.get(DictKeyForEvernoteNote);
		boolean needResource = argumentNote != null;
		String noteGuid = needResource ? 
				argumentNote.getGuid() 
				: (String) itemDict.get(DictKeyForEvernoteGuid);
		
		/* EDAM_UserException */
		/* EDAM_SystemException */
		/* EDAM_NotFoundException */
		/* TException */
		try {
			Note note;
			synchronized(HTTPRequester.httpMutex) {
				note = es.noteStore().getNote(authToken, noteGuid, needResource, needResource, false, false);
			}
			itemDict.put(DictKeyForEvernoteNote, note);
			// When a note list is in the map, the fetched note replaces the matching entry in a
			// copied list, which is then set back on the list.
			NoteList noteList = (NoteList) itemDict.get(DictKeyForEvernoteNoteList);
			if(noteList != null) {
				List<Note> noteArray = new ArrayList<Note>(noteList.getNotes());
				// Matching uses Note equality with the argument note; with only a guid given,
				// argumentNote is null and no entry normally matches.
				int index = noteArray.indexOf(argumentNote);
				if(index != -1) {
					noteArray.set(index, note);
					noteList.setNotes(noteArray);
				}
			}
			
		} catch(EDAMUserException e) {
			setErrorWithException(e);
		} catch(EDAMSystemException e) {
			setErrorWithException(e);
		} catch(EDAMNotFoundException e) {
			setErrorWithException(e);
		} catch(TException e) {
			setErrorWithException(e);
		}
	}
	
	/**
	 * Returns whatever is stored under the error key, whether set here or put in the map by a
	 * caller.
	 */
	public Exception error() {
		return (Exception) itemDict.get(DictKeyForError);
	}
	
	/************************************************************************/
	/***************************** Override Methods *************************/
	/************************************************************************/
	@Override public boolean isOneShot() {
		String request = (String) itemDict.get(DictKeyForEvernoteRequest);
		return !EvernoteRequest_SaveNote.equals(request);
	}
	@Override public boolean isSynchronizer() {
		return true;
	}
	@Override public boolean isSynchronizer(String expression) {
		return false;
	}
	/**
	 * Clears the error first, so a retried item is judged only by this run.
	 */
	@Override public void start() {
		itemDict.remove(DictKeyForError);
		String request = (String) itemDict.get(DictKeyForEvernoteRequest);
		String authToken = (String) itemDict.get(DictKeyForEvernoteAuthToken);
		if(authToken == null) {
			setErrorWithMessage("Not login.");
		} else {	
			Boolean check = (Boolean) itemDict.get(DictKeyForEvernoteCheck);
			Boolean checkResult = (Boolean) itemDict.get(DictKeyForEvernoteResultCheck);
			// The check runs only when asked for, and its result is cached in the map, so a retry
			// or reused map skips it.
			if(check != null && check ==true && checkResult == null && error() == null){
				Log.d(TAG, "check API compatibility for '"+request+"'");
				synchronized(HTTPRequester.httpMutex) {
					try {
						// Sends the client name with major version 1 and minor version 25.
						checkResult = es.userStore().checkVersion(CLIENT_NAME,
								(short) 1,
								(short) 25);
						itemDict.put(DictKeyForEvernoteResultCheck, checkResult);
						if(! checkResult) {
							setErrorWithMessage("Evernote Service is not compatible with this SnapCal client. You need to upgrade.");
						}
					} catch (TException e) {
						setErrorWithException(e);
					}
				}
			}
			Log.d(TAG, "Start '" + request + "'");
			if(error() == null) {
				// The one-pass do-while exists so SyncDidEnd can break out; an unknown request
				// name matches no branch and ends with no error.
				do {
					if(EvernoteRequest_SyncDidEnd.equals(request)) {
						break;
					}
					if(EvernoteRequest_GetUsername.equals(request)) {
						getUsernameWithAuthToken(authToken);
					} else if(EvernoteRequest_SyncFood.equals(request)) {
						syncFoodWithAuthToken(authToken);
					} else if(EvernoteRequest_SyncNotes.equals(request)) {
						syncNotesWithAuthToken(authToken);
					} else if(EvernoteRequest_SearchNotes.equals(request)) {
						searchNotesWithAuthToken(authToken);
					} else if(EvernoteRequest_GetNote.equals(request)) {
						getNoteWithAuthToken(authToken);
					} else if(EvernoteRequest_ListNotebooks.equals(request)) {
						listNotebooksWithAuthToken(authToken);
					} else if(EvernoteRequest_SaveNote.equals(request)) {
						saveNoteWithAuthToken(authToken);
					} else if(EvernoteRequest_ListTags.equals(request)) {
						listTagsWithAuthToken(authToken);
					}
				} while(false);
			}
		}
		// The server is notified on every path, including a missing token or a failed check.
		es.evernoteRequestDidEnd(this);
		// A failed save sets needsRetry and leaves isFinished unchanged; any other request, or a
		// successful save, is finished with its result or error in the map.
		if(error() != null && ! isOneShot()) {
			needsRetry = true;
		} else {
			isFinished = true;
		}
		Log.d(TAG, "End '" + request + "' (finished=" + isFinished + ",needsRetry=" + needsRetry + ",needsImmediateRetry=" + needsImmediateRetry + ")");
	}
	/**
	 * Network access is needed only when no delegate is stored in the map.
	 */
	public boolean networkRequired() {
		return itemDict.get(DictKeyForEvernoteDelegate) == null;
	}
	/**
	 * Serializes a save as request, event uid, notebook guid and comma-joined tags, separated by
	 * tabs; other requests return null.
	 */
	@Override public String expression() {
		String request =  (String) itemDict.get(DictKeyForEvernoteRequest);
		if(! EvernoteRequest_SaveNote.equals(request)) {
			return null;
		}
		TwitcalEvent event = (TwitcalEvent) itemDict.get(DictKeyForTwitcalEvent);
		Notebook notebook = (Notebook) itemDict.get(DictKeyForEvernoteNotebook);
		// A missing notebook becomes an empty field, e.g. tags a and b give
		// "EvernoteSaveNote\t<uid>\t\ta,b".
		String notebookGuid = notebook == null ? "" : notebook.getGuid();
		List<String> tagNames = (List<String>)itemDict.get(DictKeyForEvernoteTagNames);
		StringBuilder sb = new StringBuilder(30);
		if(tagNames != null) {
			for(String tagName : tagNames) {
				if(sb.length() >0) {
					sb.append(',');
				}
				sb.append(tagName);
			}
		}
		return request + "\t" + event.uid() + "\t" + notebookGuid + "\t" + sb.toString(); 
	}
	/* Delegate helpers */
	public Object get(String key) {
		return itemDict.get(key);
	}
	public void put(String key, Object value) {
		itemDict.put(key, value);
	}
	/**
	 * Returns the live map, so changes through it affect this item directly.
	 */
	public Map<String, Object> dict() {
		return itemDict;
	}
	
	/**
	 * Rebuilds a save item from the output of expression(), looking the event up by uid in the
	 * calendar manager.
	 */
	EvernoteRequester(String expression) {
		super();
		es = EvernoteServer.defaultServer();
		// Empty fields, such as a missing notebook or tags, keep their place.
		String[] st = expression.split("\t", -1);
		// More than four fields is rejected; fewer is accepted, with absent notebook and tag
		// fields treated as empty.
		if(st.length > 4) {
			throw new IllegalArgumentException("Invalid expression, " + expression);
		}
		String request = st[0];
		if(! EvernoteRequest_SaveNote.equals(request)) {
			throw new IllegalArgumentException("Unsupprted request, " + request);
		}
		String uid = st[1];
		TwitcalEvent event = CalendarManager.defaultCalendarManager().eventByUid(uid);
		if(event == null) {
			throw new IllegalArgumentException("Event not found, " + uid);
		}
		// Starts from a fresh request dictionary made by the server, then adds the event and
		// optional notebook and tags.
		itemDict = es.dictionaryWithRequest(request, null);
		itemDict.put(DictKeyForTwitcalEvent, event);
		String notebookGuid = st.length > 2 ? st[2] : "";
		// Only the guid is restored on the notebook, which is all saveNoteWithAuthToken reads from
		// it.
		if(notebookGuid.length() > 0) {
			Notebook notebook = new Notebook();
			notebook.setGuid(notebookGuid);
			itemDict.put(DictKeyForEvernoteNotebook, notebook);
		}
		String tagNames = st.length > 3 ? st[3] : "";
		if(tagNames != null && tagNames.length() > 0) {
			// StringTokenizer skips empty tokens, so "a,,b" yields the tags a and b.
			StringTokenizer tagNameTokenizer = new StringTokenizer(tagNames, ",");
			List<String> tagNamesList = new ArrayList<String>();
			while(tagNameTokenizer.hasMoreTokens()) {
				tagNamesList.add(tagNameTokenizer.nextToken());
			}
			itemDict.put(DictKeyForEvernoteTagNames, tagNamesList);
		}
		
		
	}
}
