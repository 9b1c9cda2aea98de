/*
 * Shows and edits the Evernote sync settings: account login and logout, the tags and target
 * calendar used for note searches, whether a food calendar is synced, how far back events are
 * synced, and the auto-update interval. Tags and calendar uid are kept in the "Twitcal.preference"
 * file by savePreferences, while the settings held by the shared EvernoteServer are written
 * through EvernoteServer.savePreferences. Some rows are shown and hidden by detaching them from
 * their parent view and adding them back, so their parent and position are recorded in onCreate
 * before anything is removed. Tag and calendar pickers return through onActivityResult with
 * request codes 24 and 4, a result with code 14390 is handled as the end of authentication, and
 * the back key saves and reports RESULT_OK only while signed in.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.client.AutoUpdater;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.util.DialogUtil;
import com.pelvonia.hyperion.view.SwitchButton;

public class EvernoteSettingActivity extends Activity {
	private static final String DefaultKeyForSearchTags = "EvernoteSetting.SearchTags";
	private static final String DefaultKeyForInitialCalendar = "EvernoteSetting.InitialCalendar";
	private EvernoteServer _es;
	/**
	 * The options block with its parent and index lets updateMainLayout take it out while signed
	 * out and put it back at the same position later.
	 */
	private View _optionsLayout;
	private ViewGroup _optionsLayoutParent;
	private int _optionsLayoutIndex;
	private CalendarManager _cm;
	private TwitcalCalendar _calendar;
	private SwitchButton _syncFoodButton;
	private View _foodCalendarLayout;
	private View _syncFoodLayout;
	private ViewGroup _syncFoodLayoutParent;
	/**
	 * The sibling just before the food-calendar row is kept as an anchor, because the row's own
	 * index is lost once it is removed.
	 */
	private View _syncFoodPreviousLayout;
	private TextView _foodCalendarColor;
	private TextView _foodCalendarTitle;
	private TextView _syncDurationText;
	private TextView _autoUpdateText;
	/**
	 * Event uid handed in by the caller; when set, a successful login goes straight on to
	 * EvernoteSaveEventActivity.
	 */
	private String _eventToSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.evernote_setting);

		_es = EvernoteServer.defaultServer();
		_cm = CalendarManager.defaultCalendarManager();
		_eventToSave = getIntent().getStringExtra("com.pelvonia.hyperion.event.uid");
		
		// Parent and index are read here, before updateMainLayout in onResume can detach the
		// block.
		_optionsLayout = findViewById(R.id.EvernoteSettingOptionsLayout);
		_optionsLayoutParent = (ViewGroup)_optionsLayout.getParent();
		_optionsLayoutIndex = _optionsLayoutParent.indexOfChild(_optionsLayout);

		SharedPreferences sp = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
		// Null when tags were never saved, which shows as an empty field.
		String searchTags = sp.getString(DefaultKeyForSearchTags, null);
		((TextView)findViewById(R.id.EvernoteSettingTagsText)).setText(searchTags == null ? "" : searchTags);
		String initialCalendarUid = sp.getString(DefaultKeyForInitialCalendar, null);
		// A saved uid may no longer resolve to a calendar, so the current calendar is the
		// fallback; later code calls _calendar.title() and uid() without null checks.
		if (initialCalendarUid != null) {
			_calendar = _cm.calendarByUid(initialCalendarUid);
		}
		if (_calendar == null) {
			_calendar = _cm.currentCalendar();
		}
		((TextView)findViewById(R.id.EvernoteSettingCalendarText)).setText(_calendar.title());

		_syncFoodButton = (SwitchButton)findViewById(R.id.EvernoteSettingSyncFoodButton);
		_syncFoodLayout = findViewById(R.id.EvernoteSettingSyncFoodLayout);
		_syncFoodLayoutParent = (ViewGroup)_syncFoodLayout.getParent();
		int syncFoodIndex = _syncFoodLayoutParent.indexOfChild(_syncFoodLayout);
		// The anchor is the child at index minus one, which relies on the food row not being first
		// in its parent.
		_syncFoodPreviousLayout = _syncFoodLayoutParent.getChildAt(syncFoodIndex - 1);

		// The toggle's state comes from whether the server already has a food calendar.
		_syncFoodButton.setSelected(_es.foodCalendar() != null);
		_syncFoodButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// One removal callback serves both the confirmation dialog and the direct path;
				// the isFinishing check covers a dialog answered after the screen has started
				// closing.
				final DialogUtil.RemoveCallback callback = new DialogUtil.RemoveCallback () {
					@Override
					public void doRemove(boolean syncTrash) {
						if (!isFinishing()) {
							_syncFoodButton.setSelected(false);
							_es.removeFoodCalendar(syncTrash);
							updateSyncFoodLayout();
							savePreferences();
						}
					}
				};

				// Turning on creates the food calendar. Turning off either shows a confirmation
				// dialog, whose callback then removes it, or, when the call returns false, removes
				// it at once without syncing trash.
				if (_es.foodCalendar() == null) {
					_syncFoodButton.setSelected(true);
					_es.initFoodCalendar();
					updateFoodCalendarLayout();
				} else if (DialogUtil.showConfirmRemovingCalendarDialog(EvernoteSettingActivity.this, _es.foodCalendar(), callback)) {
					// dialog shown
					return;
				} else {
					callback.doRemove(false);
				}

				// Reached after enabling or after a direct removal; when the dialog is shown, the
				// method returns early and its callback does this work.
				updateSyncFoodLayout();
				savePreferences();
			}
		});

		_foodCalendarLayout = findViewById(R.id.EvernoteSettingFoodCalendarLayout);
		_foodCalendarColor = (TextView)findViewById(R.id.EvernoteSettingFoodCalendarColor);
		_foodCalendarTitle = (TextView)findViewById(R.id.EvernoteSettingFoodCalendarTitle);
		_syncDurationText = (TextView)findViewById(R.id.EvernoteSettingSyncDurationText);
		_autoUpdateText = (TextView)findViewById(R.id.EvernoteSettingAutoUpdateText);
		
		// Sets the initial state of the rows; the account rows are set by updateMainLayout in
		// onResume, which runs after onCreate.
		updateSyncFoodLayout();
		updateFoodCalendarLayout();
		updateSyncDurationText();
		updateAutoUpdateText();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resetBackground(R.id.EvernoteSettingLoginLayout);
		resetBackground(R.id.EvernoteSettingLogoutLayout);
		resetBackground(R.id.EvernoteSettingTagsLayout);
		resetBackground(R.id.EvernoteSettingCalendarLayout);
		resetBackground(R.id.EvernoteSettingStartSearchLayout);
		// Row highlights set when a row is tapped are cleared each time the screen comes back into
		// view.
		_foodCalendarLayout.setBackgroundDrawable(null);
		// Sign-in state may have changed while another activity was on top, such as the
		// authentication screen.
		updateMainLayout();
	}

	public void doLogin(View view) {
		if (isFinishing()) return;
		// Nothing happens without a network; the highlight set next is cleared in onResume.
		if (!DialogUtil.checkNetworkAvailability(this)) return;
		findViewById(R.id.EvernoteSettingLoginLayout).setBackgroundResource(R.color.menu_selected_background);
		_es.startAuthenticateActivity(this);
	}
	
	public void doLogout(View view) {
		findViewById(R.id.EvernoteSettingLogoutLayout).setBackgroundResource(R.color.menu_selected_background);
		new AlertDialog.Builder(this)
			.setMessage(R.string.AreyousuretoremoveAccountSetting_)
			.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							resetBackground(R.id.EvernoteSettingLogoutLayout);
							dialog.dismiss();
							_es.signOut(true);
							// Signing out drops the food calendar, so its sync is off.
							_syncFoodButton.setSelected(false);
							updateSyncFoodLayout();
							// The server's state after sign-out is persisted at once, not on back.
							SharedPreferences sp = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							EvernoteServer.savePreferences(editor);
							editor.commit();
							updateMainLayout();
						}
			})
			.setNegativeButton(R.string.Cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					resetBackground(R.id.EvernoteSettingLogoutLayout);
				}
			})
			.setCancelable(true)
			.show();
	}
	
	private void resetBackground(int layoutId) {
		View view = findViewById(layoutId);
		// findViewById returns null for ids not in the current view hierarchy, such as rows inside
		// a detached block, so those are skipped.
		if (view != null) view.setBackgroundDrawable(null);
	}
	
	public void selectTags(View view) {
		findViewById(R.id.EvernoteSettingTagsLayout).setBackgroundResource(R.color.menu_selected_background);
		Intent intent = new Intent(this, EvernoteSelectTagActivity.class);
		intent.putExtra("com.pelvonia.hyperion.evernote.tags", getNormalizedTags());
		// The result comes back in onActivityResult under code 24.
		startActivityForResult(intent, 24);
	}

	public void selectCalendar(View view) {
		findViewById(R.id.EvernoteSettingCalendarLayout).setBackgroundResource(R.color.menu_selected_background);
		Intent intent = new Intent(this, ListCalendarActivity.class);
		intent.putExtra("com.pelvonia.hyperion.calendar.uid", _calendar.uid());
		intent.putExtra("com.pelvonia.hyperion.calendar.containable", true);
		// The result comes back in onActivityResult under code 4.
		startActivityForResult(intent, 4);
	}

	public void startSyncDurationSetting(View view) {
		if (isFinishing()) return;
		findViewById(R.id.EvernoteSettingSyncDurationMoreButton).setPressed(true);
		findViewById(R.id.EvernoteSettingSyncDurationLayout).setBackgroundResource(R.color.menu_selected_background);

		Resources r = getResources();
		// Days to look back; 0 means today only.
		final int[] values = new int[]{ 0, 7, 30, 100 };
		String[] items = new String[values.length];
		int selected = -1;
		for (int i = 0; i < values.length; ++i) {
			int v = values[i];
			items[i] = stringWithDuration(r, v);
			// Preselects the first value at or above the current duration: a duration of 10
			// selects 30 (index 2), and anything above 100 leaves selected at -1, so no item is
			// checked.
			if (selected < 0 && v >= _es.syncDuration()) selected = i;
		}
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.SyncPastEvents)
			.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (isFinishing()) return;
					// The new duration is stored on the server and persisted before the label is
					// refreshed.
					_es.setSyncDuration(values[which]);
					SharedPreferences sp = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					EvernoteServer.savePreferences(editor);
					editor.commit();
					updateSyncDurationText();
					findViewById(R.id.EvernoteSettingSyncDurationLayout).setBackgroundDrawable(null);
					dialog.dismiss();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					findViewById(R.id.EvernoteSettingSyncDurationLayout).setBackgroundDrawable(null);
				}
			})
			.show();
	}
	
	public void searchNotes(View view) {
		findViewById(R.id.EvernoteSettingStartSearchLayout).setBackgroundResource(R.color.menu_selected_background);
		// Tags and calendar are stored before the search starts, so they are restored next time
		// even if the user never presses back.
		savePreferences();
		Intent intent = new Intent(this, EvernoteSearchActivity.class);
		intent.putExtra("com.pelvonia.hyperion.evernote.tags", getNormalizedTags());
		intent.putExtra("com.pelvonia.hyperion.calendar.uid", _calendar.uid());
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 24) {
			if (resultCode == RESULT_OK) {
				String tags = data.getStringExtra("com.pelvonia.hyperion.evernote.tags");
				// A missing extra leaves the current tags untouched.
				if (tags != null) {
					((TextView)findViewById(R.id.EvernoteSettingTagsText)).setText(tags);
				}
			}
		} else if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				String uid = data.getStringExtra("com.pelvonia.hyperion.calendar.uid");
				if (uid != null) {
					// A uid that no longer matches a calendar is ignored and the old selection
					// stays.
					TwitcalCalendar calendar = _cm.calendarByUid(uid);
					if (calendar != null) {
						_calendar = calendar;
						((TextView)findViewById(R.id.EvernoteSettingCalendarText)).setText(_calendar.title());
					}
				}
			}
		} else if (requestCode == 14390) {
			// The result is acted on only when the server already reports being signed in.
			if (resultCode == RESULT_OK && _es.isSignedIn()) {
				// completeAuthentication returning false means the request did not go ahead, and a
				// toast asks for another login; on success, the listener's work is posted through
				// TwitcalMain.postUIOperation.
				if (_es.completeAuthentication(new EvernoteServer.ResponseListener() {
					@Override
					public void requestDidEnd(EvernoteServer.EvernoteEvent event) {
						TwitcalMain.postUIOperation(new Runnable() {
							@Override
							public void run() {
								SharedPreferences sp = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								EvernoteServer.savePreferences(editor);
								editor.commit();
								// When this screen was opened to save an event, it hands that
								// event to EvernoteSaveEventActivity and closes with RESULT_OK,
								// instead of refreshing the account rows.
								if (_eventToSave != null) {
									Intent intent = new Intent(EvernoteSettingActivity.this, EvernoteSaveEventActivity.class);
									intent.putExtra("com.pelvonia.hyperion.event.uid", _eventToSave);
									intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
									EvernoteSettingActivity.this.startActivity(intent);
									setResult(RESULT_OK);
									finish();
								} else {
									updateMainLayout();
								}
							}
						});
					}
				}) == false) {
					Toast.makeText(this, R.string.AuthenticationforEvernoteAcountFailed_Pleaseloginagain, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public void foodCalendarClicked(View view) {
		TwitcalCalendar foodCalendar = _es.foodCalendar();
		// Does nothing while food sync is off, since there is no calendar to edit.
		if (foodCalendar == null) return;
		_foodCalendarLayout.setBackgroundResource(R.color.menu_selected_background);
		Intent intent = new Intent(this, EditCalendarActivity.class);
		intent.putExtra("com.pelvonia.hyperion.calendar.uid", _es.foodCalendar().uid());
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		if (_es.isSignedIn()) {
			savePreferences();
			// A food calendar whose last_enusn is 0 gets a sync started here when auto update is
			// off (interval 0), and the sync progress dialog flag is set either way.
			if (_es.foodCalendar() != null && _es.foodCalendar().last_enusn() == 0) {
				if (_es.autoUpdateInterval() == 0) _es.syncFoodCalendar();
				TwitcalMain.setSyncProgressDialogDisplayed();
			}

			// Callers see RESULT_OK only when an account is signed in.
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	
	public void startAutoUpdateSetting(View view) {
		if (isFinishing()) return;
		findViewById(R.id.EvernoteSettingAutoUpdateMoreButton).setPressed(true);
		findViewById(R.id.EvernoteSettingAutoUpdateLayout).setBackgroundResource(R.color.menu_selected_background);

		Resources r = getResources();
		// Minutes between updates; 0 means auto update is off.
		final int[] values = new int[]{ 0, 15, 30, 60, 120, 360, 1440 };
		String[] items = new String[values.length];
		int selected = -1;
		for (int i = 0; i < values.length; ++i) {
			int v = values[i];
			items[i] = AutoUpdater.updateIntervalLabel(r, v);
			// Same preselection rule as the sync duration: an interval of 45 selects 60, and
			// values above 1440 check nothing.
			if (selected < 0 && v >= _es.autoUpdateInterval()) selected = i;
		}
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.AutoUpdate)
			.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_es.setAutoUpdateInterval(values[which]);
					SharedPreferences sp = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					EvernoteServer.savePreferences(editor);
					editor.commit();
					updateAutoUpdateText();
					findViewById(R.id.EvernoteSettingAutoUpdateLayout).setBackgroundDrawable(null);
					dialog.dismiss();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					resetBackground(R.id.EvernoteSettingAutoUpdateLayout);
				}
			})
			.show();
	}

	
	private void updateMainLayout() {
		Resources r = getResources();
		TextView accountText = (TextView)findViewById(R.id.EvernoteSettingAccountText);
		TextView loginLabel = (TextView)findViewById(R.id.EvernoteSettingLoginLabel);
		// The parent checks make both branches idempotent; adding a view that already has a parent
		// would throw IllegalStateException.
		if (!_es.isSignedIn()) {
			accountText.setText(R.string.EvernoteAccount);
			loginLabel.setText(R.string.Login);
			if (_optionsLayout.getParent() == _optionsLayoutParent)
				_optionsLayoutParent.removeView(_optionsLayout);
		} else {
			String account = _es.username();
			// Signed in without a username, the Evernote account label is shown.
			if (account == null)
				accountText.setText(R.string.EvernoteAccount);
			else
				accountText.setText(r.getString(R.string.Account) + ": " + account);
			
			loginLabel.setText(R.string.Relogin);
			if (_optionsLayout.getParent() == null)
				_optionsLayoutParent.addView(_optionsLayout, _optionsLayoutIndex);
		}
	}
	
	private String getNormalizedTags() {
		String t = ((TextView)findViewById(R.id.EvernoteSettingTagsText)).getText().toString();
		// Text with no spaces is returned unchanged, so "a,,b" stays as it is.
		if (t.indexOf(' ') == -1) return t;
		
		// Splits on commas and trims each piece, so "a, b ,c" becomes "a,b,c"; the normalized text
		// is also written back to the field.
		String[] tags = t.split(",");
		StringBuilder sb = new StringBuilder();
		for (String tag : tags) {
			if (sb.length() != 0) sb.append(',');
			sb.append(tag.trim());
		}
		
		String result = sb.toString();
		((TextView)findViewById(R.id.EvernoteSettingTagsText)).setText(result);
		return result;
	}
	
	/**
	 * Stores only the search tags and the calendar uid; server-side settings go through
	 * EvernoteServer.savePreferences elsewhere.
	 */
	private void savePreferences() {
		SharedPreferences sp = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(DefaultKeyForSearchTags, getNormalizedTags());
		editor.putString(DefaultKeyForInitialCalendar, _calendar.uid());
		editor.commit();
	}
	
	private void updateSyncFoodLayout() {
		if (_syncFoodButton.isSelected()) {
			// The row is re-inserted just after its anchor, wherever the anchor now sits.
			if (_syncFoodLayout.getParent() == null) {
				int index = _syncFoodLayoutParent.indexOfChild(_syncFoodPreviousLayout);
				_syncFoodLayoutParent.addView(_syncFoodLayout, index + 1);
			}
		} else {
			if (_syncFoodLayout.getParent() == _syncFoodLayoutParent)
				_syncFoodLayoutParent.removeView(_syncFoodLayout);
		}
	}


	private void updateFoodCalendarLayout() {
		TwitcalCalendar cal = _es.foodCalendar();
		// With no food calendar, the row keeps whatever it showed before.
		if (cal == null) return;

		_foodCalendarColor.setBackgroundColor(cal.color());
		_foodCalendarColor.setText(cal.colorInitials());
		_foodCalendarTitle.setText(cal.title());
	}

	
	private void updateSyncDurationText() {
		Resources r = getResources();
		_syncDurationText.setText(stringWithDuration(r, _es.syncDuration()));
	}

	private void updateAutoUpdateText() {
		int interval = _es.autoUpdateInterval();
		// Zero is shown as "None" here, rather than through AutoUpdater's label.
		if (interval == 0)
			_autoUpdateText.setText(R.string.None);
		else {
			Resources r = getResources();
			_autoUpdateText.setText(AutoUpdater.updateIntervalLabel(r, interval));
		}
	}


	private static String stringWithDuration(Resources r, int duration) {
		// 0 maps to "today", 7 to "a week ago", and any other count goes into the days-ago format,
		// so 30 gives the days-ago text for 30; the result is then wrapped in the "from" format.
		String s = duration == 0 ? r.getString(R.string.Today) :
			duration == 7 ? r.getString(R.string.aweekago) :
				r.getString(R.string._daysago, duration);

		return r.getString(R.string.from__, s);
	}
}
