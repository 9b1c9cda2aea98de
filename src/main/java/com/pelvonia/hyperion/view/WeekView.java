/*
 * Shows one week as seven day cells built from Android views; each cell pairs a date header with a
 * custom-drawn, scrollable list of that day's events. _updateCalendar works out the seven dates
 * and their selected/today flags from the calendar manager. The inherited loader then fills the
 * matching DateInfo array, and updateViews pushes both into the DateView and EventView at the same
 * index. Child views record themselves in _touchEventSource and forward touches to their own
 * gesture detector, so selectDateTimeOnTouch and scrollEventViewBy act on whichever cell was
 * touched last. All measuring and drawing share one Paint, and each user resets it before use.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.DateInfo;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.Tools;

import java.util.ArrayList;
import java.util.Calendar;

class WeekView extends AbstractCalendarView {

    /**
     * Number of days shown; also the length of every per-day array below and the number of
     * date/event view pairs.
     */
    private static final int MAX_DATES = 7;

	/**
	 * Matches the two 1-pixel lines that addSeparator puts between cells; used when splitting the
	 * calendar width into cell widths.
	 */
	private static final int CELL_SEPARATOR_WIDTH = 2;

	private static final int DATE_BACKGROUND_COLOR = 0xffe5e7ea;
	private static final int TODAY_BACKGROUND_COLOR = 0xffe5e7ea;
	private static final int SELECTED_BACKGROUND_COLOR = 0xffc1d3fd;
	private static final int EVENT_BACKGROUND_COLOR = 0xffffffff;

	/**
	 * Bit flags OR-ed into _dateTypes. A day can be both selected and today, and EventView gives
	 * selected priority.
	 */
	private static final byte DATE_SELECTED = 1 << 0;
	private static final byte DATE_TODAY = 1 << 1;

	
	private static final int SEPARATE_LINE_COLOR_3 = 0xffacc8dc;
	private static final int SEPARATE_LINE_COLOR_4 = 0xfff7fcff;

	/**
	 * Font sizes and margins here are in density-independent units; initialize multiplies them by
	 * the display density to fill the pixel fields below.
	 */
	private static final int DATE_FONT_SIZE = 14;
	private static final float DATE_LEFT_MARGIN = 5;
	private static final float DATE_RIGHT_MARGIN = 5;
	private static final float DATE_TOP_MARGIN = 2;
	private static final float DATE_BOTTOM_MARGIN = 2;
	
	private static final int EVENT_FONT_SIZE = 13;
	private static final float EVENT_LEFT_MARGIN = 5;
	private static final float EVENT_RIGHT_MARGIN = 0;
	private static final float EVENT_TOP_MARGIN = 5;
	private static final float EVENT_BOTTOM_MARGIN = 0;
	private static final float EVENT_ICON_MARGIN = 2;

	/**
	 * Leg length of the overflow corner triangles, as a fraction of one event line's height.
	 */
	private static final float OVERFLOW_TRIANGLE_HEIGHT = 0.9f;

	private CalendarManager _cm;

	private Paint _paint;

	private int _rows;
	private int _columns;
	
	private float _cellWidth;

	/**
	 * Parallel arrays indexed by position in the displayed week (0 to 6), so index i always
	 * describes the same cell's date view and event view.
	 */
	private DateInfo _dateInfos[] = new DateInfo[MAX_DATES];
	private DateView _dateViews[];
	private EventView _eventViews[];

	private byte[] _dateTypes = new byte[MAX_DATES];
	/**
	 * 0-based weekday for each cell with Sunday as 0, matching Calendar.DAY_OF_WEEK minus one;
	 * DateView uses 0 and 6 to pick weekend colours.
	 */
	private byte[] _dayOfWeeks = new byte[MAX_DATES];
	private long[] _dates = new long[MAX_DATES];
	
	private float _dateFontSize;
	
	private int _dateColor;
	private int _eventTextColor;
	private int _sundayColor;
	private int _saturdayColor;
	private int _holidayColor;
	
	private int _dateLeftMargin;
	private int _dateRightMargin;
	private int _dateTopMargin;
	private int _dateBottomMargin;
	
	private float _eventFontSize;
	private float _eventTopMargin;
	private float _eventBottomMargin;
	private float _eventLeftMargin;
	private float _eventRightMargin;
	private float _eventIconMargin;

	/**
	 * The DateView or EventView that most recently took a touch while a gesture detector was
	 * attached; the touch-selection and scroll methods read it, so they act on that last cell.
	 */
	private View _touchEventSource;

    WeekView(Context context, int calendarType, int separatorWidth) {
		super(context, calendarType, separatorWidth);
	}

	/**
	 * 주간 캘린더는 버튼이 선택된 날을 포함한 주의 달력을 Display
	 */
	private void _updateCalendar() {
		// Converted to 0-based (Sunday is 0) to compare with DAY_OF_WEEK - 1 below; the +1
		// restores Calendar's 1-based constant for setFirstDayOfWeek.
		int firstDayOfWeek = CalendarProfile.firstDayOfWeekInWeekView() - 1;
		Calendar calendar = CalendarProfile.calendar();
		calendar.setFirstDayOfWeek(firstDayOfWeek + 1);
		// Today's year, month and day are captured first so the loop can flag today; without a
		// manager the epoch is used instead.
		calendar.setTimeInMillis(_cm == null ? 0 : _cm.today());
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DATE);
		calendar.setTimeInMillis(_cm != null ? _cm.selectedDate() : 0);
		
		// A non-zero _calendarType shifts the selected date by that many whole weeks, so a
		// neighbouring week can be shown.
		if (_calendarType != 0)
			calendar.add(Calendar.DATE, _calendarType * MAX_DATES);
		int month2 = calendar.get(Calendar.MONTH);
		int date2 = calendar.get(Calendar.DATE);

		// Moves back to the first day of the week, never forward, so the shown week always
		// contains the date. Example: the week starts Monday (1) and the date is a Sunday (0);
		// amount is 1, which is positive, so the calendar moves 1 - 7 = -6 days to the previous
		// Monday. A Wednesday (3) gives -2 directly.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (dayOfWeek != firstDayOfWeek) {
			int amount = firstDayOfWeek - dayOfWeek;
			calendar.add(Calendar.DATE, amount > 0 ? amount - MAX_DATES : amount);
		}
		int month3 = calendar.get(Calendar.MONTH);
		int date3 = calendar.get(Calendar.DATE);
		for (int i = 0; i < MAX_DATES; i++) {
			byte dateType = 0;
			
			// Selection is flagged only in the unshifted week, on the day whose day of month and
			// month equal the selected date's. Today also requires the year to match.
			if (_calendarType == 0 && date3 == date2 && month3 == month2) {
				dateType |= DATE_SELECTED;
			}
			if (date3 == date && month3 == month && calendar.get(Calendar.YEAR) == year) {
				dateType |= DATE_TODAY;
			}
			_dateTypes[i] = dateType;
			// The modulo wraps past Saturday; with a Monday start, index 6 becomes 0 (Sunday).
			_dayOfWeeks[i] = (byte) ((i + firstDayOfWeek) % 7);

			_dates[i] = calendar.getTimeInMillis();

			calendar.add(Calendar.DATE, 1);
			month3 = calendar.get(Calendar.MONTH);
			date3 = calendar.get(Calendar.DATE);
		}
	}

	@Override
	protected void initialize(Context context) {
		_paint = new Paint();

		// Landscape uses 3 columns by 2 rows and portrait 2 by 3. Either way there are six cells,
		// and the last one holds two days, giving the seven date/event pairs.
		if (TwitcalMain.isLandscape()) {
			_columns = 3;
			_rows = 2;
		} else {
			_columns = 2;
			_rows = 3;
		}

		// Must run after _columns is set, because the overriding setCalendarWidth divides by it.
		setCalendarWidth(TwitcalMain.getDisplayWidth());

		float density = getContext().getResources().getDisplayMetrics().density;

		_dateFontSize = DATE_FONT_SIZE * density;
		_dateLeftMargin = (int) (DATE_LEFT_MARGIN * density);
		_dateRightMargin = (int) (DATE_RIGHT_MARGIN * density);
		_dateTopMargin =  (int) (DATE_TOP_MARGIN * density);
		_dateBottomMargin =  (int) (DATE_BOTTOM_MARGIN * density);
		
		_eventFontSize = EVENT_FONT_SIZE * density;
		_eventLeftMargin = EVENT_LEFT_MARGIN * density;
		_eventRightMargin = EVENT_RIGHT_MARGIN * density;
		_eventTopMargin = EVENT_TOP_MARGIN * density;
		_eventBottomMargin = EVENT_BOTTOM_MARGIN * density;
		_eventIconMargin = EVENT_ICON_MARGIN * density;
		
		Resources res = getResources();
		_dateColor = res.getColor(R.color.day_of_week_foreground);
		_eventTextColor = res.getColor(R.color.event_foreground);
		_sundayColor = res.getColor(R.color.color_sunday);
		_saturdayColor = res.getColor(R.color.color_saturday);
		_holidayColor = res.getColor(R.color.color_holiday);

		_cm = CalendarManager.defaultCalendarManager();

		_dateViews = new DateView[MAX_DATES];
		_eventViews = new EventView[MAX_DATES];
		
		// Each index gets one date header and one event list; the layout loop below adds them in
		// the same index order.
		for (int i = 0; i < MAX_DATES; i++) {
			DateView dateView = new DateView(context, i);
			dateView.setTextSize(DATE_FONT_SIZE);
			dateView.setTypeface(Typeface.SANS_SERIF);
			dateView.setBackgroundColor(TODAY_BACKGROUND_COLOR);
			dateView.setGravity(Gravity.CENTER_VERTICAL);
			dateView.setPadding(_dateLeftMargin, 0, _dateRightMargin, 0);
			_dateViews[i] = dateView;

			EventView eventView = new EventView(context, i);
			_eventViews[i] = eventView;
		}

		setOrientation(LinearLayout.HORIZONTAL);
		
		// params1 and params5 split space equally between sibling columns and cells by weight;
		// params2 and params4 are the 1-pixel vertical and horizontal separator lines.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				1,
				ViewGroup.LayoutParams.MATCH_PARENT);
		
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		
		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			1);
			
		LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
		
		// index walks the date views column by column, top to bottom, so the first column fills
		// before the next. It ends at exactly 7 only because columns times rows is 6, plus the
		// extra day in the last cell.
		int index = 0;
		for (int i = 0; i < _columns; i++) {
			if (i > 0) {
				addSeparator(context, this, params2);
			}
			
			LinearLayout vl = new LinearLayout(context);
			vl.setWillNotDraw(false);
			vl.setOrientation(LinearLayout.VERTICAL);
			addView(vl, params1);
			
			for (int j = 0; j < _rows; j++) {
				if (j > 0) {
					addSeparator(context, vl, params4);
				}
				
				LinearLayout cv = new LinearLayout(context);
				cv.setWillNotDraw(false);
				cv.setOrientation(LinearLayout.VERTICAL);
				vl.addView(cv, params5);
				
				cv.addView(_dateViews[index], params3);
				addSeparator(context, cv, params4);
				cv.addView(_eventViews[index], params5);
				index++;
				
				// The last cell holds the two remaining dates.
				if (i == _columns - 1 && j == _rows - 1) {
					addSeparator(context, cv, params4);
					cv.addView(_dateViews[index], params3);
					addSeparator(context, cv, params4);
					cv.addView(_eventViews[index], params5);
					index++;
				}
			}
		}
		
		// 구분선을 추가한다.
		if (_separatorWidth > 0) {						
			// A black strip _separatorWidth pixels wide is appended after the last column, at the
			// right edge.
			View separator = new View(context);
			
			separator.setBackgroundColor(Color.BLACK);
			
			LinearLayout.LayoutParams sParam = new LinearLayout.LayoutParams(
					_separatorWidth,
					LinearLayout.LayoutParams.MATCH_PARENT);
			
			addView(separator, sParam);
		}
	}
	
	public void setGestureListener(OnGestureListener listener, 
			OnDoubleTapListener onDoubleTapListener) {
		// Requires initialize to have created the view arrays. Each child gets its own
		// GestureDetector built from the same listeners, so a child can set _touchEventSource
		// before the listener callbacks run.
		super.setGestureListener(listener, onDoubleTapListener);
		for (int i = 0; i < MAX_DATES; i++) {
			_dateViews[i].setGestureListener(listener, onDoubleTapListener);
			_eventViews[i].setGestureListener(listener, onDoubleTapListener);
		}
	}

	/**
	 * Full refresh: recomputes the dates, reloads their DateInfo through the inherited loader,
	 * then updates the views.
	 */
	public void updateCalendarWithDateInfos() {
		_updateCalendar();
		loadDateInfos();
		updateViews();
	}
	
	/**
	 * Recomputes the dates and flags but reuses the DateInfo array from the last load.
	 */
	public void updateCalendar() {
		_updateCalendar();
		updateViews();
	}

	private void loadDateInfos() {
		loadDateInfos(_dates, _dateInfos, MAX_DATES);
	}

	private void updateViews() {
		for (int i = 0; i < MAX_DATES; i++) {
			byte dateType = _dateTypes[i];
			byte dayOfWeek = _dayOfWeeks[i];
			long date = _dates[i];
			DateInfo dateInfo = _dateInfos[i];
			_dateViews[i].setDateInfo(dayOfWeek, date, dateInfo);
			_eventViews[i].setDateInfo(dateType, dateInfo);
		}
	}

	/**
	 * Interprets a touch on the last-touched cell. On a date header it selects that day. On an
	 * event list it adds the list's scroll offset to the touch y, because event rects are stored
	 * in unscrolled content coordinates. It then opens the first event whose rect contains the
	 * point and returns false, or else selects that day. Returns true in every other case,
	 * including when no cell has been touched.
	 */
	public boolean selectDateTimeOnTouch(MotionEvent event) {
		if (_touchEventSource instanceof DateView) {
			int dateIndex = ((DateView) _touchEventSource)._dateIndex;
			_cm.setSelectedDate(_dates[dateIndex]);
		} else if (_touchEventSource instanceof EventView) {
			EventView eventView = (EventView) _touchEventSource;
			int scrollY = eventView.getScrollY();
			float x = event.getX();
			float y = event.getY() + scrollY;

			for (EventRect eventRect : eventView._eventRects) {

				if (eventRect._rect.contains(x, y)) {
					TwitcalMain.startViewEventActivity(getContext(),
							eventRect._event, eventRect._startDate);
					return false;
				}
			}
			
			int dateIndex = ((EventView) _touchEventSource)._dateIndex;
			_cm.setSelectedDate(_dates[dateIndex]);
		}
		
		return true;
	}
	
	public void setCalendarWidth(int width) {
		super.setCalendarWidth(width);
		// Cells share the total width less the 2-pixel separators between columns. Example: width
		// 720 with 2 columns gives (720 + 2) / 2 - 2 = 359, and 359 + 2 + 359 = 720.
		_cellWidth = ((float) _calendarWidth + CELL_SEPARATOR_WIDTH) / _columns - CELL_SEPARATOR_WIDTH; 
	}

	private void addSeparator(Context context, LinearLayout linearLayout,
			LinearLayout.LayoutParams params) {
		// Each separator is two adjacent views in two colours sharing the given params, so 1-pixel
		// params yield a 2-pixel line matching CELL_SEPARATOR_WIDTH.
		View separator = new View(context);
		separator.setBackgroundColor(SEPARATE_LINE_COLOR_3);
		linearLayout.addView(separator, params);
		
		separator = new View(context);
		separator.setBackgroundColor(SEPARATE_LINE_COLOR_4);
		linearLayout.addView(separator, params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void scrollEventViewBy(int dy) {
		if (_touchEventSource instanceof EventView) {
			EventView eventView = (EventView) _touchEventSource;
			// && binds tighter than ||. A positive dy is allowed while rows extend past the
			// bottom; a negative dy only while rows are hidden above and the result stays at or
			// above 0. Example: scrollY 10 with dy -15 would reach -5, so nothing scrolls, rather
			// than clamping to 0.
			if (eventView._upScrollable && dy > 0 || eventView._downScrollable && dy < 0 && eventView.getScrollY() + dy >= 0)
				eventView.scrollBy(0, dy);
		}
	}

	public void flingEventView(int velocityY) {
	}
	
	/**
	 * Date header showing a medium day string, plus the holiday name on holidays, coloured by
	 * holiday or weekday.
	 */
	private class DateView extends TextView {

		private GestureDetector _gestureDetector;
		private int _dayOfWeek;
		private long _date;
		private boolean _isHoliday;
		private String _holidayName;
		private int _dateIndex;

		DateView(Context context, int dateIndex) {
			super(context);

			_dateIndex = dateIndex;
		}

		public void setDateInfo(int dayOfWeek, long date, DateInfo dateInfo) {
			boolean isHoliday = dateInfo != null && dateInfo.isHoliday();
			String holidayName = isHoliday ? dateInfo.holidayName() : null;
			// Text and colour are rebuilt only when weekday, date, holiday flag or holiday name
			// changed, so repeated updates with the same values leave the view untouched.
			if (_dayOfWeek != dayOfWeek || _date != date || _isHoliday != isHoliday || !Tools.equals(_holidayName, holidayName)) {
				_dayOfWeek = dayOfWeek;
				_date = date;
				_isHoliday = isHoliday;
				_holidayName = holidayName;

				// Colour priority: holiday, then Sunday (0), then Saturday (6), then the default
				// date colour.
				setTextColor(dateInfo != null && dateInfo.isHoliday() ? _holidayColor : _dayOfWeek == 0 ? _sundayColor : dayOfWeek == 6 ? _saturdayColor : _dateColor);
				StringBuilder sb = new StringBuilder(CalendarProfile.mediumDayStringFromDate(date));
				if (dateInfo != null && dateInfo.isHoliday()) {
					sb.append(' ');
					sb.append(dateInfo.holidayName());
				}
				setText(sb.toString());
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The shared Paint is reset because other views leave their own settings on it. Height
			// is one text line (descent minus the negative ascent) plus top and bottom margins;
			// width is always the cell width, whatever the measure specs say.
			_paint.reset();
			_paint.setTextSize(_dateFontSize);
			_paint.setAntiAlias(true);
			int height = (int) (_paint.descent() - _paint.ascent()
				+ _dateTopMargin
				+ _dateBottomMargin);
			setMeasuredDimension((int) _cellWidth, height);
		}

		public boolean onTouchEvent(MotionEvent event) {
			// Without a listener the touch is not consumed. Otherwise this view becomes
			// _touchEventSource before the detector fires, so the callbacks can find the cell.
			if (_gestureDetector == null)
				return false;
			_touchEventSource = this;
			_gestureDetector.onTouchEvent(event);
			return true;
		}

		private void setGestureListener(OnGestureListener listener, OnDoubleTapListener onDoubleTapListener) {
			_gestureDetector = new GestureDetector(getContext(), listener);
			_gestureDetector.setOnDoubleTapListener(onDoubleTapListener);
		}

	}

	/**
	 * Custom-drawn event list for one day. setDateInfo builds EventRects at fixed row positions,
	 * and draw paints them and marks rows cut off at the visible edges with triangles. Scrolling
	 * is driven from outside through scrollBy.
	 */
	private class EventView extends View {

		private ArrayList<EventRect> _eventRects;
		private GestureDetector _gestureDetector;
		private boolean _upScrollable;
		private boolean _downScrollable;
		private int _backgroundColor;
		private int _dateIndex;

		EventView(Context context, int dateIndex) {
			super(context);

			_dateIndex = dateIndex;
			_eventRects = new ArrayList<EventRect>();
		}

		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);

			// The scroll flags are recomputed on every draw, so scrollEventViewBy sees the state
			// of the latest frame.
			_downScrollable = _upScrollable = false;

			if (_eventRects.size() == 0)
				return;
			
		    _paint.reset();
		    
			_paint.setTextSize(_eventFontSize);
			_paint.setTypeface(Typeface.SANS_SERIF);
			_paint.setStrokeWidth(1);
			_paint.setAntiAlias(true);
			// Row height h is the same value setDateInfo used, so row tops line up with the stored
			// rects: row k starts at top margin + k × (top margin + h).
			float h = _paint.descent() - _paint.ascent();

			float y = _eventTopMargin;
			// -1 marks that no hidden row has been found yet. upColor ends as the colour of the
			// last row starting above the visible top; downColor is the first row starting or
			// ending below the visible bottom.
			int upColor = -1;
			int downColor = -1;
			int scrollY = getScrollY();
			// scrollY and bottom are in content coordinates, the same space the rows are drawn in,
			// because the canvas is already offset by the scroll.
			int bottom = scrollY + getHeight();
			for (EventRect eventRect : _eventRects) {
				
				int y2 = (int) y;
				if (y2 < scrollY) {
					upColor = eventRect._color;
				}
				if (downColor == -1 && (y2 >= bottom || (int) (y + h) > bottom)) {
					downColor = eventRect._color;
				}

				float x = _eventLeftMargin;
				_paint.setStyle(Style.FILL_AND_STROKE);
				
				// An event without an icon gets a square in its calendar colour; otherwise the
				// bitmap is scaled into the precomputed icon rect.
				if (eventRect._icon == null) {
					_paint.setColor(eventRect._color);
					canvas.drawRect(eventRect._iconRect, _paint);
				} else {
					Tools.drawBitmap(canvas, eventRect._icon, null, eventRect._iconRect, _paint);
				}

				// Text starts one line height after the left margin, leaving a square slot for the
				// icon.
				x += h;

				_paint.setColor(_eventTextColor);
				_paint.setStyle(Style.FILL);

				// ascent is negative, so y - ascent puts the baseline one ascent below the row
				// top.
				canvas.drawText(eventRect._text, x, y - _paint.ascent(), _paint);
				y += _eventTopMargin + h;
			}

			// Triangle legs are 90% of a line, e.g. 18 pixels for a 20-pixel line. A row hidden
			// above draws a triangle in the top-right corner and enables downward scrolling; a row
			// cut off below draws one in the bottom-right corner and enables upward scrolling.
			float l = h * OVERFLOW_TRIANGLE_HEIGHT;
			float x = getWidth() - _eventRightMargin;
			if (upColor != -1) {
				_downScrollable = true;
				y = scrollY;
				Path path = new Path();
				path.moveTo(x, y);
				path.lineTo(x - l, y);
				path.lineTo(x, y + l);
				path.lineTo(x, y);
				_paint.setStyle(Style.FILL);
				_paint.setColor(upColor);
				canvas.drawPath(path, _paint);
			}
			if (downColor != -1) {
				_upScrollable = true;
				y = bottom;
				Path path = new Path();
				path.moveTo(x, y);
				path.lineTo(x - l, y);
				path.lineTo(x, y - l);
				path.lineTo(x, y);
				_paint.setStyle(Style.FILL);
				_paint.setColor(downColor);
				canvas.drawPath(path, _paint);
			}
		}

		public boolean onTouchEvent(MotionEvent event) {
			if (_gestureDetector == null)
				return false;
			_touchEventSource = this;
			_gestureDetector.onTouchEvent(event);
			return true;
		}

		/**
		 * Background priority is selected, then today, then plain white, and it is set only when
		 * it changes. The initial 0 never equals these opaque colours, so the first call always
		 * sets it.
		 */
		public void setDateInfo(int dateType, DateInfo dateInfo) {
			int backgroundColor = ((dateType & DATE_SELECTED) != 0) ? SELECTED_BACKGROUND_COLOR : ((dateType & DATE_TODAY) != 0) ? TODAY_BACKGROUND_COLOR : EVENT_BACKGROUND_COLOR;
			if (_backgroundColor != backgroundColor) {
				_backgroundColor = backgroundColor;
				super.setBackgroundColor(backgroundColor);
			}

			// A day without info clears its rows and resets the scroll once; later null calls on
			// an empty list do nothing.
			if (dateInfo == null) {
				if (_eventRects.size() != 0) {
					_eventRects.clear();
					requestLayout();
					invalidate();
					setScrollY(0);
				}
				return;
			}
			
			ArrayList<EventRect> eventRects = new ArrayList<EventRect>();
			
			Resources res = getContext().getResources();
			Bitmap evernoteBitmap = null;
			_paint.reset();
 
			_paint.setTextSize(_eventFontSize);
			_paint.setTypeface(Typeface.SANS_SERIF);
			_paint.setStrokeWidth(1);
			float h = _paint.descent() - _paint.ascent();
			float d = h - _eventIconMargin;
			Rect textRect = new Rect();
			
			float y = _eventTopMargin;
			// Only events the manager reports as selected are listed; each becomes a row one line
			// plus the top margin below the previous one.
			for (int i = 0; i < dateInfo.eventCount(); i++) {
				TwitcalEvent event = dateInfo.eventAtIndex(i);
				if (!_cm.isSelectedEvent(event)) {
					continue;
				}
				
				// The note icon is decoded at most once per call, and only if a listed event has
				// an ennoteId; that icon also takes precedence over the event's own icon.
				if (event.ennoteId() != null && evernoteBitmap == null) {
					evernoteBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.icon_evernote_ss)).getBitmap();
				}
				
				float x = _eventLeftMargin;
				long date = dateInfo.startDateAtIndex(i);
				EventRect eventRect = new EventRect();
				eventRect._event = event;
				eventRect._startDate = date;
				eventRect._rect = new RectF(x, y, 0, 0); // right, bottom
				eventRect._color = event.calendar().color();

				Bitmap icon = event.ennoteId() != null ? evernoteBitmap : event.icon();
				if (icon == null) {
					eventRect._icon = null;
					// The icon box side d is the line height less the icon margin, centred
					// vertically in the row.
					eventRect._iconRect = new RectF(x, y + (h - d) / 2, x + d, y + (h + d) / 2);
				} else {
					float width = icon.getWidth();
					float height = icon.getHeight();
					float ratio = width / height;
					float w, h2;
					// Fits the bitmap inside the d × d box, keeping its aspect ratio. Example: a
					// 40 × 20 icon has ratio 2, so it is drawn d wide and d/2 high, centred
					// vertically.
					if (1 > ratio) {
						w = d * ratio;
						h2 = d;
					} else if (1 < ratio) {
						w = d;
						h2 = d / ratio;
					} else {
						w = h2 = d;
					}
					eventRect._icon = icon;
					eventRect._iconRect = new RectF(x, y + (h - h2) / 2, x + w, y + (h + h2) / 2);
				}

				x += h;

				// The touch rect runs from the left margin to the end of the measured text and is
				// one line tall, so a tap on the icon or the text opens the event.
				eventRect._text = event.shortTimeStringForStartDate(date, dateInfo.date()) + " " + event.summary();
				_paint.getTextBounds(eventRect._text, 0, eventRect._text.length(), textRect);
				eventRect._rect.right = x + textRect.right;
				eventRect._rect.bottom = y + h;

				eventRects.add(eventRect);

				y += _eventTopMargin + h;
			}
			
			// The list comparison uses EventRect.equals (geometry, icon identity, text, colour,
			// event identity). An unchanged day therefore keeps its scroll position and skips a
			// redraw.
			if (!_eventRects.equals(eventRects)) { 
				_eventRects.clear();
				_eventRects.addAll(eventRects);
				invalidate();
				setScrollY(0);
			}
		}

		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// An exact height from the parent is used as is. Otherwise the height fits all rows,
			// e.g. top margin 10, h 30 and 3 rows give (10 + 30) × 3 + 0 = 120, or the suggested
			// minimum when there are no rows. Width is always the cell width.
			int mode = View.MeasureSpec.getMode(heightMeasureSpec);
			int height = 0;
			
			if (mode == View.MeasureSpec.EXACTLY) {
				
				height = View.MeasureSpec.getSize(heightMeasureSpec);
			} else {
				int size = _eventRects.size();
				height = getSuggestedMinimumHeight();

				if (size > 0) {
					_paint.reset();
					_paint.setTextSize(_eventFontSize);
					_paint.setTypeface(Typeface.SANS_SERIF);				
					_paint.setAntiAlias(true);
					float h = _paint.descent() - _paint.ascent();
					height = (int) ((_eventTopMargin + h) * size + _eventBottomMargin);
				}
				
			}

			setMeasuredDimension((int) _cellWidth, height);
		}

		private void setGestureListener(OnGestureListener listener, OnDoubleTapListener onDoubleTapListener) {
			_gestureDetector = new GestureDetector(getContext(), listener);
			_gestureDetector.setOnDoubleTapListener(onDoubleTapListener);
		}

	}

	/**
	 * Layout and content of one listed event row, kept in content coordinates so touch handling
	 * and drawing agree.
	 */
	private static class EventRect {

		TwitcalEvent _event;
		long _startDate;
		RectF _iconRect;
		Bitmap _icon;
		int _color;
		RectF _rect;
		String _text;

        @Override
		public boolean equals(Object object) {
			EventRect eventRect = (EventRect) object;
			return _rect.equals(eventRect._rect) && _iconRect.equals(eventRect._iconRect) && _icon == eventRect._icon && Tools.equals(_text, eventRect._text)
					&& _color == eventRect._color && _event == eventRect._event;
		}
		
	}
}
