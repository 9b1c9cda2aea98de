/*
 * Lets the user choose which local calendars are pushed to the signed-in Google account and which
 * Google calendars are pulled back, how far back past events sync, and how often auto-update runs.
 * onCreate takes the shared CalendarManager and GoogleServer, puts two toggle lists after their
 * header layouts, copies the server's duration and interval into fields, then calls loadCalendars
 * to fill the selection lists and rebuild both toggle views. The toggle views read and write those
 * lists by row index, so row order must match twitCals and _gs.calendars(). endEdit applies only
 * changed settings, persists preferences and may start a sync. A non-null _activityDialog marks a
 * running fetch, and the button handlers return early while it is set.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.client.AutoUpdater;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.util.DialogUtil;
import com.pelvonia.hyperion.view.AbstractCalendarToggleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleSettingActivity extends Activity {

	private static final String TAG = "SnapCal.GoogleSettingActivity";
	
	/**
	 * Progress dialog shown while a calendar fetch runs; being non-null is the busy flag the
	 * handlers check.
	 */
	private ProgressDialog _activityDialog;

	private CalendarManager _cm;
	private GoogleServer _gs;
	/**
	 * Non-Google calendars from the manager, in manager order; index i here is row i of t2gView.
	 */
	private List<TwitcalCalendar> twitCals = new ArrayList<TwitcalCalendar>();
	private List<TwitcalCalendar> selectedTwitCals = new ArrayList<TwitcalCalendar>();
	/**
	 * Google calendar maps chosen for pulling; membership is tested with List.contains, so it
	 * relies on the maps' equals.
	 */
	private List<Map<String, Object>> selectedGoogleCals = new ArrayList<Map<String, Object>>();
	private AbstractCalendarToggleView g2tView;
	private AbstractCalendarToggleView t2gView;

	/**
	 * Clears the field as well as dismissing, so the busy guard in the handlers lifts; used when a
	 * fetch ends and in onDestroy.
	 */
	private void dismissActivityDialog() {
		ProgressDialog dialog = _activityDialog;
		if (dialog != null) {
			dialog.dismiss();
			_activityDialog = null;
		}
	}
	
	/**
	 * Rebuilds everything from current manager and server state, discarding toggles not yet saved;
	 * called from onCreate, after a fetch and after the account chooser returns. A null username
	 * is shown as an empty string.
	 */
	private void loadCalendars() {
		String username = _gs.username();
		if (username == null) {
			username = "";
		}
		TextView usernameText = (TextView) findViewById(R.id.GoogleSettingUsernameText);
		usernameText.setText(username);
		twitCals.clear();
		selectedTwitCals.clear();
		for (TwitcalCalendar cal : _cm.calendarArray()) {
			if (!cal.isGoogleCalendar()) {
				twitCals.add(cal);
				if (cal.isSyncEnabled()) {
					selectedTwitCals.add(cal);
				}
			}
		}

		selectedGoogleCals.clear();
		for (Map<String, Object> calendar : _gs.calendars()) {
			if (_gs.syncEnabled(calendar)) {
				selectedGoogleCals.add(calendar);
			}
		}

		// Rows are added in twitCals order, which is the index the anonymous
		// isSelected/setSelected look up again.
		t2gView.clear();
		for (TwitcalCalendar cal : twitCals) {
			t2gView.add(cal.title(), null, cal.color(), cal.readOnly(), selectedTwitCals.contains(cal));
		}
		
		g2tView.clear();
		// Rows follow _gs.calendars() order, and g2tView's callbacks index into that same list, so
		// it must not change between loading and toggling.
		for (Map<String, Object> calendar : _gs.calendars()) {
			g2tView.add(_gs.title(calendar), null, _gs.color(calendar), _gs.readOnly(calendar), selectedGoogleCals.contains(calendar));
		}
	}
	
	////////////////////////////////////////////////////////////////
	// Top title button
	public void cancelEdit(View v) {
		// Ignored while the fetch dialog is up; back presses go through here too.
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
		// Set when server settings changed and must be written; later reused for the result of
		// syncAllCalendars.
		boolean needToSave = false;
		if (t2gView.isModified()) {
			_gs.setTwitcalToGoogleSyncCalendars(selectedTwitCals);
		}
		if (g2tView.isModified()) {
			_gs.setGoogleToTwitcalSyncCalendars(selectedGoogleCals);
			needToSave = true;
		}
		// Full event sync is requested only when the window reaches further back than the stored
		// one: old 30 to new 100 or to -1 (All) gives true, old 100 to new 30 gives false, and an
		// old value of -1 never gives true.
		boolean syncAllEvents = false;
		if (_gs.syncDuration() != _syncDuration) {
			if (_gs.syncDuration() >= 0) {
				if (_gs.syncDuration() < _syncDuration || _syncDuration < 0) {
					syncAllEvents = true;
				}
			}
			_gs.setSyncDuration(_syncDuration);
			needToSave = true;
		}
		if (_gs.autoUpdateInterval() != _autoUpdateInterval) {
			_gs.setAutoUpdateInterval(_autoUpdateInterval);
			needToSave = true;
		}
		// Runs after the setters so GoogleServer.savePreferences writes the new values.
		if (needToSave) {
			savePreferences();
		}
		// A sync starts when either selection was edited or the window widened; on a true result
		// TwitcalMain is told to show its sync progress dialog.
		if (t2gView.isModified() || g2tView.isModified() || syncAllEvents) {
			needToSave = _gs.syncAllCalendars(syncAllEvents);
			if (needToSave) {
				TwitcalMain.setSyncProgressDialogDisplayed();
			}
		}
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Runs through TwitcalMain.postUIOperation when a fetch ends: clears the busy dialog, stops
	 * the spinning reload button and restores its images, then either reports the error or reloads
	 * the lists.
	 */
	private class FetchCalendarsResponseHandler implements Runnable {
		private GoogleServer.ResponseEvent _event;
		
		FetchCalendarsResponseHandler(GoogleServer.ResponseEvent event) {
			_event = event;
		}
		
		@Override
		public void run() {
			dismissActivityDialog();

			View reload = findViewById(R.id.GoogleSettingReloadBackground);
			ImageButton reloadButton = (ImageButton)findViewById(R.id.GoogleSettingReloadButton);
			reloadButton.clearAnimation();
			reloadButton.setImageResource(R.drawable.reflash_1);
			reload.setBackgroundResource(R.drawable.smallbtn_back);
			
			// On failure the lists are left as they were and only an alert is shown.
			if (_event.getException() != null) {
				Exception error = _event.getException();
				int messageId = R.string.GoogleServiceUnavailable;
				// An authentication failure gets its own message instead of the generic "service
				// unavailable".
				// GoogleServer hands on the unwrapped cause of a GoogleAuthIOException.
				if (error instanceof GoogleAuthException) {
					messageId = R.string.FailToAuthenticateGoogleCalendar;
					Log.e(TAG, "error in authentication", error);
				} else {
					Log.e(TAG, "error in communicating with google server", error);
				}
				DialogUtil.showAlertDialog(GoogleSettingActivity.this, messageId);
				return;
			}
			
			loadCalendars();
		}
	}
	
	/**
	 * Needs a signed-in account and network. The busy dialog is set before the fetch starts, so
	 * every other handler is blocked until FetchCalendarsResponseHandler dismisses it.
	 */
	public void pressDownloadButton(View v) {
		if (_activityDialog != null) {
			return;
		}
		if (!_gs.isSignedIn()) {
			return;
		}
		if (!DialogUtil.checkNetworkAvailability(this)) {
			return;
		}
		View reload = findViewById(R.id.GoogleSettingReloadBackground);
		ImageButton reloadButton = (ImageButton)findViewById(R.id.GoogleSettingReloadButton);
		reloadButton.setImageResource(R.drawable.rotation_1);
		reload.setBackgroundResource(R.drawable.smallbtn_back_select);

		_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
		// spin the reload button until the fetch finishes
		Animation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(2000);
		rotation.setRepeatCount(Animation.INFINITE);
		reloadButton.startAnimation(rotation);
		// The listener does no work itself; it posts the handler through
		// TwitcalMain.postUIOperation, where the views are reset.
		_gs.asynchronousFetchCalendars(new GoogleServer.ResponseListener() {
			@Override
			public void requestDidEnd(GoogleServer.ResponseEvent event) {
				TwitcalMain.postUIOperation(new FetchCalendarsResponseHandler(event));
			}
		});
	}

	/**
	 * Value being edited; only compared with and written to the server in endEdit.
	 */
	private int _autoUpdateInterval;
	
	public void startAutoUpdateSetting(View v) {
		if (_activityDialog != null) {
			return;
		}
		
		findViewById(R.id.GoogleSettingAutoUpdateMoreButton).setPressed(true);
		findViewById(R.id.GoogleSettingAutoUpdateLayout).setBackgroundResource(R.color.menu_selected_background);
		Resources res = getResources();
		// Preselects the first entry at or above the current interval: current 45 checks 60 (index
		// 3); anything above 1440 leaves newValue at -1, so no entry is checked.
		final int[] values = new int[] { 0, 15, 30, 60, 120, 360, 1440 };
		String[] labels = new String[values.length];
		int newValue = -1;
		for (int i = 0; i < values.length; i++) {
			labels[i] = AutoUpdater.updateIntervalLabel(res, values[i]); 
			if (newValue < 0 && values[i] >= _autoUpdateInterval) {
				newValue = i;
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.AutoUpdate).setSingleChoiceItems(labels, newValue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the local copy changes; cancelEdit discards it.
				_autoUpdateInterval = values[which];
				updateAutoUpdateText();
				findViewById(R.id.GoogleSettingAutoUpdateLayout).setBackgroundDrawable(null);
				dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				findViewById(R.id.GoogleSettingAutoUpdateLayout).setBackgroundDrawable(null);
			}
		}).show();
	}

	private TextView _syncDurationText;
	/**
	 * Past-event window passed to the days-ago label; 0 means today and a negative value means
	 * all.
	 */
	private int _syncDuration;

	public void startSyncDurationSetting(View v) {
		if (_activityDialog != null) {
			return;
		}
		if (isFinishing()) {
			return;
		}
		findViewById(R.id.GoogleSettingSyncDurationMoreButton).setPressed(true);
		findViewById(R.id.GoogleSettingSyncDurationLayout).setBackgroundResource(R.color.menu_selected_background);
		Resources res = getResources();
		// Current 50 preselects 100 (index 2), -1 preselects All (index 4), and 400 matches
		// nothing, so no entry is checked.
		final int[] values = new int[] { 0, 30, 100, 365, -1 };
		String[] labels = new String[values.length];
		int newValue = -1;
		for (int i = 0; i < values.length; i++) {
			labels[i] = stringWithDuration(res, values[i]); 
			// "All" (-1) is matched by itself, not by the first value above it.
			if (newValue < 0 && (_syncDuration < 0 ? values[i] < 0 : values[i] >= _syncDuration)) {
				newValue = i;
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.SyncPastEvents).setSingleChoiceItems(labels, newValue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The activity may already be closing when the click arrives.
				if (isFinishing()) {
					return;
				}
				_syncDuration = values[which];
				updateSyncDurationText();
				findViewById(R.id.GoogleSettingSyncDurationLayout).setBackgroundDrawable(null);
				dialog.dismiss();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				findViewById(R.id.GoogleSettingSyncDurationLayout).setBackgroundDrawable(null);
			}
		}).show();
	}
	
	/**
	 * Negative gives the All label, 0 the from-today label, n the from n-days-ago label.
	 */
	private static String stringWithDuration(Resources res, int duration) {
		String label;
		if (duration < 0) {
			label = res.getString(R.string.All);
		} else {
			label = res.getString(R.string.from__, (duration == 0 ? res.getString(R.string.Today) : res.getString(R.string._daysago, duration)));
		}
		return label;
	}
	
	private void updateAutoUpdateText() {
		TextView duration = (TextView)findViewById(R.id.GoogleSettingAutoUpdateText);
		// 0 shows the None string rather than AutoUpdater's label.
		if (_autoUpdateInterval == 0) {
			duration.setText(R.string.None);
		} else {
			duration.setText(AutoUpdater.updateIntervalLabel(getResources(), _autoUpdateInterval));
		}
	}
	
	////////////////////////////////////////////////////////////////
	// Choose account
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 14 matches selectAccount. If the chooser left no user, the screen closes because it
		// needs a signed-in account; otherwise lists reload for the possibly new account. Results
		// other than RESULT_OK are ignored.
		if (requestCode == 14 && resultCode == RESULT_OK) {
			if (_gs.username() == null) {
				finish();
			} else {
				loadCalendars();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void selectAccount(View v) {
		if (_activityDialog != null) {
			return;
		}
		if (isFinishing()) {
			return;
		}
		Intent intent = new Intent(this, GoogleAccountActivity.class);
		startActivityForResult(intent, 14);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.google_setting);
		
		_cm = CalendarManager.defaultCalendarManager();
		_gs = GoogleServer.defaultServer();
		// Without a server or user nothing below can work, so the screen closes before any views
		// are built.
		if (_gs == null || _gs.username() == null) {
			finish();
			return;
		}
		
		View snapcalToGoogleLayout = findViewById(R.id.GoogleSettingSnapcalToGoogleLayout);
		View googleToSnapcalLayout = findViewById(R.id.GoogleSettingGoogleToSnapcalLayout);
		
		// Each toggle list is inserted into the shared parent directly after its header layout.
		ViewGroup parent = (ViewGroup)snapcalToGoogleLayout.getParent();
		t2gView = new AbstractCalendarToggleView(this) {
			@Override
			protected boolean isSelected(int index) {
				TwitcalCalendar cal = twitCals.get(index);
				return selectedTwitCals.contains(cal);
			}

			@Override
			protected void setSelected(int index, boolean newValue) {
				TwitcalCalendar cal = twitCals.get(index);
				if (newValue) {
					selectedTwitCals.add(cal);
				} else {
					selectedTwitCals.remove(cal);
				}
			} 
		};
		int idx = parent.indexOfChild(snapcalToGoogleLayout) + 1;
		parent.addView(t2gView, idx);

		g2tView = new AbstractCalendarToggleView(this) {
			@Override
			protected boolean isSelected(int index) {
				Map<String, Object> calendar = _gs.calendars().get(index);
				return selectedGoogleCals.contains(calendar);
			}

			@Override
			protected void setSelected(int index, boolean newValue) {
				Map<String, Object> calendar = _gs.calendars().get(index);
				if (newValue) {
					selectedGoogleCals.add(calendar);
				} else {
					selectedGoogleCals.remove(calendar);
				}
			} 
		};
		idx = parent.indexOfChild(googleToSnapcalLayout) + 1;
		parent.addView(g2tView, idx);

		_syncDurationText = (TextView) findViewById(R.id.GoogleSettingSyncDurationText);
		// Working copies of the server's settings; endEdit compares them back to detect changes.
		_syncDuration = _gs.syncDuration();
		updateSyncDurationText();
		_autoUpdateInterval = _gs.autoUpdateInterval();
		updateAutoUpdateText();
		
		loadCalendars();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * GoogleServer writes its settings into the editor, and commit writes them synchronously to
	 * the "Twitcal.preference" file.
	 */
	private void savePreferences() {
		SharedPreferences.Editor editor = getSharedPreferences("Twitcal.preference", Context.MODE_PRIVATE).edit();
		GoogleServer.savePreferences(editor);
		editor.commit();
	}

	private void updateSyncDurationText() {
		Resources res = getResources();
		_syncDurationText.setText(stringWithDuration(res, _syncDuration));
	}

	@Override
	protected void onDestroy() {
		// Dismisses a fetch dialog still showing so it is not left on a destroyed window.
		dismissActivityDialog();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		cancelEdit(null);
	}
}
