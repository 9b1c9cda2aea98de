/*
 * Shows the calendars from CalendarManager in a draggable list and runs in one of four modes, set
 * from the launching intent and the options menu. The modes are picking a calendar to return,
 * opening calendars in the editor, reordering them by drag, and picking a calendar for an external
 * event named by the from extra. _mode drives the title, the menu items, what a row tap does and
 * the icon on each row button, so every mode change is followed by updateTitle and
 * reloadCalendars. Drops go to the manager and the rows are rebuilt from it, and the editor runs
 * under request code 5 so its successful result reloads the list.
 */
package com.pelvonia.hyperion.activity;

import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.view.DraggableListView;

public class ListCalendarActivity extends Activity 
	implements DraggableListView.DropListener
{
	/**
	 * Values held in _mode; SELECT_FOR_DOWNLOAD is set only in onCreate, and the menu never offers
	 * the edit toggle that would leave it.
	 */
	private static final int SELECT_MODE = 0;
	private static final int EDIT_MODE = 1;

	private static final int REORDER_MODE = 2;
	private static final int SELECT_FOR_DOWNLOAD = 3;
	
	/**
	 * Item ids for the options menu, matched in onOptionsItemSelected.
	 */
	private static final int MENU_ADD = Menu.FIRST;
	private static final int MENU_EDIT = Menu.FIRST + 1;
	
	private CalendarManager _cm;
	
	private TextView _titleText;

	private DraggableListView _calendarListView;
	
	private ListCalendarAdapter _calendarListAdapter;
	
	private int _mode;
	
	/**
	 * Uid of the currently chosen calendar, ticked in the select modes; its presence with no event
	 * source selects SELECT_MODE.
	 */
	private String _calendarUid;
	/**
	 * When true, SELECT_MODE lists only containableCalendars().
	 */
	private boolean _onlyUserCalendars;
	
	private String _eventFrom;
	private String _eventSummary;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_calendar);

		_cm = CalendarManager.defaultCalendarManager();
		
		_calendarListAdapter = new ListCalendarAdapter(this);
		_calendarListView = (DraggableListView) findViewById(R.id.CalendarListView);
		_calendarListView.setAdapter(_calendarListAdapter);

		Intent intent = getIntent();
		_calendarUid = intent.getStringExtra("com.pelvonia.hyperion.calendar.uid");
		
		_onlyUserCalendars = intent.getBooleanExtra("com.pelvonia.hyperion.calendar.containable", false);
		
		_eventFrom = intent.getStringExtra("com.pelvonia.hyperion.event.from");
		_eventSummary = intent.getStringExtra("com.pelvonia.hyperion.event.summary");
		if (_eventSummary == null) {
			_eventSummary = "";
		}
		
		// A null or empty from extra means an ordinary list, so the download header and the button
		// bar are removed from the layout. For example, uid "abc" with no from gives SELECT_MODE,
		// and neither extra gives EDIT_MODE.
		if (_eventFrom == null || _eventFrom.length() == 0) {
			if (_calendarUid != null) { // Select mode
				_mode = SELECT_MODE;
			}
			else { // Edit/Reorder mode
				_mode = EDIT_MODE;
			}
			
			_titleText = (TextView) findViewById(R.id.CalendarListTitle);

			View layout = findViewById(R.id.CalendarListHeaderLayout);
			((ViewGroup)layout.getParent()).removeView(layout);
			
			layout = findViewById(R.id.ListCalendarButtonLayout);
			((ViewGroup)layout.getParent()).removeView(layout);
		}
		else { // Select mode for downloading external event
			// In this mode the plain title view shows the downloading caption, and the header
			// caption becomes the view updateTitle writes to.
			_mode = SELECT_FOR_DOWNLOAD;
			
			String from = _eventFrom;
			_titleText = (TextView) findViewById(R.id.CalendarListHeaderCaptionText);
			TextView textView = (TextView) findViewById(R.id.CalendarListTitle);
			textView.setText(R.string.DownloadingEvents);
			
			Resources r = getResources();
			// Both strings are formatted with the source and joined by a newline.
			String message = r.getString(R.string.Youvegotneweventfrom___, from) + "\n" + 
						r.getString(R.string.SelectpermanentCalendarfor__sevents_, from);
			textView = (TextView) findViewById(R.id.CalendarListHeaderMessageText);
			textView.setText(message);
			
			textView = (TextView) findViewById(R.id.CalendarListHeaderFromText);
			textView.setText(from);
			
			textView = (TextView) findViewById(R.id.CalendarListHeaderTitleText);
			textView.setText(_eventSummary);
		}
		
		// Runs after _mode and _titleText are set, since the list filter and the title both depend
		// on them.
		reloadCalendars();
		updateTitle();
	}

    /**
     * Maps _mode to a title string; the two select modes share one title.
     */
    private void updateTitle() {
    	int resId;
    	if (_mode == SELECT_MODE) {
    		resId = R.string.SelectaCalendar;
    	}
    	else if (_mode == EDIT_MODE) {
    		resId = R.string.Calendars;
    	}
    	else if (_mode == REORDER_MODE) {
    		resId = R.string.ReorderCalendars;
    	}
    	else { // SELECT_FOR_DOWNLOAD
    		resId = R.string.SelectaCalendar;
    	}
    	
        _titleText.setText(resId);
    }

    /**
     * Finishes with RESULT_OK and no data, unlike a row pick, which returns a uid.
     */
    public void endEdit(View view) {
    	setResult(Activity.RESULT_OK);
    	finish();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case MENU_ADD:
    		Intent intent = new Intent(this, EditCalendarActivity.class);
    		startActivityForResult(intent, 5);
    		return true;
    		
    	case MENU_EDIT:
    		// The edit item toggles listing and reordering: select and reorder go to edit with
    		// dragging off, and edit goes to reorder with this activity as drop listener.
    		if (_mode == SELECT_MODE || _mode == REORDER_MODE) {
    			_mode = EDIT_MODE;
    			_calendarListView.setDropListener(null);
    		}
    		else if (_mode == EDIT_MODE) {
    			_mode = REORDER_MODE;
    			_calendarListView.setDropListener(this);
    		}
    		updateTitle();
    		// Rows are rebuilt so each row button shows the icon for the new mode, and so rows match
    		// the manager's indices for dragging.
    		reloadCalendars();
    		return true;

    	default:
    		return super.onOptionsItemSelected(item);
    	}
    }

    /**
     * The containable flag limits only the picker; the other modes list every calendar in the
     * manager's order, which drop() relies on.
     */
    private void reloadCalendars() {
    	// Clears before refilling so rows are not duplicated.
    	_calendarListAdapter.clear();
    	List<TwitcalCalendar> calendars = _mode == SELECT_MODE && _onlyUserCalendars
    			? _cm.containableCalendars() : _cm.calendarArray();
    	for (TwitcalCalendar cal : calendars) {
    		_calendarListAdapter.add(cal);
    	}
    }

	@Override
	public void drop(int from, int to) {
		// Moves the calendar in the manager first, then rebuilds every row from the manager's new
		// order.
		_cm.moveCalendarFromIndex(from, to);
		reloadCalendars();
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt each time the menu is about to show, so items follow the current mode;
		// SELECT_FOR_DOWNLOAD gets only Add, edit mode's toggle reads Reorder and reorder mode's
		// reads Edit.
		menu.clear();
		menu.add(0, MENU_ADD, 0, R.string.AddCalendar).setIcon(R.drawable.icon_add);

		if (_mode == SELECT_MODE) {
			menu.add(0, MENU_EDIT, 0, R.string.EditCalendars).setIcon(R.drawable.icon_edit);
		}
    	else if (_mode == EDIT_MODE || _mode == REORDER_MODE) {
			menu.add(0, MENU_EDIT, 0, _mode==EDIT_MODE? R.string.ReorderCalendars : R.string.EditCalendars)
					.setIcon(R.drawable.icon_edit);
		}

		return true;
    }

    private void calendarClicked(TwitcalCalendar calendar) {
		// The select modes return a choice and only edit mode opens the editor. Clicks in reorder
		// mode do nothing here.
		if (_mode == SELECT_MODE || _mode == SELECT_FOR_DOWNLOAD) {
			// The result reuses the launching intent, so its other extras go back with the uid
			// extra replaced by the picked calendar's.
			Intent intent = getIntent();
			intent.putExtra("com.pelvonia.hyperion.calendar.uid", calendar.uid());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		else if (_mode == EDIT_MODE) {
			Intent intent = new Intent(this, EditCalendarActivity.class);
			intent.putExtra("com.pelvonia.hyperion.calendar.uid", calendar.uid());
			startActivityForResult(intent, 5);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only a successful editor result reloads; a cancelled edit leaves the rows as they are.
    	if (requestCode == 5 && resultCode == Activity.RESULT_OK){
    		reloadCalendars();
    	}
    }

	/**
	 * Finishes with RESULT_CANCELED and no data.
	 */
	public void cancelEdit(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Rows are added by reloadCalendars and built in getView, so the 0 resource id passed to super
	 * is never inflated.
	 */
	private class ListCalendarAdapter extends ArrayAdapter<TwitcalCalendar> {
		private LayoutInflater _inflator;
		
		public ListCalendarAdapter(Context context) {
			super(context, 0);
			_inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled rows are reused; every view below is reset so a row keeps nothing from its
			// previous item.
			if (view == null) {
				view = _inflator.inflate(R.layout.calendar_row, null);
			}

			final TwitcalCalendar item = getItem(position);
			// One listener serves both the row and its button; item is captured final so each row
			// reports its own calendar.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the row itself is tapped, its ImageButton children are marked selected
					// before the click is handled.
					if (v instanceof LinearLayout) {
						LinearLayout layout = (LinearLayout)v;
						for (int i = 0; i < layout.getChildCount(); i++) {
							View subView = layout.getChildAt(i);
							if (subView instanceof ImageButton) {
								((ImageButton)subView).setSelected(true);
							}
						}
					}
					calendarClicked(item);
				}
			};

			TextView colorView = (TextView) view.findViewById(R.id.CalendarRowColor);
			colorView.setBackgroundColor(item.color());
			colorView.setGravity(Gravity.CENTER);
			colorView.setText(item.colorInitials());
			
			TextView textView = (TextView) view.findViewById(R.id.CalendarRowText);
			textView.setText(item.title());
			
			view.setClickable(true);
			view.setOnClickListener(listener);
			
			ImageButton button = (ImageButton) view.findViewById(R.id.CalendarRowButton);
			// In the select modes only the row whose uid equals _calendarUid shows a tick; with a
			// null _calendarUid no row does, since equals(null) is false.
			if (_mode == SELECT_FOR_DOWNLOAD || _mode == SELECT_MODE) {
				button.setImageResource(item.uid().equals(_calendarUid)? R.drawable.icon_tick: R.color.transparent);
			}
			else if (_mode == EDIT_MODE) {
				button.setImageResource(R.drawable.ic_arrow);
			}
			else {
				button.setImageResource(R.drawable.icon_order);
			}
			button.setOnClickListener(listener);
			
			return view;
		}
	}
}
