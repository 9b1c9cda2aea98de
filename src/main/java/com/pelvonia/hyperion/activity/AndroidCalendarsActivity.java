/*
 * Builds a toggle list of the device calendars from AndroidServer and keeps the ticked ones in a
 * list of the server's own calendar maps. It edits the past-sync span and the update interval in
 * fields, through single-choice dialogs. Nothing reaches the server until endEdit. endEdit passes
 * the selection only if the toggle view reports a change, then sets the two settings, saves
 * preferences and starts a sync. cancelEdit drops all of it.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.AndroidServer;
import com.pelvonia.hyperion.client.AutoUpdater;
import com.pelvonia.hyperion.view.AbstractCalendarToggleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Chooses which of the device's calendars are imported, how far back and how often. OK links the
 * chosen calendars and imports their events.
 */
public class AndroidCalendarsActivity extends Activity {
	private AndroidServer _as;
	private AbstractCalendarToggleView _calendarsView;
	/**
	 * Holds the same map objects that _as.calendars() returns, so contains and remove match them
	 * by Map equality. It starts with the calendars whose sync is already enabled.
	 */
	private List<Map<String, Object>> _selected = new ArrayList<Map<String, Object>>();
	private int _syncDuration;
	private int _autoUpdateInterval;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.android_calendars);

		// With no server there is nothing to list, so the screen closes and onCreate returns
		// before any other field is set.
		_as = AndroidServer.defaultServer();
		if (_as == null) {
			finish();
			return;
		}
		// The toggle view asks by row index, and rows are added in the order of _as.calendars(),
		// so an index maps back to the same calendar.
		_calendarsView = new AbstractCalendarToggleView(this) {
			@Override
			protected boolean isSelected(int index) {
				return _selected.contains(_as.calendars().get(index));
			}

			@Override
			protected void setSelected(int index, boolean selected) {
				Map<String, Object> calendar = _as.calendars().get(index);
				if (selected)
					_selected.add(calendar);
				else
					_selected.remove(calendar);
			}
		};
		for (Map<String, Object> calendar : _as.calendars()) {
			if (_as.syncEnabled(calendar))
				_selected.add(calendar);
			_calendarsView.add(_as.title(calendar), null, _as.color(calendar), false, _as.syncEnabled(calendar));
		}
		View header = findViewById(R.id.AndroidCalendarsHeaderLayout);
		ViewGroup parent = (ViewGroup) header.getParent();
		// The toggle list is inserted directly after the header, inside the header's parent.
		parent.addView(_calendarsView, parent.indexOfChild(header) + 1);

		_syncDuration = _as.syncDuration();
		_autoUpdateInterval = _as.autoUpdateInterval();
		updateTexts();
	}

	/**
	 * Negative gives "All", 0 "from Today", and N "from N days ago".
	 */
	private String durationLabel(int duration) {
		Resources res = getResources();
		return duration < 0 ? res.getString(R.string.All) : res.getString(R.string.from__,
				duration == 0 ? res.getString(R.string.Today) : res.getString(R.string._daysago, duration));
	}

	private void updateTexts() {
		((TextView) findViewById(R.id.AndroidCalendarsSyncDurationText)).setText(durationLabel(_syncDuration));
		((TextView) findViewById(R.id.AndroidCalendarsAutoUpdateText)).setText(_autoUpdateInterval == 0 ?
				getString(R.string.None) : AutoUpdater.updateIntervalLabel(getResources(), _autoUpdateInterval));
	}

	public void startSyncDurationSetting(View v) {
		// Days of past events, as durationLabel reads them: 0 is today and -1 is all. A stored
		// value not in this list leaves checked at -1, so no item starts checked.
		final int[] values = { 0, 30, 100, 365, -1 };
		String[] labels = new String[values.length];
		int checked = -1;
		for (int i = 0; i < values.length; i++) {
			labels[i] = durationLabel(values[i]);
			if (values[i] == _syncDuration)
				checked = i;
		}
		choose(R.string.SyncPastEvents, labels, checked, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_syncDuration = values[which];
			}
		});
	}

	public void startAutoUpdateSetting(View v) {
		// A stored interval not among these values leaves no item checked; updateTexts shows 0 as
		// None.
		final int[] values = { 0, 15, 30, 60, 120, 360, 1440 };
		String[] labels = new String[values.length];
		int checked = -1;
		for (int i = 0; i < values.length; i++) {
			labels[i] = AutoUpdater.updateIntervalLabel(getResources(), values[i]);
			if (values[i] == _autoUpdateInterval)
				checked = i;
		}
		choose(R.string.AutoUpdate, labels, checked, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_autoUpdateInterval = values[which];
			}
		});
	}

	/**
	 * Shared by both settings. A tap stores the value through the caller's listener, refreshes
	 * both labels and dismisses the dialog, so one tap is the whole choice and there is no OK
	 * button.
	 */
	private void choose(int title, String[] labels, int checked, final DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setTitle(title)
				.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onClick(dialog, which);
						updateTexts();
						dialog.dismiss();
					}
				}).show();
	}

	public void cancelEdit(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void endEdit(View v) {
		// Only a changed toggle state rewrites the linked calendars; the duration and interval are
		// written every time.
		if (_calendarsView.isModified())
			_as.setAndroidToTwitcalSyncCalendars(_selected);
		_as.setSyncDuration(_syncDuration);
		_as.setAutoUpdateInterval(_autoUpdateInterval);
		SharedPreferences.Editor editor = getSharedPreferences(TwitcalMain.PREFERENCES, MODE_PRIVATE).edit();
		// Saved after the setters, so the stored preferences hold the new values; commit writes
		// before the sync below starts.
		AndroidServer.savePreferences(editor);
		editor.commit();
		_as.syncAllCalendars(true);
		setResult(RESULT_OK);
		finish();
	}
}
