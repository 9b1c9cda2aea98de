/*
 * An Android screen that saves a calendar event to Evernote, with a notebook and a comma-separated
 * tag list the user can change. The event is looked up by the uid in the launching intent. If it
 * already has a note id, onCreate fetches that note, and a chain of handlers (get note, then list
 * notebooks if needed, then list tags) fills the form with the note's current notebook and tags.
 * Each server reply is wrapped in a Runnable and handed to TwitcalMain.postUIOperation. The
 * notebook and tag pickers report back through onActivityResult with request codes 0x19 and 0x18.
 * endEdit sends the save, and SaveEventResponseHandler either finishes with RESULT_OK or shows the
 * error.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.client.EvernoteServer.EvernoteEvent;
import com.pelvonia.hyperion.client.EvernoteServer.ResponseListener;
import com.pelvonia.hyperion.util.DialogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EvernoteSaveEventActivity extends Activity {

	private EvernoteServer _es;
	private Notebook _notebook;
	private TextView _notebookTextView;
	private EditText _tagsEditText;
	/**
	 * Non-null exactly while a server request is pending; cancelEdit and endEdit return early
	 * while it is set, and dismissActivityDialog clears it.
	 */
	private ProgressDialog _activityDialog;
	/**
	 * Names of every tag in the account, filled lazily by setTagNames or rebuilt by
	 * ListTagsResponseHandler; setTagNames uses it to tell existing tags from free-typed ones.
	 */
	private List<String> _allTagNames;
	private TwitcalEvent _event;
	/**
	 * Set only by GetNoteResponseHandler; the notebook and tag handlers that run after it read its
	 * notebook guid and tag guids.
	 */
	private Note _note;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.evernote_save);

        _es = EvernoteServer.defaultServer();
        
        // A missing or empty uid, or an unknown event, ends the screen with RESULT_CANCELED before
        // any view is filled.
        String eventId = getIntent().getStringExtra("com.pelvonia.hyperion.event.uid");
        if (eventId == null || eventId.length() == 0) {
        	setResult(RESULT_CANCELED);
        	finish();
        	return;
        }
        
        _event = CalendarManager.defaultCalendarManager().eventByUid(eventId);
        if (_event == null) {
        	setResult(RESULT_CANCELED);
        	finish();
        	return;
        }
        
        TextView summary = (TextView) this.findViewById(R.id.EvernoteSaveTitleText); 
        summary.setText(_event.summary());
        
        _notebookTextView = (TextView) this.findViewById(R.id.EvernoteSaveNotebookText);
        _notebook = _es.defaultNotebook();
        if (_notebook != null) {
        	_notebookTextView.setText(_notebook.getName());
        }
        
        _tagsEditText = (EditText) this.findViewById(R.id.EvernoteSaveTagsText);
        _tagsEditText.setText("SnapCal");
        _allTagNames = new ArrayList<String>();
        
        // An event already linked to a note starts the fetch chain; the progress dialog stays up
        // until the last handler in the chain dismisses it.
        if (_event.ennoteId() != null) {
	        _activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
	        _es.getNoteWithGuid(_event.ennoteId(), new ResponseListener() {
	        	
				@Override
				public void requestDidEnd(EvernoteEvent e) {
					TwitcalMain.postUIOperation(new GetNoteResponseHandler(e));
				}
			});
        }
	}

	@Override
	protected void onDestroy() {
		// Dismissed here so a pending request's dialog does not outlive the activity's window.
		dismissActivityDialog();
		super.onDestroy();
	} 

	public void selectNotebook(View v) {
		// Highlights the tapped row; onResume clears it when the picker returns.
		findViewById(R.id.EvernoteSaveNotebookLayout).setBackgroundResource(R.color.menu_selected_background);
		Intent intent = new Intent(this, EvernoteSelectNotebookActivity.class);
	    if (_notebook != null) {
	        intent.putExtra("com.pelvonia.hyperion.evernote.notebook.id", _notebook.getGuid());
	    }
		startActivityForResult(intent, 0x19);
	}
	
	public void selectTags(View v) {
		findViewById(R.id.EvernoteSaveTagsLayout).setBackgroundResource(R.color.menu_selected_background);
	    String tagNames = _tagsEditText.getText().toString();
	    // Only text containing a space is normalised, e.g. "a, b ,c" becomes "a,b,c" before it is
	    // passed to the picker.
	    if (tagNames.indexOf(' ') != -1) {
	    	String[] names = tagNames.split(",");
	    	StringBuilder sb = new StringBuilder();
	    	for (String name : names) {
	    		if (sb.length() != 0) {
	    			sb.append(',');
	    		}
	    		sb.append(name.trim());
	    	}
	    	tagNames = sb.toString();
	    }
	    
		Intent intent = new Intent(this, EvernoteSelectTagActivity.class);
		intent.putExtra("com.pelvonia.hyperion.evernote.tags", tagNames);
		
		startActivityForResult(intent, 0x18);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// For the notebook picker, a returned guid that does not resolve leaves _notebook null, so
		// the label falls back to the DefaultNotebook string.
		if (requestCode == 0x19) {
			if (resultCode == RESULT_OK) {
				String notebookId = data.getStringExtra("com.pelvonia.hyperion.evernote.notebook.id");
				_notebook = _es.notebookWithGuid(notebookId);
				if (_notebook != null) {
					_notebookTextView.setText(_notebook.getName());
				} else {
					_notebookTextView.setText(R.string.DefaultNotebook);
				}
			}
		} else if (requestCode == 0x18) {
			if (resultCode == RESULT_OK) {
				String tagNames = data.getStringExtra("com.pelvonia.hyperion.evernote.tags");
				
				if (tagNames != null) {
					// Arrays.asList gives a fixed-size list; setTagNames only reads from it.
					String[] names = tagNames.split(",");
					setTagNames(Arrays.asList(names));
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void cancelEdit(View v) {
		// Ignored while a request is pending; back presses route here too, so back does nothing
		// while the dialog shows.
		if (_activityDialog != null) {
			return;
		}
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void endEdit(View v) {
    	if (_activityDialog != null) {
    		return;
    	}
    	
    	List<String> tagNames = null;
    	String text = _tagsEditText.getText().toString();
    	
    	// Empty text sends a null tag list to saveEvent; otherwise "a, b" becomes ["a", "b"].
    	if (text.length() != 0) {
			tagNames = new ArrayList<String>(5);
			for (String name : text.split(",")) {
				tagNames.add(name.trim());
			}
    	}
		// The dialog is set before the request starts, so a second tap on save returns early.
		_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
    	_es.saveEvent(_event, _notebook, tagNames, new ResponseListener() {
			
			@Override
			public void requestDidEnd(EvernoteEvent e) {
				TwitcalMain.postUIOperation(new SaveEventResponseHandler(e));
			}
		});
	}
	
	/*
	 * selectNotebook / selectTags 에서 바꾼 background 를 여기서 강제로 삭제한다.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		findViewById(R.id.EvernoteSaveNotebookLayout).setBackgroundDrawable(null);
		findViewById(R.id.EvernoteSaveTagsLayout).setBackgroundDrawable(null);
	}
	
	@Override
	public void onBackPressed() {
		cancelEdit(null);
	}
	
	/**
	 * Merges the picker's selection with the typed text. Typed entries are kept only if they are
	 * new and not an existing account tag, so deselected tags drop out while free-typed ones
	 * survive. With account tags {work, home}, text "work,trip" and selection [home], the result
	 * is "home,trip".
	 */
	private void setTagNames(List<String> selectedTags) {
		// Loaded only when empty, so an account with no tags is queried again on every call.
		if (_allTagNames.size() == 0) {
			List<Tag> tags = _es.tags();
			for (Tag tag : tags) {
				_allTagNames.add(tag.getName());
			}
		}
		
		List<String> tagNames = new ArrayList<String>(5);
		if (selectedTags.size() > 0) {
			tagNames.addAll(selectedTags);
		}
		
		String text = _tagsEditText.getText().toString();
		if (text.length() > 0) {
			String[] items = text.split(",");
			String temp;
			for (String item : items) {
				temp = item.trim();
				if (temp.length() > 0 && tagNames.contains(temp) == false && _allTagNames.contains(temp) == false) {
					tagNames.add(temp);
				}
			}
		}
		
		StringBuilder sb = new StringBuilder();
		for (String tagName : tagNames) {
			if (sb.length() != 0) {
				sb.append(',');
			}
			sb.append(tagName);
		}
		_tagsEditText.setText(sb.toString());
	}
	
	private void dismissActivityDialog() {
		if (_activityDialog != null) {
			_activityDialog.dismiss();
			_activityDialog = null;
		}
	}

	private class SaveEventResponseHandler implements Runnable {

		private EvernoteEvent _event;
		
		@Override
		public void run() {
			// Dismissed first so that _activityDialog is null again; after a failure the screen
			// stays open and save can be retried.
			dismissActivityDialog();

			if (_event.getException() != null) {
				DialogUtil.showAlertDialog(EvernoteSaveEventActivity.this, R.string.SaveToEvernote, _event.getException().getLocalizedMessage());
				return;
			}
			
			setResult(RESULT_OK);
			finish();
		}
		
		SaveEventResponseHandler(EvernoteEvent e) {
			_event = e;
		}
	}
	
	private class ListTagsResponseHandler implements Runnable {

		private EvernoteEvent _event;
		
		@Override
		public void run() {
			dismissActivityDialog();
			
			if (_event.getException() != null) {
				DialogUtil.showAlertDialog(EvernoteSaveEventActivity.this, R.string.SaveToEvernote, _event.getException().getLocalizedMessage());
				// cancelEdit only proceeds because dismissActivityDialog above has already nulled
				// _activityDialog; the same order is needed in the other handlers.
				cancelEdit(null);
				return;
			}
			
			List<Tag> tags = _es.tags();
			_allTagNames.clear();
			// Never null here, since both paths into this handler check for a non-empty tag guid
			// list before listing tags.
			List<String> guids = _note.getTagGuids();
			List<String> selectedNames = new ArrayList<String>(guids.size());
			for (Tag tag : tags) {
				String name = tag.getName();
				_allTagNames.add(name);
				if (guids.contains(tag.getGuid())) {
					selectedNames.add(name);
				}
			}
			
			setTagNames(selectedNames);
		}

		ListTagsResponseHandler(EvernoteEvent e) {
			_event = e;
		}
	}
	
	private class ListNotebooksResponseHandler implements Runnable {

		private EvernoteEvent _event;
		
		@Override
		public void run() {
			// Reached only when the note's notebook guid was not found in the cached notebooks;
			// the list is refreshed and the lookup retried.
			if (_event.getException() != null) {
				dismissActivityDialog();
				DialogUtil.showAlertDialog(EvernoteSaveEventActivity.this, R.string.SaveToEvernote, _event.getException().getLocalizedMessage());
				cancelEdit(null);
				return;
			}

			// If the notebook is still unknown, the label keeps whatever it showed before.
			_notebook = _es.notebookWithGuid(_note.getNotebookGuid());
			if (_notebook != null) {
				_notebookTextView.setText(_notebook.getName());
			}
			
			if (_note.getTagGuids() != null && _note.getTagGuids().size() > 0) {
				_es.listTagsWithDelegate(new ResponseListener() {
					
					@Override
					public void requestDidEnd(EvernoteEvent e) {
						TwitcalMain.postUIOperation(new ListTagsResponseHandler(e));
					}
				});
			} else {
				// With no tags on the note, the chain ends here.
				dismissActivityDialog();
			}
		}

		ListNotebooksResponseHandler(EvernoteEvent e) {
			_event = e;
		}
	}

	private class GetNoteResponseHandler implements Runnable {

		private EvernoteEvent _event;
		
		@Override
		public void run() {
			if (_event.getException() != null) {
				dismissActivityDialog();
				DialogUtil.showAlertDialog(EvernoteSaveEventActivity.this, R.string.SaveToEvernote, _event.getException().getLocalizedMessage());
				cancelEdit(null);
				return;
			}
			
			Map<String, Object> dict = _event.getResultDict();
			// A reply without a note ends the chain quietly, and the form keeps its defaults.
			_note = (Note) dict.get("EvernoteNote");
			if (_note == null) {
				dismissActivityDialog();
				return;
			}
			
			// A cache hit goes straight to listing tags; a miss lists notebooks first and repeats
			// this lookup in ListNotebooksResponseHandler.
			_notebook = _es.notebookWithGuid(_note.getNotebookGuid());
			if (_notebook != null) {
				_notebookTextView.setText(_notebook.getName());
				if (_note.getTagGuids() != null && _note.getTagGuids().size() > 0) {
					_es.listTagsWithDelegate(new ResponseListener() {
						
						@Override
						public void requestDidEnd(EvernoteEvent e) {
							TwitcalMain.postUIOperation(new ListTagsResponseHandler(e));
						}
					});
				} else {
					dismissActivityDialog();
				}
			} else {
				_es.listNotebooksWithDelegate(new ResponseListener() {
					
					@Override
					public void requestDidEnd(EvernoteEvent e) {
						TwitcalMain.postUIOperation(new ListNotebooksResponseHandler(e));
					}
				});
			}
		}

		GetNoteResponseHandler(EvernoteEvent e) {
			_event = e;
		}
		
	}
	
}
