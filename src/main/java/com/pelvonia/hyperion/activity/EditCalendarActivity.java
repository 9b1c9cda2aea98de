/*
 * Shows one calendar's title, color and recipients, and lets the user edit, delete or fully resync
 * it. onCreate loads the calendar named by the uid extra, where a missing uid means a new
 * calendar, and copies its fields into the _calendarDict map. endEdit and the color picker update
 * that map, and CalendarManager.updateCalendar saves it. _mode switches between view and edit:
 * updateMode swaps the title widget and shows or hides the color button and the button bar, and
 * the options menu is filled only in view mode. The color is chosen in a separate activity under
 * request code 6, whose result arrives in onActivityResult.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.client.AndroidServer;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.client.HTTPRequester;
import com.pelvonia.hyperion.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditCalendarActivity extends Activity {
	/**
	 * View mode shows read-only text. Edit mode shows the editable title, the color button and the
	 * OK/cancel bar.
	 */
	private static final int VIEW_MODE = 0;
	private static final int EDIT_MODE = 1;

	/* Option Menu */
	private static final int MENU_EDIT = Menu.FIRST;
	private static final int MENU_DELETE = Menu.FIRST + 1;
	private static final int MENU_SYNC = Menu.FIRST + 2;

	private LinearLayout _titleLayout;
	private LinearLayout _colorLayout;
	private LinearLayout _mainLayout;
	private EditText _titleEditText;
	private TextView _titleTextView;
	private View _colorMoreButton;
	/**
	 * Shared manager used to look up, build the dict for, update and remove calendars.
	 */
	private CalendarManager _cm;
	/**
	 * Null for a new calendar. After endEdit it holds the calendar returned by updateCalendar.
	 */
	private TwitcalCalendar _calendar;
	/**
	 * Working copy of the calendar's "title", "recipients" and "color". Edits go here and are
	 * saved only in endEdit.
	 */
	private Map<String, Object> _calendarDict;
	private int _mode;
	private View _buttonsLayout;

	/* 캘린더 삭제 기능 */
	private void deleteCalendar() {
		// The two-way choice appears only when a Google account is signed in and the calendar
		// syncs outward. Otherwise a plain OK/Cancel alert removes only the local calendar.
		if (GoogleServer.defaultServer().isSignedIn()
				&& _calendar.isOutboundSyncEnabled()) {
			final Dialog dialog = new Dialog(EditCalendarActivity.this);

			dialog.setContentView(R.layout.vertical_buttons);
			dialog.setTitle(R.string.RemoveCalendar);

			Resources res = getResources();
			String message = res
					.getString(R.string.Areyousuretoremovethecalendarandallofeventsinit_)
					+ "\n"
					+ res.getString(R.string.ItsyncswithGoogleCalendar_Doyouremovebothofthem_);

			((TextView) dialog.findViewById(R.id.VerticalButtonsText))
					.setText(message);

			// The shared vertical_buttons layout has four buttons. This dialog uses buttons 1, 2
			// and 4 and removes button 3 from its parent.
			Button button1 = (Button) dialog.findViewById(R.id.VerticalButton1), button2 = (Button) dialog
					.findViewById(R.id.VerticalButton2), button3 = (Button) dialog
					.findViewById(R.id.VerticalButton3), button4 = (Button) dialog
					.findViewById(R.id.VerticalButton4);

			button1.setText(R.string.OnlyTwitCalCalendar);
			button1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();

					// Passes false for the option labelled as only the TwitCal calendar. button2
					// passes true for the option labelled to remove both.
					_cm.removeCalendar(_calendar, false);

					// RESULT_OK without data tells the caller something changed, and the screen
					// closes because the calendar is gone.
					setResult(RESULT_OK);
					finish();
				}
			});

			button2.setText(R.string.RemoveBothCalendars);
			button2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();

					_cm.removeCalendar(_calendar, true);

					setResult(RESULT_OK);
					finish();
				}
			});

			((ViewGroup) button3.getParent()).removeView(button3);

			button4.setText(R.string.Cancel);
			button4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.cancel();
				}
			});

			dialog.setCancelable(true);
			dialog.show();
		} else {
			(new AlertDialog.Builder(this))
					.setTitle(R.string.RemoveCalendar)
					.setMessage(
							R.string.Areyousuretoremovethecalendarandallofeventsinit_)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									_cm.removeCalendar(_calendar, false);

									setResult(RESULT_OK);
									finish();
								}
							})
					.setNegativeButton(R.string.Cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).setCancelable(true).show();
		}
	}

	/* Sync 기능 */
	private void executeFullSync() {
		// Checked before any dialog is built, so no sync option is offered while offline.
		if (!HTTPRequester.networkEnabled()) {
			DialogUtil.showAlertDialog(this,
					R.string.TheInternetconnectionappearstobeoffline_);

			return;
		}

		final Dialog dialog = new Dialog(EditCalendarActivity.this);

		dialog.setContentView(R.layout.vertical_buttons);
		dialog.setTitle(R.string.ExecuteFullSync);

		int contentId;

		// The checks run Evernote food first, then Android. Any other calendar is treated as a
		// Google calendar here and in the handlers below.
		if (_calendar.isEvernoteFoodCalendar())
			contentId = R.string.AreyousuretoreplacealllocaleventswiththeEvernoteFoodnotes;
		else if (_calendar.isAndroidCalendar())
			contentId = R.string.Areyousuretoreplacealllocalevents;
		else
			contentId = R.string.Areyousuretoreplacealleventswiththeothersynccalendarevents_;


		((TextView) dialog.findViewById(R.id.VerticalButtonsText))
				.setText(contentId);

		Button button1 = (Button) dialog.findViewById(R.id.VerticalButton1), button2 = (Button) dialog
				.findViewById(R.id.VerticalButton2), button3 = (Button) dialog
				.findViewById(R.id.VerticalButton3), button4 = (Button) dialog
				.findViewById(R.id.VerticalButton4);

		// Uses the same three-way split as the message: Evernote food and Android calendars simply
		// resync, and other calendars are overwritten from Google.
		button1.setText(_calendar.isEvernoteFoodCalendar()
				|| _calendar.isAndroidCalendar() ? R.string.Resync
				: R.string.GoogleCalendaroverwrites);
		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();

				if (_calendar.isEvernoteFoodCalendar()) 
					EvernoteServer.defaultServer().resyncFoodCalendar();
				else if (_calendar.isAndroidCalendar())
					AndroidServer.defaultServer().resetAndSyncCalendar(_calendar);
				else 
					GoogleServer.defaultServer().resetAndSyncCalendar(
							_calendar);

				setResult(RESULT_OK);
				finish();
			}
		});

		// The reverse direction, where local data overwrites Google, is offered only for other
		// calendars with outbound sync on. Otherwise the button is removed, leaving button1 and
		// Cancel.
		if (_calendar.isEvernoteFoodCalendar() || _calendar.isAndroidCalendar()
				|| !_calendar.isOutboundSyncEnabled())
			((ViewGroup) button2.getParent()).removeView(button2);
		else {
			button2.setText(R.string.TwitCalCalendaroverwrites);
			button2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();

					GoogleServer.defaultServer().reverseSyncCalendar(_calendar);

					setResult(RESULT_OK);
					finish();
				}
			});
		}

		((ViewGroup) button3.getParent()).removeView(button3);

		button4.setText(R.string.Cancel);
		button4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});

		dialog.setCancelable(true);
		dialog.show();
	}

	/* Mode Update */
	private void updateMode() {
		// Both title widgets are detached before one is re-added, because addView fails for a view
		// that already has a parent. Removing a view that is not a child does nothing. Each
		// re-added view is appended at the end of its layout.
		_titleLayout.removeViewInLayout(_titleTextView);
		_titleLayout.removeViewInLayout(_titleEditText);
		_titleLayout
				.addView(_mode == EDIT_MODE ? _titleEditText : _titleTextView);

		/* 더보기 버튼 출력 */
		_colorLayout.removeViewInLayout(_colorMoreButton);
		if (_mode == EDIT_MODE)
			_colorLayout.addView(_colorMoreButton);

		/* 버튼 컨테이너 출력 */
		_mainLayout.removeViewInLayout(_buttonsLayout);
		if (_mode == EDIT_MODE)
			_mainLayout.addView(_buttonsLayout);
	}

	public void endEdit(View view) {
		String title = _titleEditText.getText().toString();

		// Only an empty string is rejected; the title is not trimmed, so a title of spaces passes.
		// The alert keeps the screen open for correction.
		if (title.length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.Pleasefillthecalendartitle);
			builder.show();

			return;
		}

		_calendarDict.put("title", title);
		// The addresses the calendar is shared with, separated by commas.
		List<String> recipients = new ArrayList<String>();
		// Entries that are blank after trimming are dropped. For example, "ann, ,bob " gives
		// ["ann", "bob"]. onCreate joins the list back with plain commas.
		for (String recipient : ((EditText) findViewById(R.id.EditCalendarRecipientsText)).getText().toString().split(","))
			if (recipient.trim().length() > 0)
				recipients.add(recipient.trim());
		_calendarDict.put("recipients", recipients);
		// For a new calendar _calendar was null, so the calendar returned here is what supplies
		// the uid below.
		_calendar = _cm.updateCalendar(_calendar, _calendarDict);

		Intent intent = getIntent();
		// The caller gets the uid back under the same extra key that onCreate reads.
		intent.putExtra("com.pelvonia.hyperion.calendar.uid", _calendar.uid());

		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_calendar);

		_titleLayout = (LinearLayout) findViewById(R.id.EditCalendarTitleLayout);
		_titleTextView = (TextView) findViewById(R.id.EditCalendarTitleText);
		_titleEditText = (EditText) findViewById(R.id.EditCalendarTitleEditText);
		_colorLayout = (LinearLayout) findViewById(R.id.EditCalendarColorLayout);
		_colorMoreButton = findViewById(R.id.EditCalendarColorMoreButton);
		_mainLayout = (LinearLayout) findViewById(R.id.EditCalendarLayout);
		_buttonsLayout = findViewById(R.id.EditCalendarButtonLayout);

		_cm = CalendarManager.defaultCalendarManager();

		Intent intent = getIntent();
		String uid = intent.getStringExtra("com.pelvonia.hyperion.calendar.uid");

		// Without a uid, _calendar stays null and newCalendarDict receives null.
		if (uid != null)
			_calendar = _cm.calendarByUid(uid);

		_calendarDict = _cm.newCalendarDict(_calendar);

		Button okButton = (Button) findViewById(R.id.EditCalendarOKButton);

		/* 캘린더가 new 로 만들어진 경우 */
		if (_calendar == null) {
			// New calendars open straight in edit mode with an Add button. Existing ones open
			// read-only with a Change button.
			_mode = EDIT_MODE;
			okButton.setText(R.string.Add);
		} else {
			_mode = VIEW_MODE;
			okButton.setText(R.string.Change);
		}

		// Runs after _mode is set, because it reads _mode to choose which views to attach.
		updateMode();

		String title = (String) _calendarDict.get("title");

		if (title != null) {
			_titleTextView.setText(title);
			_titleEditText.setText(title);
		}
		// Unchecked cast: the map is expected to hold a List of strings under "recipients", the
		// same shape endEdit stores.
		List<String> recipients = (List<String>) _calendarDict.get("recipients");
		if (recipients != null)
			((EditText) findViewById(R.id.EditCalendarRecipientsText)).setText(TextUtils.join(",", recipients));
		// updateColor unboxes "color", so the map must hold an Integer there even for a new
		// calendar.
		updateColor();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so items are cleared first to avoid duplicates. In edit
		// mode the menu stays empty.
		menu.clear();

		if (_mode == VIEW_MODE) {
			menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.EditCalendars)
					.setIcon(R.drawable.icon_edit);

			// In view mode _calendar is non-null, since onCreate picks view mode only for an
			// existing calendar. Full sync is listed only for the three calendar kinds that
			// executeFullSync branches on.
			if (_calendar.isGoogleCalendar()
					|| _calendar.isEvernoteFoodCalendar() || _calendar.isAndroidCalendar())
				menu.add(Menu.NONE, MENU_SYNC, Menu.NONE,
						R.string.ExecuteFullSync).setIcon(R.drawable.icon_edit);

			menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.RemoveCalendar)
					.setIcon(R.drawable.icon_delete);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public void startSelectColor(View view) {
		/* 캘린더 색을 변경할 수 있는 조건 */
		if (_mode != EDIT_MODE)
			return;

		Intent intent;

		/* Linear Layout 의 Background 색 설정 */
		_colorLayout.setBackgroundResource(R.color.menu_selected_background);
		// Highlights the color row while the picker is open. onResume clears the highlight when
		// this screen comes back.
		_colorMoreButton.setSelected(true);

		// Google calendars get their own picker. Both pickers use request code 6 and the same
		// extra, so onActivityResult handles either.
		if (_calendar != null && _calendar.isGoogleCalendar())
			intent = new Intent(this, GoogleColorSelectActivity.class);
		else
			intent = new Intent(this, ColorSelectActivity.class);

		/* Intent 에 현재 설정된 색 값 입력 */
		intent.putExtra("com.pelvonia.hyperion.colorValue",
				((Integer) _calendarDict.get("color"))
						.intValue());
		startActivityForResult(intent, 6);
	}

	/* 색 표시 갱신 */
	private void updateColor() {
		/* Dictionary calendar 에 color 필드 */
		Integer color = (Integer) _calendarDict.get("color");

		TextView view = (TextView) findViewById(R.id.EditCalenadrColorView);

		view.setBackgroundColor(color.intValue());
		// Empty for a new calendar, which has no initials yet.
		view.setText(_calendar == null ? "" : _calendar.colorInitials());
	}

	public void cancelEdit(View view) {
		// Leaves any _calendarDict edits unsaved; only endEdit writes them through the manager.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		/* 색 선택 화면에서 결과를 받은 경우 */
		if (requestCode == 6
				&& resultCode == RESULT_OK) {
			/* Intent 로 넘겨 온 색 변수 */
			int color = data.getIntExtra("com.pelvonia.hyperion.colorValue", 0);

			/* 파라미터로 넘어온 색으로 변경 */
			findViewById(R.id.EditCalenadrColorView).setBackgroundColor(color);
			// Stored as an autoboxed Integer, which the (Integer) casts in updateColor and
			// startSelectColor expect. The initials text is left unchanged.
			_calendarDict.put("color", color);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EDIT:
			/* 뷰 모드에서 수정 할 수 있도록 Edit 모드로 변경 */
			_mode = EDIT_MODE;
			// From here on onPrepareOptionsMenu builds an empty menu, since only view mode adds
			// items.
			updateMode();

			return true;

		case MENU_DELETE:
			deleteCalendar();

			return true;

		case MENU_SYNC:
			executeFullSync();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears the row highlight and the button state set in startSelectColor. This also runs
		// on first start, where it has no effect.
		_colorLayout.setBackgroundResource(0);
		_colorMoreButton.setSelected(false);
	}
}
