/*
 * Pages a calendar by whole weeks and splits each touch gesture into horizontal paging or vertical
 * scrolling of the current week's event view. On the first move of a gesture it compares
 * horizontal and vertical travel and locks an orientation until the finger lifts. Vertical
 * gestures scroll and fling the WeekView while holding the page at _pageWidth. Horizontal ones
 * reach the superclass and fling on release. Page changes shift the selected date by weeks, and
 * updateFromTo derives a three-week range around it.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.pelvonia.hyperion.calendar.CalendarProfile;

import java.util.Calendar;

public class WeekScrollView extends CalendarScrollView {

	/**
	 * Ratio of horizontal to vertical travel above which a gesture counts as horizontal: dx 12, dy
	 * 10 gives 1.2, horizontal; dx 10, dy 10 gives 1.0, vertical, so diagonals lean vertical.
	 */
	private static final float SCROLL_ORIENTATION_THRESHOLD = 1.1F;
	private static final int SCROLL_UNKNOWN = 0;
	private static final int SCROLL_HORIZONTAL = 1;
	private static final int SCROLL_VERTICAL = 2;

	/**
	 * Reset on every ACTION_DOWN and ACTION_UP, so each gesture decides afresh.
	 */
	private int _currentScrollOrientation = SCROLL_UNKNOWN;

	/**
	 * Obtained lazily on the first touch event.
	 */
	private VelocityTracker _velocityTracker;
	private int _minVelocity;
	private int _maxVelocity;

	@Override
	protected CalendarView createCalendarView(Context context, int calendarType, int separatorWidth) {
		return new WeekView(context, calendarType, separatorWidth);
	}

	@Override
	protected void moveToCalendar(int indexChange) {
		Calendar selectedDate = CalendarProfile.calendar();
		selectedDate.setTimeInMillis(_cm.selectedDate());
		// An indexChange of -1 moves the selection back 7 days; the scroll then recentres on the
		// middle page.
		selectedDate.add(Calendar.DATE, 7 * indexChange);
		_cm.setSelectedDate(selectedDate.getTimeInMillis());
		scrollTo(_pageWidth, 0);
	}

	public boolean onTouchEvent(MotionEvent e) {
		if (_velocityTracker == null)
			_velocityTracker = VelocityTracker.obtain();
		_velocityTracker.addMovement(e);
		
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			_currentScrollOrientation = SCROLL_UNKNOWN;
		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			if (_currentScrollOrientation == SCROLL_VERTICAL) {
				_currentScrollOrientation = SCROLL_UNKNOWN;
				VelocityTracker tracker = _velocityTracker;
				// Units of 1000 give pixels per second, capped at the system maximum.
				tracker.computeCurrentVelocity(1000, _maxVelocity);
				int velocityY = (int) tracker.getYVelocity();

				int childCount = getChildCount();
				if ((childCount > 0) && (Math.abs(velocityY) > _minVelocity)) {
					// Undoes any sideways drift before flinging vertically, then negates the
					// velocity because a downward finger moves content toward earlier hours.
					if (getScrollX() != _pageWidth)
						scrollTo(_pageWidth, 0);
					((WeekView)_currentCalendarView).flingEventView(-velocityY);
				}
				if (_velocityTracker != null) {
					_velocityTracker.recycle();
					_velocityTracker = null;
				}
				// Consuming the release keeps the superclass from paging on a vertical gesture.
				return true;
			} else if (_currentScrollOrientation == SCROLL_HORIZONTAL) {
				_currentScrollOrientation = SCROLL_UNKNOWN;
				VelocityTracker tracker = _velocityTracker;
				tracker.computeCurrentVelocity(1000, _maxVelocity);
				int velocityX = (int) tracker.getXVelocity();

				if (Math.abs(velocityX) > _minVelocity) fling(-velocityX);
				if (_velocityTracker != null) {
					_velocityTracker.recycle();
					_velocityTracker = null;
				}
			} else {
				_currentScrollOrientation = SCROLL_UNKNOWN;
			}
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			if (_currentScrollOrientation == SCROLL_UNKNOWN) {
				if (e.getHistorySize() > 0) {
					// Travel is measured from the oldest batched sample of this move event only.
					float deltaX = Math.abs(e.getX() - e.getHistoricalX(0));
					float deltaY = Math.abs(e.getY() - e.getHistoricalY(0));
					// With no travel at all the orientation stays unknown, and the event is
					// consumed without reaching super. Sideways travel alone is horizontal.
					if (deltaY == 0 && deltaX == 0) return true;
					float tangent = deltaX / deltaY;
					if (tangent > SCROLL_ORIENTATION_THRESHOLD) {
						_currentScrollOrientation = SCROLL_HORIZONTAL;
					} else {
						_currentScrollOrientation = SCROLL_VERTICAL;
					}
				}
			}
			if (_currentScrollOrientation == SCROLL_VERTICAL) {
				if (getScrollX() != _pageWidth)
					scrollTo(_pageWidth, 0);
				if (e.getHistorySize() > 0) {
					// Historical minus current, so an upward finger yields a positive scroll
					// delta.
					int deltaY = (int)(e.getHistoricalY(0) - e.getY());
					if (deltaY != 0)
						((WeekView)_currentCalendarView).scrollEventViewBy(deltaY);
				}
				// Vertical moves never reach super, so the week pages cannot shift mid-scroll.
				return true;
			}
			
		}
		return super.onTouchEvent(e);
		
	}
	
	@Override
	public void profileChanged(CalendarProfile.CalendarProfileChangeEvent event) {
		String propertyChanged = event.getKeyChanged();
		// Only these two profile keys rebuild the date info; every other key is ignored.
		if ( propertyChanged.equals("FirstWeekDayInWeekView") || propertyChanged.equals("ShowHolidays") ) {
			updateCalendarWithDateInfos();
		}
	}

	// Range covers the week before the selected week through the week after it.
	@Override
	protected boolean updateFromTo() {
		long from = _from;
		long to = _to;
		
		// Made zero-based, Sunday being 0, to match todayDayOfWeek below.
		int firstDayOfWeek = CalendarProfile.firstDayOfWeekInWeekView() - 1;
		
		Calendar today = CalendarProfile.calendar();
		today.setFirstDayOfWeek(firstDayOfWeek+1);
		today.setTimeInMillis(_cm.selectedDate());
		int todayDayOfWeek = today.get(Calendar.DAY_OF_WEEK) - 1;
		if ( todayDayOfWeek != firstDayOfWeek ) {
			// Steps back to the week's first day: with Monday first and a Wednesday selected,
			// delta is -2; with Saturday first and a Monday selected, 5 becomes -2, the previous
			// Saturday.
			int deltaDays = firstDayOfWeek - todayDayOfWeek;
			if ( deltaDays > 0 )
				deltaDays -= 7;
			today.add(Calendar.DAY_OF_MONTH, deltaDays);
		}
		today.add(Calendar.DAY_OF_MONTH, -7);
		_from = today.getTimeInMillis();
		
		// From the start of the previous week, 21 days reaches the start of the week after next.
		today.add(Calendar.DATE, 21);
		_to = today.getTimeInMillis();

		// True only when the range moved.
		return from != _from || to != _to;
	}

	@Override
	protected void initialize(Context context, AttributeSet attrs) {
		super.initialize(context, attrs);
		// Fling thresholds scaled to the screen density.
		ViewConfiguration config = ViewConfiguration.get(context);
		_minVelocity = config.getScaledMinimumFlingVelocity();
		_maxVelocity = config.getScaledMaximumFlingVelocity();
	}

	public WeekScrollView(Context context) {
		super(context);
	}

	public WeekScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WeekScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
