/*
 * Declares what each page of a calendar scroller must answer: gesture listeners, date and time
 * selection from a touch, its width, and two kinds of redraw.
 */
package com.pelvonia.hyperion.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * One page of a CalendarScrollView. Implementations are Views.
 */
interface CalendarView {
	void setGestureListener(GestureDetector.OnGestureListener listener,
			GestureDetector.OnDoubleTapListener doubleTapListener);

	boolean selectDateTimeOnTouch(MotionEvent event);

	void setCalendarWidth(int calendarWidth);

	void updateCalendarWithDateInfos();

	void updateCalendar();
}
