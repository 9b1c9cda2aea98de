/*
 * Lets the user choose any number of Evernote tags and returns them as a comma-separated string.
 * The starting selection is split from the tags extra of the launching intent. The available tags
 * come from the server and fill the list through ListTagsResponseHandler. Tapping a row or its
 * switch toggles membership in _selectedTags. endEdit writes the selected tags back into the
 * launching intent with RESULT_OK, while cancelEdit, back and a failed listing return
 * RESULT_CANCELED. Both do nothing while the loading dialog is up.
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
import android.widget.ListView;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.util.DialogUtil;
import com.pelvonia.hyperion.view.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class EvernoteSelectTagActivity extends Activity {
	
	private ProgressDialog _activityDialog;
	
	/**
	 * Trimmed tag names that are selected; it may hold names missing from the server list, which
	 * endEdit then drops.
	 */
	private List<String> _selectedTags;
	
	private EvernoteServer _es;
	
	private TagListAdapter _tagListAdapter;
	
	/**
	 * The View argument is not used. Output follows list order, not selection order: with list [a,
	 * b, c] and selection [c, zz, a] the result is "a,c".
	 */
	public void endEdit(View v) {
		if (_activityDialog != null) {
			return;
		}
		
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < _tagListAdapter.getCount(); ++i) {
			String tag = _tagListAdapter.getItem(i);
			if (_selectedTags.contains(tag)) {
				if (builder.length() != 0) {
					builder.append(',');
				}
				builder.append(tag);
			}
		}
		
		Intent intent = getIntent();
		intent.putExtra("com.pelvonia.hyperion.evernote.tags", builder.toString());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	private class TagListAdapter extends ArrayAdapter<String> {
		
		private LayoutInflater _inflator;

		public TagListAdapter(Context context) {
			super(context, 0);
			_inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = _inflator.inflate(R.layout.evernote_tag_row, null);
			}
			
			final String tag = getItem(position);
			
			View.OnClickListener listener = new View.OnClickListener() {

				public void onClick(View v) {
					// Toggles the tag, then finds the row's SwitchButton, mapping a tap on the
					// switch to its parent row, and shows the new state.
					if (_selectedTags.contains(tag)) {
						_selectedTags.remove(tag);
					}
					else {
						_selectedTags.add(tag);
					}
					
					View p = v;
					if (p instanceof SwitchButton) {
						p = (View) p.getParent();
					}
					SwitchButton button = (SwitchButton) p.findViewById(R.id.TagRowButton);
					if (button == null) {
						return;
					}
					
					button.setSelected(_selectedTags.contains(tag));
				}
			};
			
			((TextView) convertView.findViewById(R.id.TagRowText)).setText(tag);
			convertView.setOnClickListener(listener);
			
			SwitchButton button = (SwitchButton) convertView.findViewById(R.id.TagRowButton);
			// Set on every call because a reused row may have shown another tag.
			button.setSelected(_selectedTags.contains(tag));
			button.setOnClickListener(listener);

			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.evernote_select_tag);
		
		_es = EvernoteServer.defaultServer();
		
		_selectedTags = new ArrayList<String>();
		Intent intent = getIntent();
		String tagsString = intent.getStringExtra("com.pelvonia.hyperion.evernote.tags");
		// Each comma-separated part is trimmed, so " a, b" selects a and b.
		if (tagsString != null) {
			String[] array = tagsString.split(",");
			for (String s : array) {
				_selectedTags.add(s.trim());
			}
		}
		
		ListView tagsList = (ListView) findViewById(R.id.EvernoteSelectTagList);
		_tagListAdapter = new TagListAdapter(this);
		tagsList.setAdapter(_tagListAdapter);
		
		_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
		_es.listTagsWithDelegate(new EvernoteServer.ResponseListener() {
			public void requestDidEnd(EvernoteServer.EvernoteEvent event) {
				TwitcalMain.postUIOperation(new ListTagsResponseHandler(event));
			}
		});
	}
	
	private class ListTagsResponseHandler implements Runnable {
		
		private EvernoteServer.EvernoteEvent _event;

		ListTagsResponseHandler(EvernoteServer.EvernoteEvent event) {
			_event = event;
		}

		public void run() {
			dismissActivityDialog();
			
			// Closing the error alert goes through cancelEdit; the dialog is already dismissed, so
			// its guard lets the activity finish.
			if (_event.getException() != null) {
				DialogUtil.showAlertDialog(EvernoteSelectTagActivity.this, R.string.Tags, _event.getException().getLocalizedMessage())
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						cancelEdit(null);
					}
				});
				return;
			}
			
			// Tags are taken from _es.tagStringArray(); a null list leaves the adapter empty.
			List<String> stringArray = _es.tagStringArray();
			if (stringArray != null) {
				for(String string : stringArray) {
					_tagListAdapter.add(string);
				}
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
	
	/**
	 * Ignored while loading, like endEdit; back is routed here too.
	 */
	public void cancelEdit(View v) {
		if (_activityDialog != null) {
			return;
		}
		
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void onBackPressed() {
		cancelEdit(null);
	}
}
