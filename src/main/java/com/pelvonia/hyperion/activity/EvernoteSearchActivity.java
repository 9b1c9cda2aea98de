/*
 * Runs a note search against the Evernote server for the comma-separated tags passed in the
 * launching intent, and lists the notes it finds. onCreate turns the tags into a query string and
 * starts the search. SearchResultHandler then fetches the first note, and each GetResultHandler
 * adds one fetched note to the adapter and requests the next, so notes arrive one at a time.
 * Server callbacks are re-posted through TwitcalMain.postUIOperation before they touch views. A
 * progress dialog stays up while requests run; its Cancel button sets _searchCancelled, which the
 * handlers check before issuing another request. Tapping a note opens its linked calendar event,
 * or starts EditEventActivity to create one.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Note;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.client.ExecutionQueue;
import com.pelvonia.hyperion.util.DataDetector;
import com.pelvonia.hyperion.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EvernoteSearchActivity extends Activity {
	
	private static final String TAG = "SnapCal.EvernoteSearchActivity";
	
	private EvernoteServer _es;
	private CalendarManager _cm;
	
	private ProgressDialog _activityDialog;
	
	private String _defaultCalendarUid;
	
	/**
	 * Search result whose note order drives the sequential fetch; it is also handed to the server
	 * before the editor is opened.
	 */
	private NoteList _noteList;
	private NoteListAdapter _noteListAdapter;
	
	/**
	 * Set by the Cancel button while a request is pending; the result handlers read it and stop
	 * instead of starting another request.
	 */
	private boolean _searchCancelled;
	
	/**
	 * Every row view the adapter has built, kept so onResume can clear the highlight that a click
	 * applied.
	 */
	private List<View> _eventViews;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 22 is the request code noteClicked uses for EditEventActivity. The note list stored on
		// the server for the editor is cleared whatever the result, and only a saved edit redraws
		// the rows so their linked-event state is looked up again.
		if (requestCode == 22) {
			_es.resetSearchedNotes();
			
			if (resultCode == Activity.RESULT_OK) {
				_noteListAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	private class NoteListAdapter extends ArrayAdapter<Note> {

		private LayoutInflater _inflator;

		public NoteListAdapter(Context context) {
			super(context, 0);
			_inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call rather than reusing convertView, and each one is
			// recorded in _eventViews.
			convertView = _inflator.inflate(R.layout.evernote_note_row, null);

			final Note note = getItem(position);

			final TwitcalEvent noteEvent;
			// Only a note whose content is set is looked up for a linked calendar event; otherwise
			// the row counts as having none, shows the add icon and opens the editor when tapped.
			if (note.isSetContent()) {
				noteEvent = _cm.eventByENnoteId(note.getGuid());
			}
			else {
				noteEvent = null;
			}
			
			((TextView) convertView.findViewById(R.id.NoteRowText)).setText(note.getTitle());
			
			View.OnClickListener listener = new View.OnClickListener() {

				public void onClick(View v) {
					// Walks up from the clicked view, which may be the row or its button, to the
					// nearest LinearLayout (possibly the view itself) and highlights it until
					// onResume clears it.
					View p = v;
					while (p != null && !(p instanceof LinearLayout)) {
						p = (View) p.getParent();
					}
					if (p instanceof LinearLayout) {
						p.setBackgroundResource(R.color.menu_selected_background);
					}
					noteClicked(note, noteEvent);
				}
			};
			convertView.setClickable(true);
			convertView.setOnClickListener(listener);

			ImageButton button = (ImageButton) convertView.findViewById(R.id.NoteRowButton);
			button.setImageResource(noteEvent != null ? R.drawable.note_next_selector : R.drawable.note_add_selector);
			button.setOnClickListener(listener);
			
			_eventViews.add(convertView);

			return convertView;
		}
	};

	/**
	 * An existing event is shown directly. Otherwise the full result list is handed to the server
	 * for the editor, and the outcome returns to onActivityResult under request code 22.
	 */
	private void noteClicked(Note note, TwitcalEvent event) {
		if (event != null) {
			TwitcalMain.startViewEventActivity(this, event, event.startDate());
		}
		else {
			_es.setSearchedNotes(_noteList.getNotes());
			Intent intent = new Intent(this, EditEventActivity.class);
			intent.putExtra("com.pelvonia.hyperion.evernote.note.id", note.getGuid());
			intent.putExtra("com.pelvonia.hyperion.calendar.uid", _defaultCalendarUid);
			startActivityForResult(intent, 22);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// initialize selected views
		for (View v : _eventViews) {
			v.setBackgroundResource(R.color.transparent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.evernote_search);

		Intent intent = getIntent();
		String tagsString = intent.getStringExtra("com.pelvonia.hyperion.evernote.tags");
		// Without tags there is nothing to search, so the activity closes before any other state
		// is set up.
		if (tagsString == null || tagsString.length() == 0) {
			finish();
			return;
		}
		
		_defaultCalendarUid = intent.getStringExtra("com.pelvonia.hyperion.calendar.uid");

		_es = EvernoteServer.defaultServer();
		_cm = CalendarManager.defaultCalendarManager();
		
		_eventViews = new ArrayList<View>();

		// initialize detector
		try {
			// A missing resource here also ends the activity, before the list or the search is
			// created.
			DataDetector.initialize(getResources());
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, "fail to initialize DataDetector", e);
			finish();
			return;
		}
		
		_noteListAdapter = new NoteListAdapter(this);
		ListView notesList = (ListView) findViewById(R.id.EvernoteSearchNoteList);
		notesList.setAdapter(_noteListAdapter);

		// display tags
		final Resources resource = getResources();
		TextView tagsText = (TextView) findViewById(R.id.EvernoteSearchTagsText);
		tagsText.setText(resource.getString(R.string.SearchTags) + ": " + tagsString);
		
		// create searchString
		List<String>validTags = _es.tagStringArray();
		// Each trimmed, non-empty tag becomes one space-separated term. A known tag gets a tag:
		// prefix, quoted if it holds a space or tab. A term already containing tag: is kept as
		// written. An unknown tag with whitespace and no quote is quoted, and anything else is
		// just prefixed. With known tags [work], the input "work, my trip,tag:x" gives tag:work
		// tag:"my trip" tag:x.
		String[] tags = tagsString.split(",");

		StringBuilder builder = new StringBuilder(40);
		for (String aTag : tags) {
			aTag = aTag.trim();
			if (aTag.length() > 0) {
				if (builder.length() > 0) {
					builder.append(' ');
				}

				if (validTags != null && validTags.contains(aTag)) {
					if (aTag.indexOf(' ') != -1 || aTag.indexOf('\t') != -1) {
						builder.append("tag:\"");
						builder.append(aTag);
						builder.append('"');
					}
					else {
						builder.append("tag:");
						builder.append(aTag);
					}
				}
				else if (aTag.indexOf("tag:") != -1) {
					builder.append(aTag);
				}
				else if ((aTag.indexOf(' ') != -1 || aTag.indexOf('\t') != -1) && aTag.indexOf('"') == -1) {
					builder.append("tag:\"");
					builder.append(aTag);
					builder.append('"');
				}
				else {
					builder.append("tag:");
					builder.append(aTag);
				}
			}
		}
		
		// start activity monitor
		_searchCancelled = false;
		// The negative button gets an empty listener only so that it exists. Its real behaviour is
		// set on the Button after show(), because getButton returns it only once the dialog is
		// shown. Replacing its View listener keeps the dialog open while a cancel is pending.
		_activityDialog = new ProgressDialog(this);
		_activityDialog.setMessage(resource.getString(R.string.Searching___));
		_activityDialog.setButton(Dialog.BUTTON_NEGATIVE, resource.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Not cancelable, so back and outside taps cannot dismiss it; onBackPressed also ignores
		// back while it exists.
		_activityDialog.setCancelable(false);
		_activityDialog.show();
		final Button cancelButton = _activityDialog.getButton(Dialog.BUTTON_NEGATIVE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// When a request is still queued or running, cancelling only sets the flag and
				// waits for its handler to stop. Otherwise the dialog goes at once, and the
				// activity closes if no note has been listed.
				if (ExecutionQueue.defaultQueue().hasEvernoteRequester()) {
					_activityDialog.setMessage(resource.getString(R.string.Cancelling___));
					cancelButton.setEnabled(false);
					_searchCancelled = true;
				}
				else {
					dismissActivityDialog();
					if (_noteListAdapter.getCount() <= 0) {
						finish();
					}
				}
			}
		});
		
		// request search
		_es.searchNotes(builder.toString(), new EvernoteServer.ResponseListener() {
			// The response is wrapped in SearchResultHandler and posted with
			// TwitcalMain.postUIOperation rather than handled here.
			public void requestDidEnd(EvernoteServer.EvernoteEvent event) {
				TwitcalMain.postUIOperation(new SearchResultHandler(event));
			}
		});
	}
	
	/**
	 * Back is ignored while the progress dialog exists; dismissActivityDialog clears the field,
	 * after which back closes the activity.
	 */
	public void onBackPressed() {
		if (_activityDialog != null) {
			return;
		}
		finish();
	}
	
	/**
	 * Confirming or cancelling the alert both finish the activity, so an empty or failed search
	 * ends this screen once the alert is closed.
	 */
	private void displayNoMatches() {
		new AlertDialog.Builder(this).setMessage(R.string.Nomatches)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					finish();
				}

			}).show();
	}
	
	private class SearchResultHandler implements Runnable {
		
		private EvernoteServer.EvernoteEvent _event;

		public void run() {
			Map<String, Object> dict = _event.getResultDict();
			// On error both the error alert and the no-matches alert are shown, and the activity
			// finishes when the no-matches alert is closed.
			if (_event.getException() != null) {
				dismissActivityDialog();
				DialogUtil.showAlertDialog(EvernoteSearchActivity.this, R.string.EvernoteSearch, _event.getException().getLocalizedMessage());
				displayNoMatches();
				return;
			}
			
			_noteList = (NoteList) dict.get("EvernoteNoteList");
			if (_noteList == null) {
				dismissActivityDialog();
				displayNoMatches();
				return;
			}
			
			List<Note> notes = _noteList.getNotes();
			if (notes == null || notes.size() == 0) {
				dismissActivityDialog();
				displayNoMatches();
				return;
			}
			
			// Cancellation is checked only after a non-empty result arrives; the error and empty
			// cases above end the screen anyway.
			if (_searchCancelled) {
				dismissActivityDialog();
				finish();
				return;
			}
			
			// Fetches the first note in full; its handler is told the next index is 1, which
			// starts the one-at-a-time chain.
			_es.getNoteWithNote(notes.get(0), _noteList, new EvernoteServer.ResponseListener() {
				public void requestDidEnd(EvernoteServer.EvernoteEvent event) {
					TwitcalMain.postUIOperation(new GetResultHandler(event, 1));
				}
			});
		}
		
		SearchResultHandler(EvernoteServer.EvernoteEvent event) {
			_event = event;
		}
	}
	
	/**
	 * Handles one fetched note and requests the one at _nextNoteIndex. With three results the
	 * chain fetches indices 0, 1 and 2 with next indices 1, 2 and 3; after the third note, 3 >= 3
	 * ends the chain and removes the dialog.
	 */
	private class GetResultHandler implements Runnable {
		
		private EvernoteServer.EvernoteEvent _event;
		private int _nextNoteIndex;
		
		GetResultHandler(EvernoteServer.EvernoteEvent event, int nextNoteIndex) {
			_event = event;
			_nextNoteIndex = nextNoteIndex;
		}

		public void run() {
			// Unlike a search error, a fetch error leaves the activity open with the notes already
			// added.
			if (_event.getException() != null) {
				dismissActivityDialog();
				DialogUtil.showAlertDialog(EvernoteSearchActivity.this, R.string.EvernoteSearch, _event.getException().getLocalizedMessage());
				return;
			}
			
			Note note = (Note) _event.getResultDict().get("EvernoteNote");
			_noteListAdapter.add(note);
			
			List<Note> notes = _noteList.getNotes();
			
			// The end-of-list check comes before the cancel check; either way the note just
			// fetched has already been added.
			if (_nextNoteIndex >= notes.size()) {
				dismissActivityDialog();
				return;
			}
			
			if (_searchCancelled) {
				dismissActivityDialog();
				if (_noteListAdapter.getCount() <= 0) {
					finish();
				}
				return;
			}

			_es.getNoteWithNote(notes.get(_nextNoteIndex), _noteList, new EvernoteServer.ResponseListener() {
				public void requestDidEnd(EvernoteServer.EvernoteEvent event) {
					TwitcalMain.postUIOperation(new GetResultHandler(event, _nextNoteIndex + 1));
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the progress dialog from outliving the activity window.
		dismissActivityDialog();
		super.onDestroy();
	}
	
	/**
	 * Nulling the field records that no request is shown as pending; onBackPressed relies on it.
	 */
	private void dismissActivityDialog() {
		if (_activityDialog != null) {
			_activityDialog.dismiss();
			_activityDialog = null;
		}
	}
}
