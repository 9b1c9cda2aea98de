/*
 * Pages through months, or through blocks of the profile's folded week count, by moving the
 * selected date held in _cm and then scrolling back to one page width. setFolded and
 * profileChanged recompute the loaded date range with updateFromTo before redrawing with
 * updateCalendarWithDateInfos.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.util.AttributeSet;

import com.pelvonia.hyperion.calendar.CalendarProfile;

import java.util.Calendar;

/**
 * The month view: pages of month grids, or of the profile's number of weeks while folded.
 */
public class MonthScrollView extends CalendarScrollView {
	private boolean _folded;

	@Override
	protected CalendarView createCalendarView(Context context, int calendarType, int separatorWidth) {
		return new MonthView(context, calendarType, separatorWidth);
	}

	/**
	 * Folding changes how many days a page spans, so every child page is told before the range is
	 * recomputed.
	 */
	public void setFolded(boolean folded) {
		_folded = folded;
		for (int i = 0; i < _calendarLayout.getChildCount(); i++)
			((MonthView) _calendarLayout.getChildAt(i)).setFolded(folded);
		updateFromTo();
		updateCalendarWithDateInfos();
	}

	@Override
	protected void moveToCalendar(int offset) {
		Calendar selectedDate = CalendarProfile.calendar();
		selectedDate.setTimeInMillis(_cm.selectedDate());
		// Folded with 2 weeks per page, one step moves the selection 14 days; unfolded, it moves a
		// whole month.
		if (_folded)
			selectedDate.add(Calendar.DATE, offset * 7 * CalendarProfile.getFoldedNumberOfWeek());
		else
			selectedDate.add(Calendar.MONTH, offset);
		_cm.setSelectedDate(selectedDate.getTimeInMillis());
		scrollTo(_pageWidth, 0);
	}

	// The range covers the three pages, with a week to spare on each side for the grid's edges.
	@Override
	protected boolean updateFromTo() {
		long from = _from;
		long to = _to;

		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(_cm.selectedDate());
		if (_folded) {
			// With 2 folded weeks, days is 14: _from is the selected date minus 21 days, and _to
			// is 56 days after that.
			int days = 7 * CalendarProfile.getFoldedNumberOfWeek();
			calendar.add(Calendar.DATE, -days - 7);
			_from = calendar.getTimeInMillis();
			calendar.add(Calendar.DATE, days * 3 + 14);
		} else {
			// For 15 March: the first of the month gives 1 Mar, one month back gives 1 Feb, and a
			// week back gives 25 Jan as _from; adding the week back gives 1 Feb, three months give
			// 1 May, and a week more gives 8 May as _to.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, -1);
			calendar.add(Calendar.DATE, -7);
			_from = calendar.getTimeInMillis();
			// Undoing the week first keeps the month step anchored on the first of a month.
			calendar.add(Calendar.DATE, 7);
			calendar.add(Calendar.MONTH, 3);
			calendar.add(Calendar.DATE, 7);
		}
		_to = calendar.getTimeInMillis();
		return from != _from || to != _to;
	}

	@Override
	public void profileChanged(CalendarProfile.CalendarProfileChangeEvent event) {
		String key = event.getKeyChanged();
		// Other profile keys are ignored here, so they cause no range update or redraw.
		if (key.equals(CalendarProfile.DefaultKeyForFirstWeekDayInMonthView)
				|| key.equals(CalendarProfile.DefaultKeyForShowHolidays)
				|| key.equals(CalendarProfile.DefaultKeyForNumberOfWeek)) {
			updateFromTo();
			updateCalendarWithDateInfos();
		}
	}

	public MonthScrollView(Context context) {
		super(context);
	}

	public MonthScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MonthScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
