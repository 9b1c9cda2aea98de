/*
 * Lets the user pick one Evernote notebook and returns its guid to the caller. The notebook guid
 * passed in the launching intent marks the current choice with a tick. The notebook list is
 * requested from the server on create and filled in by ListNotebookResponseHandler, posted through
 * TwitcalMain.postUIOperation. Tapping a row or its button writes the guid into the launching
 * intent, sets RESULT_OK and finishes; back or a failed listing returns RESULT_CANCELED.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.edam.type.Notebook;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.util.DialogUtil;

public class EvernoteSelectNotebookActivity extends Activity {
	
	private ProgressDialog _activityDialog;
	
	/**
	 * Guid of the ticked notebook; it is null when the caller passed none, and then no row is
	 * ticked.
	 */
	private String _selectedGuid;
	
	private EvernoteServer _es;
	
	private NotebookListAdapter _listAdapter;
	
	private class NotebookListAdapter extends ArrayAdapter<Notebook> {
		
		private LayoutInflater _inflator;

		public NotebookListAdapter(Context context) {
			super(context, 0);
			_inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Rows are reused when the list supplies one, so the text, tick image and listeners
			// are set again on every call.
			if (convertView == null) {
				convertView = _inflator.inflate(R.layout.evernote_notebook_row, null);
			}
			
			final Notebook notebook = getItem(position);
			
			View.OnClickListener listener = new View.OnClickListener() {

				public void onClick(View v) {
					View p = v;
					// A tap on the button is mapped to its parent row, so the lookup below works
					// for both the row and the button.
					if (p instanceof ImageButton) {
						p = (View) p.getParent();
					}
					ImageButton button = (ImageButton) p.findViewById(R.id.NotebookRowButton);
					if (button == null) {
						return;
					}
					
					_selectedGuid = notebook.getGuid();
					notifyDataSetChanged();

					// The chosen guid is returned in the same intent that launched this activity,
					// under the same extra key it was read from.
					Intent intent = getIntent();
					intent.putExtra("com.pelvonia.hyperion.evernote.notebook.id", _selectedGuid);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			};

			((TextView) convertView.findViewById(R.id.NotebookRowText)).setText(notebook.getName());
			convertView.setOnClickListener(listener);

			ImageButton button = (ImageButton) convertView.findViewById(R.id.NotebookRowButton);
			// Calling equals on the notebook side tolerates a null _selectedGuid; the transparent
			// colour replaces the tick on rows that are not selected.
			button.setImageResource(notebook.getGuid().equals(_selectedGuid) ? R.drawable.icon_tick : R.color.transparent);
			button.setOnClickListener(listener);

			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.evernote_select_notebook);
		
		_es = EvernoteServer.defaultServer();
		
		Intent intent = getIntent();
		_selectedGuid = intent.getStringExtra("com.pelvonia.hyperion.evernote.notebook.id");
		
		ListView notebookList = (ListView) findViewById(R.id.EvernoteSelectNotebookList);
		_listAdapter = new NotebookListAdapter(this);
		notebookList.setAdapter(_listAdapter);
		
		// The progress dialog makes onBackPressed ignore back until the server responds.
		_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
		_es.listNotebooksWithDelegate(new EvernoteServer.ResponseListener() {
			public void requestDidEnd(EvernoteServer.EvernoteEvent event) {
				TwitcalMain.postUIOperation(new ListNotebookResponseHandler(event));
			}
		});
	}
	
	private class ListNotebookResponseHandler implements Runnable {
		
		private EvernoteServer.EvernoteEvent _event;

		ListNotebookResponseHandler(EvernoteServer.EvernoteEvent event) {
			_event = event;
		}

		public void run() {
			// The dialog is dismissed first on both paths, which also lets back work again.
			dismissActivityDialog();
			
			if (_event.getException() != null) {
				// A failed listing returns RESULT_CANCELED once the alert is closed, so the caller
				// keeps its previous notebook.
				DialogUtil.showAlertDialog(EvernoteSelectNotebookActivity.this, R.string.Notebook, _event.getException().getLocalizedMessage())
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				});
				return;
			}
			
			// On success the notebooks are read from _es.notebooks() rather than from the event's
			// result.
			for (Notebook notebook : _es.notebooks()) {
				_listAdapter.add(notebook);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		dismissActivityDialog();
		super.onDestroy();
	}
	
	private void dismissActivityDialog() {
		if (_activityDialog != null) {
			_activityDialog.dismiss();
			_activityDialog = null;
		}
	}
	
	public void onBackPressed() {
		if (_activityDialog != null) {
			return;
		}
		setResult(RESULT_CANCELED);
		finish();
	}
}
