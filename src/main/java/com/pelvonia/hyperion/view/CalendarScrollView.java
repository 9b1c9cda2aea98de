/*
 * Runs a three-page horizontal pager (previous, current, next) and keeps the middle page in view.
 * On release, it snaps to the nearest page. Scrolling onto an edge page calls the subclass's
 * moveToCalendar, and onLayout recentres on the middle page. The view listens for calendar, event,
 * date and profile changes. Each change leads either to a full refresh that reloads date infos
 * (updateCalendarWithDateInfos) or to a lighter redraw (updateCalendar). While the view is
 * inactive, both kinds are only recorded in flags, and activate runs the pending one.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.util.List;

public abstract class CalendarScrollView extends HorizontalScrollView implements
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
		CalendarManager.CalendarChangeListener,
		CalendarManager.EventChangeListener,
		CalendarProfile.CalendarProfileChangeListener {
	/**
	 * Gap after the previous and current pages; the next page is created with no separator.
	 */
	private static final int SEPARATOR_WIDTH = 1;

	protected LinearLayout _calendarLayout;
	/**
	 * Starts true so that the first activate performs a full refresh.
	 */
	private boolean _needUpdateWithDateInfos = true;
	/**
	 * _from and _to are the visible date range set by updateFromTo; a _from of 0 means the range
	 * has not been computed yet.
	 */
	protected long _from;
	protected long _to;
	private boolean _active;
	private boolean _needUpdate;
	protected CalendarView _currentCalendarView;
	/**
	 * Set in onLayout, so it is still 0 while initialize runs.
	 */
	protected int _pageWidth;

	protected CalendarManager _cm;
	
	public CalendarScrollView(Context context) {
		super(context);
		initialize(context, null);
	}

	public CalendarScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	public CalendarScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs);
	}

	protected void initialize(Context context, AttributeSet attrs) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		_calendarLayout = new LinearLayout(context);
		_calendarLayout.setOrientation(LinearLayout.HORIZONTAL);
		// _pageWidth is 0 at this point, so the minimum width set here is -1.
		_calendarLayout.setMinimumWidth(_pageWidth * 3 - SEPARATOR_WIDTH);
		addView(_calendarLayout, lp);

		// previous page
		CalendarView c = createCalendarView(context, -1,
				SEPARATOR_WIDTH);
		_calendarLayout.addView((View) c, lp);

		_currentCalendarView = createCalendarView(context,
				0, SEPARATOR_WIDTH);
		// Only the middle page gets this view as its gesture listener, so taps are resolved
		// against the current page.
		_currentCalendarView.setGestureListener(this, this);
		_calendarLayout.addView((View) _currentCalendarView, lp);

		// next page
		c = createCalendarView(context, 1, 0);
		_calendarLayout.addView((View) c, lp);

		_cm = CalendarManager.defaultCalendarManager();
		_cm.addChangeListener(this);
		_cm.addEventChangeListener(this);
		CalendarProfile.addChangeListener(this);
	}

	protected abstract boolean updateFromTo();

	protected abstract CalendarView createCalendarView(Context context,
			int calendarType, int separatorWidth);

	/**
	 * For example, l = 0 and r = 479 give a page width of 480. A scroll resting on either edge
	 * page is moved back to the middle page.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		_pageWidth = r - l + 1;
		_calendarLayout.layout(0, 0, _calendarLayout.getMeasuredWidth(), b - t);
		if (getScrollX() == 0 || getScrollX() == _pageWidth * 2) {
			scrollTo(_pageWidth, 0);
		}
	}

	/**
	 * With an exact width, each page is told to be exactly one viewport wide before the children
	 * are measured.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			int calendarWidth = MeasureSpec.getSize(widthMeasureSpec);
			for (int i = 0; i < _calendarLayout.getChildCount(); i++) {
				View child = _calendarLayout.getChildAt(i);
				if (child instanceof CalendarView)
					((CalendarView) child).setCalendarWidth(calendarWidth);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 100 ms after a release, the view snaps to the nearest page. With a page width of 480, a
	 * scroll of 288 or less snaps to the previous page and 672 or more to the next; anything in
	 * between returns to the middle.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean b = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			TwitcalMain.postUIOperation(new Runnable() {
				public void run() {
					int x;
					if (CalendarScrollView.this.getScrollX() <= CalendarScrollView.this._pageWidth * 0.6f) {
						x = 0;
					} else if (CalendarScrollView.this.getScrollX() >= CalendarScrollView.this._pageWidth * 1.4f) {
						x = CalendarScrollView.this._pageWidth * 2;
					} else {
						x = CalendarScrollView.this._pageWidth;
					}
					CalendarScrollView.this.smoothScrollTo(x, 0);
				}
			}, 100L);
		}
		return b;
	}

	/************
	 * implementation of GestureDetector.OnGestureListener
	 ************/

	public boolean onDown(MotionEvent event) {
		return false;
	}

	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent event) {
	}

	public boolean onScroll(MotionEvent event1, MotionEvent event2,
			float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent event) {
	}

	/**
	 * Selection is delegated to the current page; its return value decides whether the tap is
	 * consumed.
	 */
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return _currentCalendarView.selectDateTimeOnTouch(event);
	}

	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	/************
	 * implementation of GestureDetector.OnDoubleTapListener
	 ************/

	public boolean onDoubleTap(MotionEvent event) {
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent event) {
		// Down, moves and up of the second tap all arrive here; only its up acts.
		if (event.getAction() != MotionEvent.ACTION_UP)
			return false;
		// If the page selected a date or time, the host activity, which must be TwitcalMain,
		// switches to day mode.
		if (_currentCalendarView.selectDateTimeOnTouch(event)) {
			((TwitcalMain) getContext()).setDayMode(null);
			return true;
		}
		return false;
	}

	/******************** implementation of CalendarChangeListener ********************/

	public void calendarChanged(CalendarManager.CalendarChangeEvent event) {
		updateCalendar();
	}

	/**
	 * Refreshes only when the removal actually took events away.
	 */
	public void calendarRemoved(CalendarManager.CalendarChangeEvent event) {
		List<TwitcalEvent> events = event.getRemovedEvents();
		if (events != null && events.size() > 0) {
			updateCalendarWithDateInfos();
		}
	}

	public void calendarUpdated(CalendarManager.CalendarChangeEvent event) {
		updateCalendar();
	}

	public void initialized(CalendarManager.CalendarChangeEvent event) {
		updateCalendarWithDateInfos();
	}

	/**
	 * A jump straight from the middle page to an edge is undone without changing pages. Reaching
	 * an edge from any other offset moves the calendar one page back (-1) or forward (+1).
	 */
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (l == 0) {
			if (oldl == _pageWidth) {
				scrollTo(_pageWidth, 0);
			} else {
				moveToCalendar(-1);
			}
		} else if (l == _pageWidth * 2) {
			if (oldl == _pageWidth) {
				scrollTo(_pageWidth, 0);
			} else {
				moveToCalendar(1);
			}
		}
	}

	protected abstract void moveToCalendar(int offset);

	/**
	 * If updateFromTo reports a changed range, date infos are reloaded; otherwise a redraw is
	 * enough.
	 */
	public void dateChanged(CalendarManager.DateChangeEvent event) {
		if (updateFromTo()) {
			updateCalendarWithDateInfos();
		} else {
			updateCalendar();
		}
	}

	/**
	 * Redraws only when the old or the new "today" falls within the inclusive visible range.
	 */
	public void todayChanged(CalendarManager.DateChangeEvent event) {
		if ((_from <= event.oldDate() && event.oldDate() <= _to)
				|| (_from <= event.newDate() && event.newDate() <= _to)) {
			updateCalendar();
		}
	}

	/******************** implementation of EventChangeListener ********************/

	public void allEventsInCalendarRemoved(CalendarManager.EventChangeEvent event) {
		updateCalendarWithDateInfos();
	}

	/**
	 * Events outside the visible range are ignored.
	 */
	public void eventChanged(CalendarManager.EventChangeEvent event) {
		if (event.hasEventBetween(_from, _to)) {
			updateCalendarWithDateInfos();
		}
	}

	/******************** updateCalendarWithDateInfos ********************/

	private void doUpdateCalendarWithDateInfos() {
		if (_from == 0)
			updateFromTo();
		for (int i = 0; i < _calendarLayout.getChildCount(); i++) {
			View child = _calendarLayout.getChildAt(i);
			if (child instanceof CalendarView) {
				((CalendarView) child).updateCalendarWithDateInfos();
			}
		}
		requestLayout();
	}

	/**
	 * While inactive, the request is only recorded and later replayed by activate.
	 */
	protected void updateCalendarWithDateInfos() {
		if (_active)
			doUpdateCalendarWithDateInfos();
		else
			_needUpdateWithDateInfos = true;
	}

	protected void updateCalendar() {
		if (_active)
			doUpdateCalendar();
		else
			_needUpdate = true;
	}

	/**
	 * Repeated calls are no-ops. A full refresh covers a redraw, so both pending flags are cleared
	 * after it.
	 */
	public void activate() {
		if (_active)
			return;

		_active = true;
		if (_needUpdateWithDateInfos) {
			doUpdateCalendarWithDateInfos();
			_needUpdateWithDateInfos = false;
			_needUpdate = false;
		} else if (_needUpdate) {
			doUpdateCalendar();
			_needUpdate = false;
		}
	}

	public void deactivate() {
		_active = false;
	}

	/**
	 * Redraws every page without reloading date infos or requesting layout.
	 */
	private void doUpdateCalendar() {
		for (int i = 0; i < _calendarLayout.getChildCount(); i++) {
			View child = _calendarLayout.getChildAt(i);
			if (child instanceof CalendarView) {
				((CalendarView) child).updateCalendar();
			}
		}
	}
}
