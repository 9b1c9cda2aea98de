/*
 * Shows one calendar event, found by the uid passed in the intent, with its title, date,
 * recurrence, location, calendar, image, alarms, description and last save or update times.
 * onCreate sets up the CalendarManager if needed, finishes when the uid is missing or unknown, and
 * registers for change callbacks; onDestroy unregisters. onResume rebuilds every field each time.
 * Optional sections are detached when empty and re-inserted at the child indexes recorded in
 * onCreate. Rows for the last actions are pooled in two caches. The options menu hands delete,
 * edit and Evernote saving to ViewEventDialog, and the screen closes when its event changes or its
 * calendar is emptied.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.RecurrenceRule;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.view.ViewEventDialog;

import java.util.ArrayList;
import java.util.List;

public class ViewEventActivity extends Activity implements CalendarManager.EventChangeListener {

	private static final int FILL_PARENT = ViewGroup.LayoutParams.FILL_PARENT, WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Item ids for the options menu, matched in onOptionsItemSelected.
	 */
	private static final int MENU_DELETE = Menu.FIRST;
	private static final int MENU_EDIT = Menu.FIRST + 1;
	private static final int MENU_EVERNOTE = Menu.FIRST + 4;
	
	private TwitcalEvent _event;
	private CalendarManager _cm;
	private ViewGroup _detailLayout;
	private ImageView _imageView;
	private LinearLayout _alarmLayout;
	private TextView _alarmText;
	/**
	 * Child position of the alarm row in its parent, recorded before any removal so the row can be
	 * re-added in the same place.
	 */
	private int _alarmIndex;
	private ViewGroup _upperLayout;
	private TextView _descText;
	/**
	 * Position of the description view in the main layout. onResume also uses it as the start
	 * position for the last-action layout.
	 */
	private int _descIndex;
	/**
	 * The occurrence being shown. For recurring events it chooses the occurrence's times; it is
	 * also passed on for delete, edit and result handling.
	 */
	private long _startDate;
	private ViewGroup _mainLayout;
	
	private LinearLayout _lastActionDateTimeLayout;
	/**
	 * Rows and separators taken out of the last-action layout are kept here and reused before new
	 * views are built.
	 */
	private List<LinearLayout> _lastActionRowCache;
	private List<View> _lastActionSeparatorCache;
	
	/**
	 * Returns a cached row if one exists; otherwise it builds a horizontal row with three
	 * children: an icon, a weighted title and a date-time text. updateLastActionRow depends on
	 * that child order. Margins are 5 dp, so a density of 2.0 gives 10 px.
	 */
	private LinearLayout getLastActionRow() {
		LinearLayout llv;
		if (_lastActionRowCache != null && _lastActionRowCache.size() > 0) {
			llv = _lastActionRowCache.remove(0);
		} else {
			float density = getResources().getDisplayMetrics().density;
			int margin = (int)(density * 5);
			llv = new LinearLayout(this);
			llv.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams llpm = new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
			llpm.leftMargin = llpm.rightMargin = margin;
			llpm.topMargin = llpm.bottomMargin = margin;
			llv.setLayoutParams(llpm);
			
			//icon
			ImageView iv = new ImageView(this);
			llpm = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			llpm.gravity = Gravity.CENTER_VERTICAL;
			llpm.rightMargin = margin;
			iv.setLayoutParams(llpm);
			llv.addView(iv);
			
			//title
			TextView tv = new TextView(this);
			llpm = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			llpm.weight = 1;
			tv.setLayoutParams(llpm);
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(14);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			llv.addView(tv);
			
			//date-time
			tv = new TextView(this);
			tv.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
			tv.setTextColor(getResources().getColor(R.color.value_foreground));
			tv.setTextSize(14);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			llv.addView(tv);
		}
		
		return llv;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.view_event);
		
		_detailLayout = (ViewGroup)findViewById(R.id.ViewEventDetailLayout);
		_imageView = (ImageView)findViewById(R.id.ViewEventImage);
		_alarmLayout = (LinearLayout)findViewById(R.id.ViewEventAlarmLayout);
		_alarmText = (TextView)findViewById(R.id.ViewEventAlarmText);
		// The parent and index are recorded now, while the alarm row is still attached, because
		// onResume may detach it.
		_upperLayout = (ViewGroup) _alarmLayout.getParent();
		_alarmIndex = _upperLayout.indexOfChild(_alarmLayout);
		
		TextView tv = (TextView)findViewById(R.id.ViewEventLocationText);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		//for description
		_descText = (TextView)findViewById(R.id.ViewEventDescText);
		_mainLayout = (ViewGroup)_descText.getParent();
		_descIndex = _mainLayout.indexOfChild(_descText);
		
		_lastActionDateTimeLayout = (LinearLayout)findViewById(R.id.ViewEventLastActionLayout);
		// _cm must be ready before the extras are read, because it supplies the default start
		// date.
		_cm = CalendarManager.defaultCalendarManager();
		if (_cm == null) {
			// When no manager exists yet, the app is initialised here and events are loaded, so
			// eventByUid below can find the event.
			TwitcalMain.initializeHandler();
			TwitcalMain.initialize(getApplicationContext());
			_cm = CalendarManager.defaultCalendarManager();
			_cm.initEventArray(false);
		}
		
		Intent intent = getIntent();
		
		String uid = intent.getStringExtra("com.pelvonia.hyperion.event.uid");
		// Without a start-date extra, the date currently selected in the manager is used.
		_startDate = intent.getLongExtra("com.pelvonia.hyperion.startDate", _cm.selectedDate());
		
		if (uid == null || uid.length() == 0) {
			finish();
			return;
		}
		
		_event = _cm.eventByUid(uid);
		if (_event == null) {
			finish();
			return;
		}
		// Registered only after the event is found. eventChanged and allEventsInCalendarRemoved
		// then close this screen when the event is affected.
		_cm.addEventChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		_cm.removeEventChangeListener(this);
		super.onDestroy();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Profile settings are reloaded on every resume before the formatters below are used.
		CalendarProfile.initialize(this, getSharedPreferences("Twitcal.preference", MODE_PRIVATE));
		
		Resources res = getResources();
		TextView tv;
		
		tv = (TextView)findViewById(R.id.ViewEventTitleText);
		tv.setText(_event.summary());
		Drawable d = null;
		if (_event.ennoteId() != null) {
			d = getResources().getDrawable(R.drawable.icon_evernote_m);
		}
		tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				
		long dtstart, dtend;
		
		if (_event.isRecurrent()) {
			// For recurring events, the event's own dtstart and dtend are those of the first
			// occurrence, so the times are computed from _startDate. Index 0 holds the start and
			// index 1 the end.
			long[] startAndEnd = _event.getTimeForStart(_startDate);
			dtstart = startAndEnd[0];
			dtend = startAndEnd[1];
		} else {
			dtstart = _event.dtstart();
			dtend = _event.dtend();
		}
		
		boolean isAllDay = _event.allday();		
		// An event covering one day or less uses the "same day" formats, which show one date plus
		// start and end times.
		boolean isSameDay = (_event.eventDayCount() <= 1);
		
		/** GUI - Date/time label and value format **/
		String dateLbl, dateValueFormat;
		dateLbl = res.getString(isAllDay ? R.string.Thedate : R.string.Thedateandtime);
		if (isAllDay) {
			dateValueFormat = res.getString(isSameDay ? R.string.DateRange_Date_Same : R.string.DateRange_Date_Diff);
		}
		else {
			dateValueFormat = res.getString(isSameDay ? R.string.DateRange_Time_Same : R.string.DateRange_Time_Diff);
		}
		
		/** GUI - Date/time String [RIGHT] **/
		String dateVal1, dateVal2, dateVal3 = null;
		if (isAllDay) {
			dateVal1 = CalendarProfile.dayStringFromDate(dtstart);
			dateVal2 = CalendarProfile.dayStringFromAlldayDTEND(dtend);
		} else if (isSameDay) {
			dateVal1 = CalendarProfile.dayStringFromDate(dtstart);
			dateVal2 = CalendarProfile.startTimeStringFromDate(dtstart);
			dateVal3 = CalendarProfile.endTimeStringFromDate(dtend);
		} else {
			dateVal1 = CalendarProfile.dateTimeStringFromDate(dtstart);
			dateVal2 = CalendarProfile.dateTimeStringFromDate(dtend);
		}
		
		// The label is extended into a recurrence summary of the form: label, then in parentheses
		// the frequency, the months, the weekdays, a start date and an end. For example, interval
		// 2 uses the interval label, and months [1, 3] add the short names for indexes 0 and 2,
		// joined by a comma.
		if (_event.isRecurrent()) {
			RecurrenceRule recur = _event.recurrenceRule();
			StringBuilder s = new StringBuilder(dateLbl);
			s.append("   (");
			int interval = recur.interval();
			if (interval <= 1) {
				s.append(CalendarManager.labelStringForRecurFreq(recur.frequency()));
			} else {
				s.append(CalendarManager.labelStringForRecurInterval(recur.frequency(), interval));
			}
			List<Integer> months = recur.byMonths();
			if (months != null && months.size() > 0) {
				s.append(' ');
				boolean isFirst = true;
				for (int m : months) {
					if (isFirst) isFirst = false;
					else s.append(',');
					s.append(CalendarProfile.shortMonthStringFromIndex(m - 1));
				}
			}
			String byday = recur.localizedBYDAYString();
			if (byday != null) {
				s.append(' ').append(byday);
			}
			s.append(" - ");
			s.append(String.format(res.getString(R.string.from__), CalendarProfile.shortDayStringFromDate(_event.dtstart())));
			// A set end date wins over a count. A count of 1 or less adds nothing.
			if (recur.until() != 0) {
				s.append(" ").append(String.format(res.getString(R.string.until__), CalendarProfile.shortDayStringFromDate(recur.until())));
			} else if (recur.count() > 1) {
				int count = recur.count();
				String format = res.getString(R.string.__times);
				s.append(' ').append(String.format(format, count));
			}
			s.append(")");
			dateLbl = s.toString();
		}
		
		
		String loc = _event.location();
		CharSequence locs;
		if (loc == null) {
			locs = "";
		} else {
			StringBuilder sb = new StringBuilder();
			// The location becomes a link to a map search for the encoded text. The
			// LinkMovementMethod set in onCreate makes it clickable.
			String url = "http://maps.google.com/maps?q=" + Uri.encode(loc);
			IcsSerializer.AppendItemToHTML(sb, null, loc, url);
			locs = Html.fromHtml(sb.toString());
		}
		
		
		/** GUI - Date/time label [LEFT] **/
		tv = (TextView)findViewById(R.id.ViewEventDateLabel);
		tv.setText(dateLbl);
		
		/** GUI - Date/time value [RIGHT] **/
		tv = (TextView)findViewById(R.id.ViewEventDateText);
		// All three values are always passed. String.format ignores arguments its format does not
		// use, so one call serves every format chosen above.
		tv.setText(String.format(dateValueFormat, dateVal1, dateVal2, dateVal3));
		
		/** GUI - Location **/
		tv = (TextView)findViewById(R.id.ViewEventLocationText);
		tv.setText(locs);
		
		/** GUI - Calendar **/
		tv = (TextView)findViewById(R.id.ViewEventCalendarText);
		tv.setText(_event.calendar().title());
		tv = (TextView)findViewById(R.id.ViewEventCalendarColor);
		tv.setBackgroundColor(_event.calendar().color());
		tv.setText(_event.calendar().colorInitials());
		
		/** GUI - Image **/
		Bitmap bitmap = _event.imageType() == null ? null : _event.loadImage();
		// The image view goes back at the end of the detail layout, because no index is recorded
		// for it.
		if (bitmap == null) {
			if (_imageView.getParent() == _detailLayout)
				_detailLayout.removeView(_imageView);
		} else {
			if (_imageView.getParent() == null)
				_detailLayout.addView(_imageView);
			_imageView.setImageBitmap(bitmap);
		}
		
		/** GUI - Alarm **/
		if (_event.alarms() == null) {
			if (_alarmLayout.getParent() == _upperLayout) {
				_upperLayout.removeView(_alarmLayout);
			}
		} else {
			if (_alarmLayout.getParent() == null) {
				_upperLayout.addView(_alarmLayout, _alarmIndex);
			}
			_alarmText.setText(TwitcalEvent.localizedAlarmsDescription(_event.alarms()));
		}

		//for Description
		int nextChildIndex = _descIndex;
    	String desc = _event.desc();
		if (desc == null || desc.trim().length() == 0) {
			if (_descText.getParent() == _mainLayout)
				_mainLayout.removeView(_descText);
		} else {
			if (_descText.getParent() == null)
				_mainLayout.addView(_descText, nextChildIndex);
			nextChildIndex++;
			_descText.setText(desc);
		}
		
		/** GUI - last save/update **/
		long[] vals = new long[4];
		int[] imgs = new int[vals.length];
		int[] labels = new int[vals.length];
		
		// Entries are packed from index 0. For example, with only an update time, index 0 holds
		// the update values and actionCount is 1.
		int actionCount = 0;
		if (_event.lastSaved() != 0) {
			vals[actionCount] = _event.lastSaved();
			imgs[actionCount] = R.drawable.icon_evernote_s;
			labels[actionCount] = R.string.LastSaved;
			actionCount++;
		}
		if (_event.lastUpdated() != 0) {
			vals[actionCount] = _event.lastUpdated();
			imgs[actionCount] = R.drawable.icon_facebook_s;
			labels[actionCount] = R.string.LastUpdated;
			actionCount++;
		}
		
		if (actionCount == 0) {
			if (_lastActionDateTimeLayout.getParent() == _mainLayout)
				_mainLayout.removeView(_lastActionDateTimeLayout);
		} else {
			if (_lastActionDateTimeLayout.getParent() == null) {
				_mainLayout.addView(_lastActionDateTimeLayout, nextChildIndex);
			}
			
			// rows sit at even child indexes, separators between them
			LinearLayout llv;
			// Existing children are reused where present. For a new row after the first, a
			// separator is appended first. With an empty layout and two actions, this gives row 0,
			// separator 1 and row 2.
			for (int i = 0 ; i < actionCount ; i++) {
				int childIndex = 2 * i;
				if (childIndex < _lastActionDateTimeLayout.getChildCount()) {
					llv = (LinearLayout)_lastActionDateTimeLayout.getChildAt(childIndex);
				} else {
					if (i != 0) {
						View v = getLastActionSeparator();
						_lastActionDateTimeLayout.addView(v);
					}
					llv = getLastActionRow();
					_lastActionDateTimeLayout.addView(llv);
				}
				
				updateLastActionRow(llv, vals[i], imgs[i], labels[i]);
			}
			
			// move surplus rows and the separators before them (after them, with no row left)
			// into the caches
			int childIndex = 2 * actionCount;
			// Worked example: the layout holds row, separator, row and actionCount is now 1.
			// childIndex is 2 and separatorIndex is 1, so the second row and then the separator
			// are moved into the caches. The count drops to 1 and the loop ends.
			int separatorIndex = actionCount > 0 ? childIndex - 1 : childIndex;
			while (childIndex < _lastActionDateTimeLayout.getChildCount()) {
				llv = (LinearLayout)_lastActionDateTimeLayout.getChildAt(childIndex);
				_lastActionDateTimeLayout.removeViewAt(childIndex);
				if (_lastActionRowCache == null)
					_lastActionRowCache = new ArrayList<LinearLayout>();
				_lastActionRowCache.add(llv);
				
				if (separatorIndex < _lastActionDateTimeLayout.getChildCount()) {
					View v = _lastActionDateTimeLayout.getChildAt(separatorIndex);
					_lastActionDateTimeLayout.removeViewAt(separatorIndex);
					if (_lastActionSeparatorCache == null)
						_lastActionSeparatorCache = new ArrayList<View>();
					_lastActionSeparatorCache.add(v);
				}
			}
		}
	}
	
	/**
	 * Returns a cached separator, or builds a full-width divider 2 dp high, which is 3 px at
	 * density 1.5.
	 */
	private View getLastActionSeparator() {
		View v;
		if (_lastActionSeparatorCache != null && _lastActionSeparatorCache.size() > 0) {
			v = _lastActionSeparatorCache.remove(0);
		} else {
			float scale = getResources().getDisplayMetrics().density;
			int dividerHeight = (int)(2 * scale);
			v = new View(this);
			v.setLayoutParams(new LinearLayout.LayoutParams(FILL_PARENT, dividerHeight));
			v.setBackgroundResource(R.color.light_gray_separator);
		}
		return v;
	}
	
	/**
	 * Expects the child layout built by getLastActionRow: icon at 0, label at 1, time at 2.
	 */
	private void updateLastActionRow(LinearLayout llv, long val, int img, int label) {
		ImageView iv = (ImageView)llv.getChildAt(0);
		iv.setImageResource(img);
		TextView tv = (TextView)llv.getChildAt(1);
		tv.setText(label);
		tv = (TextView)llv.getChildAt(2);
		tv.setText(CalendarProfile.shortDateTimeStringFromDate(val));
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt each time it is prepared, so items are not added twice.
		menu.clear();
		menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.Delete).setIcon(R.drawable.icon_delete);
		menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.Edit).setIcon(R.drawable.icon_edit);
		menu.add(Menu.NONE, MENU_EVERNOTE, Menu.NONE, R.string.SaveToEvernote).setIcon(R.drawable.icon_evernote);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE:
			ViewEventDialog.doRemoveEvent(this, _event, _startDate);
			return true;
		case MENU_EDIT:
			TwitcalMain.startEditEventActivity(this, _event, _startDate);
			return true;
		case MENU_EVERNOTE:
			ViewEventDialog.doSaveEventToEvernote(this, _event);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void imageClicked(View v) {
		ViewEventDialog.doViewImage(this, _event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The bitmap is recycled and the view cleared while paused. onResume loads the image
		// again, so the bitmap memory is not held in the background. The cast relies on
		// setImageBitmap having set the drawable.
		if (_imageView.getDrawable() != null) {
			((BitmapDrawable)_imageView.getDrawable()).getBitmap().recycle();
			_imageView.setImageDrawable(null);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ViewEventDialog.processViewEventActivityResult(this, _event, _startDate, requestCode, resultCode, data);
	}
	
	@Override
	public void eventChanged(CalendarManager.EventChangeEvent ev) {
		if (ev.hasEvent(_event)) {
			finish();
		}
	}
	
	@Override
	public void allEventsInCalendarRemoved(CalendarManager.EventChangeEvent ev) {
		if (ev.hasEvent(_event)) {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// When this screen is the only one in its task, Back opens the main activity before
		// finishing, so the user lands in the app instead of leaving it.
		if (isTaskRoot()) {
			Intent i = new Intent(getApplicationContext(), TwitcalMain.class);
			i.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(i);
			finish();
			
		} else {
			super.onBackPressed();
		}
	}
    
}
