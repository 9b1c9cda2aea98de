/*
 * Base for the pages of a calendar that sit side by side in a scroll view. It holds the page type,
 * width and separator width for subclasses and lets them enable drawing. It routes touch events to
 * a gesture detector installed by the owner. loadDateInfos fills a slot for each displayed date
 * from two sorted lists, calendar date infos and holidays, in one forward pass.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.DateInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

abstract class AbstractCalendarView extends LinearLayout implements
		CalendarView {
	protected int _calendarType;
	protected int _calendarWidth;
	private GestureDetector _gestureDetector;
	protected int _separatorWidth;
	
	public AbstractCalendarView(Context context) {
		this(context, 0);
	}

	public AbstractCalendarView(Context context, int calendarType) {
		this(context, calendarType, 0);
	}

	public AbstractCalendarView(Context context, int calendarType,
			int separatorWidth) {
		super(context);
		// LinearLayout skips onDraw by default; this lets subclasses draw their own content.
		setWillNotDraw(false);

		_calendarType = calendarType;
		_separatorWidth = separatorWidth;
		// Runs after the type and separator width are stored, so a subclass's initialize can read
		// them.
		initialize(context);
	}

	/**
	 * This constructor stores neither a type nor a separator width and does not call initialize.
	 */
	public AbstractCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected abstract void initialize(Context context);
	/**
	 * Requires dates to be sorted ascending and numberOfDates to be at least 1. Both lists are
	 * searched with binarySearch, so they must be sorted in DateInfo's natural order. A date of 0
	 * means a list has run out. Each slot gets the calendar entry whose date it first reaches or
	 * passes, or else the holiday entry. Each list advances by at most one entry per date. For
	 * example, with dates {10, 11, 12} and one calendar entry dated 11, slots 0 and 2 stay null
	 * and slot 1 gets that entry.
	 */
	protected void loadDateInfos(long[] dates, DateInfo[] dateInfos, int numberOfDates) {
		Arrays.fill(dateInfos, null);
		List<DateInfo> holidayList = CalendarProfile.holidayInfoArray();
		DateInfo startDate = DateInfo.getDateInfoForSearch(dates[0]);
		long endDate = dates[numberOfDates - 1];
		
		DateInfo calendarDateInfo;
		long calendarDate;
		List<DateInfo> calendarDateInfos = CalendarManager.defaultCalendarManager().dateInfoArray();
		int calendarDateIndex = Collections.binarySearch(calendarDateInfos, startDate);
		// A miss returns -(insertion point) - 1, so -3 becomes index 2, the first entry not before
		// the start date.
		if (calendarDateIndex < 0) calendarDateIndex = -calendarDateIndex-1;
		int calendarDateInfoSize = calendarDateInfos.size();
		if (calendarDateIndex < calendarDateInfoSize) {
			calendarDateInfo = calendarDateInfos.get(calendarDateIndex);
			calendarDate = calendarDateInfo.date();
			// Entries past the last displayed date count as exhausted.
			if (calendarDate > endDate) calendarDate = 0;
		} else {
			calendarDateInfo = null;
			calendarDate = 0;
		}

		DateInfo holidayInfo;
		long holiday;
		int holidayIndex = Collections.binarySearch(holidayList, startDate);
		if(holidayIndex < 0) holidayIndex = -holidayIndex-1;
		int holidayInfoSize = holidayList.size();
		if (holidayIndex < holidayInfoSize) {
			holidayInfo = holidayList.get(holidayIndex);
			holiday = holidayInfo.date();
			if (holiday > endDate) holiday = 0;
		} else {
			holidayInfo = null;
			holiday = 0;
		}
		
		for (int i = 0;i < numberOfDates;i++) {
			long date = dates[i];
			if (calendarDate != 0 && date >= calendarDate) {
				dateInfos[i] = calendarDateInfo;
				if (++calendarDateIndex < calendarDateInfoSize) {
					calendarDateInfo = calendarDateInfos.get(calendarDateIndex);
					calendarDate = calendarDateInfo.date();
					if (calendarDate > endDate) calendarDate = 0;
				} else
					calendarDate = 0;
			}
			if (holiday != 0 && date >= holiday) {
				// Calendar entries take precedence over holidays for the same slot.
				if (dateInfos[i] == null)
					dateInfos[i] = holidayInfo;
				if (++holidayIndex < holidayInfoSize) {
					holidayInfo = holidayList.get(holidayIndex);
					holiday = holidayInfo.date();
					if (holiday > endDate) holiday = 0;
				} else
					holiday = 0;
			}
			// Once both lists are exhausted, the remaining slots stay null from the earlier fill.
			if (calendarDate == 0 && holiday == 0) break;
		}
	}

	public void updateCalendarWithDateInfos() {
	}

	/********************* implementation of CalendarView *********************/

	public boolean selectDateTimeOnTouch(MotionEvent event) {
		return false;
	}

	public void setGestureListener(GestureDetector.OnGestureListener listener,
			GestureDetector.OnDoubleTapListener doubleTapListener) {
		_gestureDetector = new GestureDetector(getContext(), listener);
		_gestureDetector.setOnDoubleTapListener(doubleTapListener);
	}

	public void setCalendarWidth(int calendarWidth) {
		_calendarWidth = calendarWidth;
	}

	/**
	 * With no detector the event is not consumed, so the parent can handle it; once a detector is
	 * set, every event is consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (_gestureDetector == null)
			return false;
		_gestureDetector.onTouchEvent(event);
		return true;
	}

	public void updateCalendar() {
	}
}
