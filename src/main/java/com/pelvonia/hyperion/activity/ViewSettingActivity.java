/*
 * Lets the user edit calendar display settings: the day view's first and last hour, how many days
 * the landscape day view shows, the first weekday of the week and month views, and whether
 * holidays are shown. onCreate copies the current values from CalendarProfile into fields. Each
 * edit method opens a single-choice dialog; the pick updates a field and refreshes its label, and
 * nothing reaches CalendarProfile before endEdit. endEdit writes the fields back, saves the
 * profile to the "Twitcal.preference" file and finishes with RESULT_OK, while cancelEdit and the
 * back key finish with RESULT_CANCELED and drop the edits.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.view.SwitchButton;

import java.util.Calendar;

public class ViewSettingActivity extends Activity
{
	/**
	 * The ranges offered in the start-hour and end-hour dialogs, both ends inclusive: 11 start
	 * choices (0 to 10) and 9 end choices (16 to 24).
	 */
	private static final int MIN_START_HOUR = 0;
	private static final int MAX_START_HOUR = 10;
	private static final int MIN_END_HOUR   = 16;
	private static final int MAX_END_HOUR   = 24;

	/**
	 * Localized weekday names indexed 0 to 6 from Sunday, so a stored weekday d of 1 to 7 maps to
	 * index d - 1.
	 */
	private String[] _dayOfWeeks;
	
	/**
	 * Working copies of the settings; they change only through the dialogs and are written to
	 * CalendarProfile only in endEdit.
	 */
	private int _startHour;
	private int _endHour;
	private int _daysInLandscapeDayView;
	private int _firstDayOfWeekInWeekView;
	private int _firstDayOfWeekInMonthView;
	/**
	 * Its selected state is the pending show-holidays choice and is toggled by the click listener
	 * set in onCreate.
	 */
	private SwitchButton _showHolidaysButton;

	private void updateDayViewFields()
	{
		TextView text = (TextView) findViewById(R.id.ViewSettingStartTimeText);
		text.setText(this.startTimeString(_startHour));

		text = (TextView) findViewById(R.id.ViewSettingEndTimeText);
		text.setText(this.endTimeString(_endHour));

		text = (TextView) findViewById(R.id.ViewSettingLandscapeDaysText);
		text.setText(String.valueOf(_daysInLandscapeDayView));
	}

	private void updateWeekViewFields()
	{
		TextView text = (TextView) findViewById(R.id.ViewSettingWeekStartDayText);
		text.setText(this.dayOfWeekString(_firstDayOfWeekInWeekView));
	}

	private void updateMonthViewFields()
	{
		TextView text = (TextView) findViewById(R.id.ViewSettingMonthStartDayText);
		text.setText(this.dayOfWeekString(_firstDayOfWeekInMonthView));
	}

	/**
	 * Nothing has been written to CalendarProfile yet, so finishing here discards every pending
	 * edit.
	 */
	public void cancelEdit(View v)
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	public void endEdit(View v)
	{
		// The values go into the profile first and are then saved through the editor, so the
		// stored preferences match what the rest of the app now reads from CalendarProfile.
		CalendarProfile.setDayStartHour(         _startHour);
		CalendarProfile.setDayEndHour(           _endHour);
		CalendarProfile.setDaysInLandscapeDayView(_daysInLandscapeDayView);
		CalendarProfile.setFirstDayOfWeekInWeekView( _firstDayOfWeekInWeekView);
		CalendarProfile.setFirstDayOfWeekInMonthView(_firstDayOfWeekInMonthView);
		CalendarProfile.setShowHolidays(         _showHolidaysButton.isSelected());

		SharedPreferences.Editor editor = getSharedPreferences("Twitcal.preference", Context.MODE_PRIVATE).edit();
		CalendarProfile.savePreferences(editor);
		// commit writes synchronously, so the file is up to date before the caller sees RESULT_OK.
		editor.commit();

		setResult(Activity.RESULT_OK);
		finish();
	}

	public void editStartTime(View v)
	{
		// The passed view is replaced by the row's "more" button, so that button shows as pressed
		// while the dialog opens, whichever view was tapped.
		v = findViewById(R.id.ViewSettingStartTimeMoreButton);
		v.setPressed(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// List index = hour minus the minimum; for example, a start hour of 8 pre-selects item 8
		// of the 11 items.
		int checkedItem = _startHour - MIN_START_HOUR;
		String[] items = new String[MAX_START_HOUR - MIN_START_HOUR + 1];

		for (int i = MIN_START_HOUR; i <= MAX_START_HOUR; i++)
			items[i - MIN_START_HOUR] = this.startTimeString(i);
		
		builder.setTitle(R.string.Setting_dayViewStartHour);
		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int which)
	            {
                	// The inverse of the index mapping, followed by a label refresh so the new
                	// hour shows at once; dismissing closes the dialog on the first pick.
                	_startHour = which + MIN_START_HOUR;
                	updateDayViewFields();
                	dialog.dismiss();
                }
	    	});

		builder.show();
	}

	public void editEndTime(View v)
	{
		v = findViewById(R.id.ViewSettingEndTimeMoreButton);
		v.setPressed(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// With a minimum of 16, an end hour of 18 pre-selects item 2, and picking the last item
		// (index 8) stores 24.
		int checkedItem = _endHour - MIN_END_HOUR;
		String[] items = new String[MAX_END_HOUR - MIN_END_HOUR + 1];

		for (int i = MIN_END_HOUR; i <= MAX_END_HOUR; i++)
			items[i - MIN_END_HOUR] = this.endTimeString(i);
		
		builder.setTitle(R.string.Setting_dayViewEndHour);
		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int which)
	            {
                	_endHour = which + MIN_END_HOUR;
                	updateDayViewFields();
                	dialog.dismiss();
                }
	    	});

		builder.show();
	}

	public void editLandscapeDays(View v)
	{
		v = findViewById(R.id.ViewSettingLandscapeDaysMoreButton);
		v.setPressed(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Items are the counts 1 to 5, so the index is the count minus one; 3 days pre-selects
		// item 2.
		int checkedItem = _daysInLandscapeDayView - 1;
		String[] items = new String[] { "1", "2", "3", "4", "5" };

		builder.setTitle(R.string.Setting_landscapeDays);
		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int which)
	            {
                	_daysInLandscapeDayView = which + 1;
                	updateDayViewFields();
                	dialog.dismiss();
                }
	    	});

		builder.show();
	}

	public void editWeekStartDay(View v)
	{
		v = findViewById(R.id.ViewSettingWeekStartDayMoreButton);
		v.setPressed(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Weekdays are stored as 1 (Sunday) to 7, so Monday (2) pre-selects item 1; picking item 0
		// stores 1.
		int checkedItem = (_firstDayOfWeekInWeekView - 1) % 7;

		builder.setTitle(R.string.Setting_weekViewStartDay);
		builder.setSingleChoiceItems(_dayOfWeeks, checkedItem, new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int which)
	            {
                	_firstDayOfWeekInWeekView = which + 1;
                	updateWeekViewFields();
                	dialog.dismiss();
                }
	    	});

		builder.show();
	}

	public void editMonthStartDay(View v)
	{
		v = findViewById(R.id.ViewSettingMonthStartDayMoreButton);
		v.setPressed(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int checkedItem = (_firstDayOfWeekInMonthView - 1) % 7;

		builder.setTitle(R.string.Setting_monthViewStartDay);
		builder.setSingleChoiceItems(_dayOfWeeks, checkedItem, new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int which)
	            {
                	_firstDayOfWeekInMonthView = which + 1;
                	updateMonthViewFields();
                	dialog.dismiss();
                }
	    	});

		builder.show();
	}

	@Override
	public void onBackPressed()
	{
		// Routing the back key through cancelEdit makes it report RESULT_CANCELED, the same as the
		// cancel button.
		this.cancelEdit(null);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_setting);

        Resources resources = getResources();
        _dayOfWeeks = new String[] {
        	resources.getString(R.string.Sunday),
        	resources.getString(R.string.Monday),
        	resources.getString(R.string.Tuesday),
        	resources.getString(R.string.Wednesday),
        	resources.getString(R.string.Thursday),
        	resources.getString(R.string.Friday),
        	resources.getString(R.string.Saturday) };

        // The values are read once here, not in onResume, so pending edits survive the activity
        // being paused and resumed.
        _startHour               = CalendarProfile.getDayStartHour();
        _endHour                 = CalendarProfile.getDayEndHour();
        _daysInLandscapeDayView  = CalendarProfile.daysInLandscapeDayView();
        _firstDayOfWeekInWeekView  = CalendarProfile.firstDayOfWeekInWeekView();
        _firstDayOfWeekInMonthView = CalendarProfile.firstDayOfWeekInMonthView();
        _showHolidaysButton      = (SwitchButton) findViewById(R.id.ViewSettingShowHolidaysButton);
        _showHolidaysButton.setSelected(CalendarProfile.getShowHolidays());
        _showHolidaysButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
				// A tap only flips the pending state; the profile changes only in endEdit.
				_showHolidaysButton.setSelected(!_showHolidaysButton.isSelected());
        	}
        });
    }

	@Override protected void onResume()
	{
		super.onResume();

		SharedPreferences sp = getSharedPreferences("Twitcal.preference", Context.MODE_PRIVATE);
		// The profile is initialized from the same preferences file before the labels are
		// refreshed, so the time strings below are formatted through a set-up profile.
		CalendarProfile.initialize(this, sp);

		this.updateDayViewFields();
		this.updateWeekViewFields();
		this.updateMonthViewFields();
	}

	/**
	 * Sets the profile calendar to hourOfDay:00:00.000 and formats that instant with the profile's
	 * start-time format.
	 */
	private String startTimeString(int hourOfDay)
	{
        Calendar c = CalendarProfile.calendar();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return CalendarProfile.startTimeStringFromDate(c.getTimeInMillis());
	}

	private String endTimeString(int hourOfDay)
	{
        Calendar c = CalendarProfile.calendar();
        // With a lenient Calendar, hour 24 rolls over to midnight of the next day, and the
        // end-time formatter receives that instant.
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return CalendarProfile.endTimeStringFromDate(c.getTimeInMillis());
	}

	private String dayOfWeekString(int dayOfWeek)
	{
		// Maps 1 to 7 onto indices 0 to 6; for example, 7 (Saturday) gives index 6.
		return _dayOfWeeks[(dayOfWeek - 1) % 7];
	}
}
