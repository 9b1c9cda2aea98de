package com.pelvonia.hyperion.view;

import android.content.Context;
import android.util.AttributeSet;

import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarProfile;

import java.util.Calendar;

/**
 * The day view: pages of timelines of one day, or of the profile's number of days in landscape,
 * between the profile's day start and end hours.
 */
public class DayScrollView extends CalendarScrollView {

	private static int days() {
		return TwitcalMain.isLandscape() ? CalendarProfile.daysInLandscapeDayView() : 1;
	}

	@Override
	protected CalendarView createCalendarView(Context context, int calendarType, int separatorWidth) {
		TimelineView view = new TimelineView(context, calendarType, days(), separatorWidth);
		view.setViewHours(CalendarProfile.getDayStartHour(), CalendarProfile.getDayEndHour());
		return view;
	}

	@Override
	protected void moveToCalendar(int offset) {
		Calendar selectedDate = CalendarProfile.calendar();
		selectedDate.setTimeInMillis(_cm.selectedDate());
		selectedDate.add(Calendar.DATE, offset * days());
		_cm.setSelectedDate(selectedDate.getTimeInMillis());
		scrollTo(_pageWidth, 0);
	}

	// Each page starts at most a week before the selected date, so two pages either side cover
	// all three.
	@Override
	protected boolean updateFromTo() {
		long from = _from;
		long to = _to;
		int span = Math.max(2 * days(), 14);
		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(_cm.selectedDate());
		calendar.add(Calendar.DATE, -span);
		_from = calendar.getTimeInMillis();
		calendar.add(Calendar.DATE, 2 * span);
		_to = calendar.getTimeInMillis();
		return from != _from || to != _to;
	}

	/**
	 * Shows the first events of the day each time the view comes up.
	 */
	@Override
	public void activate() {
		super.activate();
		((TimelineView) _currentCalendarView).scrollToEvent();
	}

	@Override
	public void profileChanged(CalendarProfile.CalendarProfileChangeEvent event) {
		String key = event.getKeyChanged();
		for (int i = 0; i < _calendarLayout.getChildCount(); i++) {
			TimelineView view = (TimelineView) _calendarLayout.getChildAt(i);
			if (key.equals(CalendarProfile.DefaultKeyForStartHour) || key.equals(CalendarProfile.DefaultKeyForEndHour))
				view.setViewHours(CalendarProfile.getDayStartHour(), CalendarProfile.getDayEndHour());
			else if (key.equals(CalendarProfile.DefaultKeyForDaysInLandscapeDayView))
				view.setDays(days());
		}
		updateFromTo();
		updateCalendarWithDateInfos();
	}

	public DayScrollView(Context context) {
		super(context);
	}

	public DayScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DayScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
