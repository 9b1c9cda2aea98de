/*
 * Keeps the chosen repeat end in _until and mirrors it in two tick icons and a date label.
 * onCreate seeds it from the intent. The date picker's change callback and selectDate set a date,
 * selectEndless clears it, and endEdit returns it on the launching intent.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarProfile;

import java.util.Calendar;

/**
 * Edits a repeat end date in milliseconds, where 0 means endless. The result is returned in
 * "com.pelvonia.hyperion.date".
 */
public class EditUntilActivity extends Activity implements OnDateChangedListener {

	private TextView _dateText;
	private ImageView _endlessCheckView;
	private ImageView _dateCheckView;
	private DatePicker _datePicker;
	/**
	 * Epoch milliseconds of the chosen day, or 0 for endless. This is the only value returned.
	 */
	private long _until;

	public void endEdit(View view) {
		Intent intent = getIntent();
		intent.putExtra("com.pelvonia.hyperion.date", _until);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_until);

		_until = getIntent().getLongExtra("com.pelvonia.hyperion.date", 0);

		_endlessCheckView = (ImageView) findViewById(R.id.EditUntilEndlessCheckView);
		_dateCheckView = (ImageView) findViewById(R.id.EditUntilDateCheckView);
		_dateText = (TextView) findViewById(R.id.EditUntilDateText);
		_datePicker = (DatePicker) findViewById(R.id.EditUntilDatePicker);

		Calendar cal = CalendarProfile.calendar();

		if (_until == 0) {
			_endlessCheckView.setImageResource(R.drawable.icon_tick);
			_dateCheckView.setImageBitmap(null);
			_dateText.setText("");
			// With no end date the picker starts on today, but _until stays 0 until a date is
			// actually picked.
			cal.setTimeInMillis(System.currentTimeMillis());
		} else {
			_endlessCheckView.setImageBitmap(null);
			_dateCheckView.setImageResource(R.drawable.icon_tick);
			_dateText.setText(CalendarProfile.dayStringFromDate(_until));

			cal.setTimeInMillis(_until);
		}

		// Passing this as the listener makes every picker change call selectDate. Calendar months
		// start at 0, as the picker expects; for example, March is 2.
		_datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), this);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		selectDate(view);
	}

	public void selectDate(View view) {
		Calendar calendar = CalendarProfile.calendar();

		// Only year, month and day are set. The other fields keep what CalendarProfile.calendar()
		// returned, so the time of day in _until comes from there.
		calendar.set(_datePicker.getYear(), _datePicker.getMonth(),
				_datePicker.getDayOfMonth());
		_until = calendar.getTimeInMillis();
		_endlessCheckView.setImageBitmap(null);
		_dateCheckView.setImageResource(R.drawable.icon_tick);
		_dateText.setText(CalendarProfile.dayStringFromDate(_until));
	}

	public void selectEndless(View view) {
		_until = 0;
		_endlessCheckView.setImageResource(R.drawable.icon_tick);
		_dateCheckView.setImageBitmap(null);
		_dateText.setText("");
	}

	public void cancelEdit(View view) {
		// Returns no intent, so the _until chosen here is discarded.
		setResult(RESULT_CANCELED);
		finish();
	}
}
