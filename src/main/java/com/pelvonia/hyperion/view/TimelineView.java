/*
 * Draws a day timeline made of an optional day caption row, an all-day strip and a scrollable
 * hourly grid, stacked vertically inside the outer view. _updateCalendar fills the per-column
 * arrays (_dates, _dateTypes, _dayOfWeeks), loadDateInfos fetches each column's DateInfo from the
 * CalendarManager, and invalidateEventRects makes the inner views rebuild their event rectangles
 * before they next draw. Sizes scaled by screen density live in static fields that the first
 * initialize call fills and every instance shares. Each inner view records itself as the touch
 * source before feeding its gesture detector, so later tap, fling and scroll calls reach the view
 * that was touched. The grid draws nothing until setViewHours supplies hour labels, and the
 * caption and all-day views draw nothing until setCalendarWidth yields a positive day width.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.DateInfo;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class TimelineView extends AbstractCalendarView {
    /**
     * Upper bound on the number of day columns; initialize clamps its days argument to this value.
     */
    private static final int MAX_DATES = 7;
    /**
     * Number of event text lines one hour row is sized for: _hourHeight is this many _eventHeight
     * values plus the main and sub tick thicknesses.
     */
    private static final int EVENT_LINES_IN_HOUR = 2;
    /**
     * Raw pixel paddings given to the child views in initialize and also subtracted in
     * updateDayWidth, so the two uses must change together.
     */
    private static final int PADDING_LEFT = 10;
    private static final int PADDING_RIGHT = 1;
    /**
     * Opaque ARGB column backgrounds; in every view a selected day takes this color ahead of
     * today, and other days are drawn white.
     */
    private static final int TODAY_BACKGROUND_COLOR = 0xffe5e7ea;
    private static final int SELECTED_BACKGROUND_COLOR = 0xffc1d3fd;
    private static final int EVENT_BACKGROUND_COLOR = 0xffffffff;
    /**
     * Alpha put over each calendar's own color when filling event rectangles, so the ticks
     * underneath stay visible.
     */
    private static final int EVENT_BACKGROUND_ALPHA = 169;
    /**
     * This size and the margins, paddings, radii and tick sizes below are density-independent
     * units that initialize multiplies by the display density.
     */
    private static final int EVENT_FONT_SIZE = 13;
    private static final int HOUR_LABEL_FONT_SIZE = 13;
    private static final int HOUR_LABEL_RIGHT_MARGIN = 3;
    private static final int EVENT_MARGIN = 1;
    private static final int EVENT_PADDING = 3;
    private static final int EVENT_ICON_MARGIN = 1;
    private static final int EVENT_X_RADIUS = 7;
    private static final int EVENT_Y_RADIUS = 7;
    private static final int MAIN_TICK_SIZE = 1;
    private static final int SUB_TICK_SIZE = 1;
    private static final int NOW_TICK_SIZE = 1;
    private static final int DAY_SEPARATOR_WIDTH = 1;

    /**
     * Bit flags OR-ed into _dateTypes per column. DATE_DST_CHANGING marks a day whose following
     * day does not begin exactly DateUtils.DAY_IN_MILLIS later; hours on such a day are read with
     * CalendarProfile.getHour instead of being computed from elapsed milliseconds.
     */
    private static final byte DATE_SELECTED = 0x01;
    private static final byte DATE_TODAY = 0x02;
    private static final byte DATE_DST_CHANGING = 0x04;

    /**
     * Bounds of one drawn event together with what a tap needs to open it: the event, the start of
     * the occurrence shown and the event's position in its day's DateInfo.
     */
    private static class EventRect extends RectF {
        /**
         * Occurrence start from DateInfo.startDateAtIndex; the timed layout compares it with the
         * column's date and passes it to getTimeForStart for recurring events.
         */
        long _startDate;
        /**
         * Position j of the event within its day's DateInfo; the overlap layout in
         * prepareTimeRangeEventRects collects these values to find which intersections touch
         * rectangles it has just resized.
         */
        int _index;

        TwitcalEvent _event;

        EventRect() {}

        EventRect(float left, float top, float right, float bottom) {
            super(left, top, right, bottom);
        }
    }

    /**
     * Static, so these values are computed only by the first initialize call (guarded by
     * _alldayText still being null) and then shared by every TimelineView.
     */
    private static float _eventLabelFontSize;
    /**
     * Pitch of one text line: event text height plus padding and margin on both sides; it is also
     * the all-day line height and the caption row height.
     */
    private static float _eventHeight;
    private static float _eventMargin;
    private static float _eventIconMargin;
    private static float _eventPadding;
    private static float _eventXRadius;
    private static float _eventYRadius;
    private static float _mainTickSize;
    private static float _subTickSize;
    private static float _nowTickSize;
    private static int _mainTickColor;
    private static int _subTickColor;
    private static float _daySeparatorWidth;
    private static int _tickLabelColor;
    private static int _nowTickColor;
    private static int _dateColor;
    private static int _sundayColor;
    private static int _saturdayColor;
    private static int _holidayColor;
    private static float _hourLabelFontSize;
    private static String _alldayText;
    private static float _hourLabelMarginRight;

    /**
     * Height of one hour row in pixels, set in initialize; every conversion between hours and y
     * positions in the grid multiplies or divides by it.
     */
    private static float _hourHeight;

    private CalendarManager _cm;

    /**
     * Column count; after initialize and setDays the arrays _dateInfos, _dayOfWeeks, _dateTypes
     * and _dates always have exactly this length.
     */
    private int _days = 1;
    /**
     * Width of one day column excluding its separator; it stays zero until a calendar width is
     * set, and the caption and all-day views skip drawing while it is not positive.
     */
    private float _dayWidth;
    /**
     * Per-column data: DateInfo entries that are null are skipped by every layout pass,
     * _dayOfWeeks runs 0 for Sunday to 6 for Saturday, and _dates holds the timestamp from which
     * the column's hour offsets are measured.
     */
    private DateInfo[] _dateInfos;
    private byte[] _dayOfWeeks;
    private byte[] _dateTypes;
    private long[] _dates;

    /**
     * One label per hour from _startHour through _endHour inclusive, so it has one more entry than
     * there are hour rows; _maxHourLabelWidth is the widest of them.
     */
    private String[] _hourLabels;
    private int _startHour;
    private int _endHour;
    private float _maxHourLabelWidth;

    /**
     * Column index of the day last tapped in the caption; for spans other than a week
     * _updateCalendar moves the first shown day back by this amount so the selected date stays in
     * that column.
     */
    private int _selectedDay = 0;

    /**
     * Inner view that received the latest touch; selectDateTimeOnTouch, flingTimelineView and
     * scrollTimelineViewBy compare against it to decide which view acts.
     */
    private View _touchEventSource;

    /**
     * Pending once-a-minute redraw task while the current-time line is shown; null means none is
     * scheduled, and the task stops re-posting itself once this is cleared.
     */
    private Runnable _currentTimelineRefresher;

    /**
     * Receives every scroll position change of the hour grid's ScrollView, with new and old
     * offsets.
     */
    public interface OnScrollListener extends EventListener {
        void timelineScrolled(EventObject e, int x, int y, int oldX, int oldY);
    }

    private OnScrollListener _scrollListener;

    public void setOnScrollListener(OnScrollListener listener) {
        _scrollListener = listener;
    }

    private TimeRangeView _timeRangeView;

    /**
     * Hour grid drawn inside the ScrollView: labels, ticks, day column backgrounds, the
     * current-time line and timed event rectangles.
     */
    private class TimeRangeView extends View {
        /**
         * Height of an hour label's text, set in onMeasure; _tickTop places the first hour tick
         * half a label height below the top padding so labels sit centered on their ticks.
         */
        private float _labelHeight;
        private float _tickTop;

        /**
         * A scroll request made through scrollTo or scrollToEvent waits here until the end of the
         * next onDraw, when the event rectangles exist; a negative top means scroll to an event
         * instead.
         */
        private int _requestedScrollTop;
        private boolean _scrollRequested;

        /**
         * Overlap area of two or more event rectangles, kept with the rectangles that form it, in
         * the order they were added.
         */
        private class EventIntersection extends EventRect {
            EventRect[] sources;

            /**
             * Two intersections are equal when their bounds match and their source arrays compare
             * equal element by element in the same order.
             */
            @Override
            public boolean equals(Object object) {
                EventIntersection ei = (EventIntersection)object;
                return ((left == ei.left)
                     && (top == ei.top)
                     && (right == ei.right)
                     && (bottom == ei.bottom)
                     && Arrays.equals(sources, ei.sources));
            }
        }

        /**
         * Wraps the event summary and, if present, its location into lines that fit the
         * rectangle's inner width; the returned list always has at least one line.
         */
        private List<String> getEventLines(TwitcalEvent event, RectF eventRect, Paint paint) {
            List<String> lines = new ArrayList<String>();
            float maxWidth = eventRect.width() - _eventPadding * 2;
            String text = event.summary();
            for (;;) {
                // breakText returns how many characters fit in maxWidth; the loop ends when the
                // remaining text fits whole or not even one character fits, and the remainder
                // becomes the last line, so a zero result cannot loop forever.
                int numChar = paint.breakText(text, true, maxWidth, null);
                if (numChar <= 0 || numChar >= text.length())
                    break;
                lines.add(text.substring(0, numChar));
                text = text.substring(numChar);
            }
            lines.add(text);
            // Number of lines taken by the summary, kept so the location can later be joined onto
            // the last of them.
            int summaryLineCount = lines.size();

            String location = event.location();
            if (location == null || location.length() == 0)
                return lines;

            // The location first goes on lines of its own, starting with "at ".
            text = "at " + location;
            for (;;) {
                int numChar = paint.breakText(text, true, maxWidth, null);
                if (numChar <= 0 || numChar >= text.length())
                    break;
                lines.add(text.substring(0, numChar));
                text = text.substring(numChar);
            }
            lines.add(text);

            // If summary and location lines together fit in the rectangle at _eventHeight per
            // line, the separate layout is kept.
            float height = _eventHeight * lines.size();
            if (height <= eventRect.height())
                return lines;

            // Too tall: the location follows the last summary line instead of its own lines.
            text = lines.get(summaryLineCount - 1) + " at " + location;
            // Drops the last summary line and every location line, then re-wraps the joined text.
            // For example, summary lines "Team" and "sync" with location "Room 4" in a two-line
            // rectangle become "Team" and the wrapped "sync at Room 4".
            lines.subList(summaryLineCount - 1, lines.size()).clear();
            for (;;) {
                int numChar = paint.breakText(text, true, maxWidth, null);
                if (numChar <= 0 || numChar >= text.length())
                    break;
                lines.add(text.substring(0, numChar));
                text = text.substring(numChar);
            }
            lines.add(text);
            return lines;
        }

        /**
         * Timed event rectangles for all columns, ordered by top edge; null means stale, and
         * onDraw rebuilds the list before drawing.
         */
        private List<EventRect> _eventRects;

        /**
         * Builds a rectangle for each selected, non-all-day event in each column, then shrinks
         * overlapping rectangles so they sit side by side within the column.
         */
        private void prepareTimeRangeEventRects() {
            _eventRects = new ArrayList<EventRect>();
            if (_cm == null) {
                return;
            }

            // Scratch intersection filled by setIntersect; once it is stored in a list it is
            // replaced with a fresh object, so stored intersections are never overwritten.
            EventIntersection ei = new EventIntersection();
            List<EventIntersection> intersections = new ArrayList<EventIntersection>();
            Set<Integer> intersectionIndexes = new HashSet<Integer>();

            // X of the first column's left edge: after the hour labels, their right margin and,
            // for several days, the first separator, matching where onDraw paints the columns.
            float left = getPaddingLeft() + _maxHourLabelWidth + _hourLabelMarginRight;
            if (_days > 1)
                left += _daySeparatorWidth;
            for (int i = 0; i < _days; i++, left += _dayWidth + _daySeparatorWidth) {
                DateInfo dateInfo = _dateInfos[i];
                if (dateInfo == null)
                    continue;

                long date = _dates[i];
                // Read from the flags _updateCalendar set, which decide below whether clock hours
                // replace elapsed-time arithmetic.
                boolean dstChanging = ((_dateTypes[i] & DATE_DST_CHANGING) != 0);
                float right = left + _dayWidth - _eventMargin;
                for (int j = 0; j < dateInfo.eventCount(); j++) {
                    TwitcalEvent event = dateInfo.eventAtIndex(j);
                    if (!_cm.isSelectedEvent(event) || event.allday())
                        continue;

                    long startDate = dateInfo.startDateAtIndex(j);
                    long start, end;
                    // A one-off event uses its own start and end; a recurring one asks the event
                    // for the times of the occurrence that starts at startDate.
                    if (!event.isRecurrent()) {
                        start = event.dtstart();
                        end = event.dtend();
                    }
                    else {
                        long[] times = event.getTimeForStart(startDate);
                        start = times[0];
                        end = times[1];
                    }

                    // Hours from the column's date to the start; an event starting 10:30 on that
                    // day gives 10.5.
                    float top = (float)(start - date) / (1000 * 60 * 60);
                    long startEndDate = CalendarProfile.date(end);
                    // An event ending on a later day runs to hour 24; on a DST-changing day the
                    // end's clock hour is used, otherwise elapsed hours from the column's date.
                    float bottom = (date < startEndDate)
                                ? 24
                                : (dstChanging
                                ? CalendarProfile.getHour(end)
                                : (float)(end - date) / (1000 * 60 * 60));
                    // An occurrence that began on an earlier day is clipped to the top of the day;
                    // otherwise a DST-changing day again uses the clock hour of the start.
                    if (startDate < date)
                        top = 0;
                    else if (dstChanging)
                        top = CalendarProfile.getHour(start);

                    // Converts hours to pixels relative to the first shown hour. With _startHour 8
                    // and top 10.5, the rectangle starts at _tickTop + 2.5 * _hourHeight plus one
                    // margin.
                    top = _tickTop + (top - _startHour) * _hourHeight + _eventMargin;
                    bottom = _tickTop + (bottom - _startHour) * _hourHeight - _eventMargin;

                    // Gives every rectangle at least one line of height, so zero-length or very
                    // short events stay visible and tappable.
                    if (bottom < top + _eventHeight)
                        bottom = top + _eventHeight;

                    EventRect eventRect = new EventRect(left + _eventMargin, top, right, bottom);
                    eventRect._event = event;
                    eventRect._startDate = startDate;
                    eventRect._index = j;

                    // keep the rectangles ordered by their top edge
                    int index = _eventRects.size();
                    for (int k = 0; k < _eventRects.size(); k++)
                        if (eventRect.top < _eventRects.get(k).top) {
                            index = k;
                            break;
                        }
                    _eventRects.add(index, eventRect);
                }

                // collect overlaps between pairs of events
                intersections.clear();
                // setIntersect stores the overlap of two rectangles in ei and returns false when
                // they do not overlap; every overlapping pair among the rectangles collected so
                // far becomes a two-source intersection.
                for (int j = 0; j < _eventRects.size(); j++) {
                    EventRect first = _eventRects.get(j);
                    for (int k = j+1; k < _eventRects.size(); k++) {
                        EventRect second = _eventRects.get(k);
                        if (!ei.setIntersect(first, second))
                            continue;
                        intersections.add(ei);
                        ei.sources = new EventRect[] { first, second };
                        ei = new EventIntersection();
                    }
                }

                // extend overlaps with further events, larger groups first
                for (int j = 0; j < _eventRects.size(); j++) {
                    EventRect eventRect = _eventRects.get(j);
                    for (int k = 0; k < intersections.size(); k++) {
                        EventIntersection first = intersections.get(k);
                        boolean found = false;
                        int maxIndex = -1;
                        for (EventRect source : first.sources)
                            if (eventRect == source) {
                                found = true;
                                break;
                            }
                            else
                                maxIndex = source._index;
                        // The rectangle is not added to an intersection that already lists it, nor
                        // when maxIndex, the _index of the intersection's last source, exceeds j.
                        if (found || maxIndex > j)
                            continue;

                        if (!ei.setIntersect(eventRect, first))
                            continue;

                        EventRect[] sources = new EventRect[first.sources.length + 1];
                        System.arraycopy(first.sources, 0, sources, 0, first.sources.length);
                        sources[sources.length-1] = eventRect;
                        ei.sources = sources;

                        // The new, larger group is inserted before every earlier entry with fewer
                        // sources, which lands it at or before k and pushes first to k + 1; the
                        // extra k++ keeps the loop from visiting first again.
                        int index = k;
                        while (index > 0 && intersections.get(index-1).sources.length < ei.sources.length)
                            index--;
                        intersections.add(index, ei);
                        k++;

                        ei = new EventIntersection();
                    }
                }

                // shrink overlapping rectangles so that they are laid out side by side
                while (intersections.size() > 0) {
                    EventIntersection intersection = intersections.get(0);

                    EventRect previousSource = intersection.sources[0];
                    // Sources that share the same horizontal span can simply be split evenly
                    // across that span.
                    boolean allSameSize = true;
                    for (int k = 1; k < intersection.sources.length; k++)
                        if (previousSource.left != intersection.sources[k].left
                         || previousSource.right != intersection.sources[k].right) {
                            allSameSize = false;
                            break;
                        }

                    intersectionIndexes.clear();
                    boolean removeCurrent = true;
                    if (allSameSize) {
                        // For three sources each 90 wide with a margin of 1, width is 30: the
                        // first ends at left + 29, the second spans left + 31 to left + 60, and
                        // the third starts at left + 62 and keeps its right edge.
                        float width = previousSource.width() / intersection.sources.length;
                        intersectionIndexes.add(previousSource._index);
                        for (int k = 1; k < intersection.sources.length; k++) {
                            EventRect source = intersection.sources[k];
                            previousSource.right = previousSource.left + width - _eventMargin;
                            source.left = previousSource.right + _eventMargin * 2;
                            intersectionIndexes.add(source._index);
                            previousSource = source;
                        }
                    }
                    else
                        for (int k = 0; k < intersection.sources.length; k++) {
                            EventRect source1 = intersection.sources[k];
                            for (int l = k+1; l < intersection.sources.length; l++) {
                                EventRect source2 = intersection.sources[l];

                                if (source1.left == source2.left && source1.right == source2.right) {
                                    removeCurrent = false;
                                    continue;
                                }

                                EventRect wider, narrower;
                                if (source1.width() >= source2.width()) {
                                    wider = source1;
                                    narrower = source2;
                                }
                                else {
                                    wider = source2;
                                    narrower = source1;
                                }

                                // narrower's _index is collected only when resolveIntersection
                                // also moved it; wider's is collected in every case.
                                if (resolveIntersection(wider, narrower))
                                    intersectionIndexes.add(narrower._index);

                                intersectionIndexes.add(wider._index);
                            }
                        }

                    if (removeCurrent)
                        intersections.remove(0);

                    // Every remaining intersection that shares a source with a rectangle just
                    // resized is recomputed from its sources, and dropped once they no longer all
                    // overlap.
                    for (int k = 0; k < intersections.size(); k++) {
                        EventIntersection other = intersections.get(k);

                        boolean intersect = false;
                        for (EventRect source : other.sources)
                            if (intersectionIndexes.contains(source._index)) {
                                intersect = true;
                                break;
                            }
                        if (!intersect)
                            continue;

                        // set copies the first source's bounds; intersect then narrows them by
                        // each further source and returns false as soon as the overlap becomes
                        // empty.
                        other.set(other.sources[0]);
                        intersect = true;
                        for (int l = 1; l < other.sources.length; l++)
                            if (!other.intersect(other.sources[l])) {
                                intersect = false;
                                break;
                            }
                        if (!intersect) {
                            intersections.remove(k);
                            k--;
                        }
                    }
                }
            }
        }

        /**
         * Moves r1, the wider rectangle, to one side of r2; if that leaves r1 narrower than r2 the
         * combined width is shared equally and true is returned. For r1 0 to 100, r2 50 to 100 and
         * margin 1: r1 becomes 0 to 49, which is narrower than 50, so r1 becomes 0 to 49.5 and r2
         * 51.5 to 100.
         */
        private boolean resolveIntersection(RectF r1, RectF r2) {
            boolean postGroup;
            // r1 is placed left of r2 when it starts further left, right of r2 when it ends
            // further right, and the exception is thrown when neither holds.
            if (r1.left < r2.left)
                postGroup = true;
            else if (r1.right > r2.right)
                postGroup = false;
            else
                throw new IllegalArgumentException("unexpected two rectangles");

            if (postGroup) {
                r1.right = r2.left - _eventMargin * 2;
                if (r1.width() < r2.width()) {
                    float width = (r1.width() + r2.width()) / 2;
                    r1.right = r1.left + width;
                    r2.left = r1.right + _eventMargin * 2;
                    return true;
                }
            }
            else {
                r1.left = r2.right + _eventMargin * 2;
                if (r1.width() < r2.width()) {
                    float width = (r1.width() + r2.width()) / 2;
                    r1.left = r1.right - width;
                    r2.right = r1.left - _eventMargin * 2;
                    return true;
                }
            }
            return false;
        }

        /**
         * Scrolls to the event under the current scroll position, or else to the first event,
         * which is the topmost since the list is sorted by top; half a label height is kept above
         * it.
         */
        private void scrollToEvent() {
            if (_eventRects.size() == 0)
                return;

            int scrollTop = _timeRangeScrollView.getScrollY();
            for (EventRect eventRect : _eventRects)
                if (eventRect.top <= scrollTop && scrollTop < eventRect.bottom) {
                    _timeRangeScrollView.smoothScrollTo(0, (int)(eventRect.top - _labelHeight / 2));
                    return;
                }

            EventRect eventRect = _eventRects.get(0);
            _timeRangeScrollView.smoothScrollTo(0, (int)(eventRect.top - _labelHeight / 2));
        }

        /**
         * Draws in layered order: column backgrounds, hour labels and ticks, the current-time
         * line, events, the right-hand separator, and finally any pending scroll request.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (_hourLabels == null)
                return;

            // Rebuilds event rectangles after invalidateEventRects cleared them; onMeasure has
            // already set _tickTop by then.
            if (_eventRects == null)
                prepareTimeRangeEventRects();

            Drawable d = getBackground();
            if (d != null)
                d.draw(canvas);

            Context context = getContext();
            Resources resources = context.getResources();

            Paint paint = new Paint();
            paint.setTextAlign(Align.RIGHT);
            paint.setTextSize(_hourLabelFontSize);
            paint.setTypeface(Typeface.SANS_SERIF);
            paint.setAntiAlias(true);

            // Hour labels are right-aligned at clipRight, and ticks run from just right of the
            // label column to the calendar's right edge.
            float clipLeft = getPaddingLeft();
            float clipRight = clipLeft + _maxHourLabelWidth;

            float tickLeft = clipRight + _hourLabelMarginRight;
            float tickRight = _calendarWidth - getPaddingRight();

            RectF nowRect = null;
            int todayIndex = 0;

            // With several days each column gets a separator on its left and a background that
            // shows selection or today.
            if (_days > 1) {
                float left = tickLeft;
                for (int i = 0; i < _days; i++) {
                    byte dateType = _dateTypes[i];

                    paint.setColor(_mainTickColor);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRect(left, 0, left + _daySeparatorWidth, getHeight(), paint);
                    left += _daySeparatorWidth;

                    int color = ((dateType & DATE_SELECTED) != 0)
                              ? SELECTED_BACKGROUND_COLOR
                              : (((dateType & DATE_TODAY) != 0)
                              ? TODAY_BACKGROUND_COLOR
                              : 0xffffffff);
                    paint.setColor(color);
                    canvas.drawRect(left, 0, left + _dayWidth, getHeight(), paint);

                    // The current-time line spans only today's column, and todayIndex records
                    // which column supplies the day's start time.
                    if ((dateType & DATE_TODAY) != 0) {
                        nowRect = new RectF(left, 0, left + _dayWidth, 0);
                        todayIndex = i;
                    }
                    left += _dayWidth;
                }
            }
            else
                if ((_dateTypes[0] & DATE_TODAY) != 0)
                    nowRect = new RectF(tickLeft, 0, tickRight, 0);
                else
                    nowRect = null;

            // Baseline of the first label: ascent below the top padding, which puts the label's
            // middle close to _tickTop.
            float labelY = getPaddingTop() + -paint.ascent();
            float mainTickY = _tickTop;
            float mainTickTopMargin = _mainTickSize / 2;

            float subTickY = mainTickY + _hourHeight / 2;
            float subTickTopMargin = _subTickSize / 2;
            for (int i = 0; i < _hourLabels.length; i++) {
                paint.setColor(_tickLabelColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(_hourLabels[i], clipRight, labelY, paint);
                labelY += _hourHeight;

                paint.setColor(_mainTickColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(tickLeft, mainTickY - mainTickTopMargin,
                    tickRight, mainTickY + mainTickTopMargin, paint);
                mainTickY += _hourHeight;

                // A sub tick marks the half hour between this label and the next; none is drawn
                // below the last label.
                if (i + 1 < _hourLabels.length) {
                    paint.setColor(_subTickColor);
                    canvas.drawRect(tickLeft, subTickY - subTickTopMargin,
                        tickRight, subTickY + subTickTopMargin, paint);
                }
                subTickY += _hourHeight;
            }

            if (nowRect != null) {
                long now = System.currentTimeMillis();
                // Hours elapsed since today's column date, so 14:15 gives 14.25; on a DST-changing
                // day the clock hour from CalendarProfile.getHour is used instead.
                float hour = (float)(now - _dates[todayIndex]) / (1000 * 60 * 60);
                if ((_dateTypes[todayIndex] & DATE_DST_CHANGING) != 0)
                    hour = CalendarProfile.getHour(now);
                float top = _tickTop + (hour - _startHour) * _hourHeight;
                float topMargin = _nowTickSize / 2;
                nowRect.top = top - topMargin;
                nowRect.bottom = top + topMargin;

                paint.setColor(_nowTickColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(nowRect, paint);

                // Only a view with _calendarType 0 keeps refreshing its current-time line every
                // minute; any other view stops the refresher.
                if (_calendarType == 0)
                    startCurrentTimelineRefresher(1);
                else
                    stopCurrentTimelineRefresher();
            }
            else if (_currentTimelineRefresher != null)
                stopCurrentTimelineRefresher();

            Bitmap enIcon = null;

            for (EventRect eventRect : _eventRects) {
                TwitcalEvent event = eventRect._event;

                // The icon bitmap for events with an ennoteId is loaded at most once per draw, on
                // the first event that needs it.
                if (event.ennoteId() != null && enIcon == null)
                    enIcon = ((BitmapDrawable)resources.getDrawable(R.drawable.icon_evernote_m)).getBitmap();

                // Clears the hour-label text alignment and size before each event is painted.
                paint.reset();

                paint.setColor(event.calendar().color());
                paint.setAlpha(EVENT_BACKGROUND_ALPHA);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setAntiAlias(true);
                canvas.drawRoundRect(eventRect, _eventXRadius, _eventYRadius, paint);

                paint.setColor(0xffffffff);
                paint.setStyle(Paint.Style.STROKE);

                paint.setTextAlign(Align.LEFT);
                paint.setTextSize(_eventLabelFontSize);
                paint.setStyle(Paint.Style.FILL);

                // Wrapping happens after the event font size is set, because breakText measures
                // with this paint.
                List<String> lines = getEventLines(event, eventRect, paint);

                canvas.save();
                canvas.clipRect(eventRect.left + _eventPadding, eventRect.top + _eventPadding,
                    eventRect.right + _eventPadding, eventRect.bottom + _eventPadding);
                float labelLeft = eventRect.left + _eventPadding;
                if (event.ennoteId() != null) {
                    // An icon taller than the rectangle's inner height is scaled to that height
                    // with its aspect ratio kept: a 32 by 24 icon in a 16-pixel-high content area
                    // is drawn 16 by 12.
                    if (enIcon.getHeight() > eventRect.height() - _eventPadding * 2) {
                        float height = eventRect.height() - _eventPadding * 2;
                        float width = height / enIcon.getHeight() * enIcon.getWidth();
                        Tools.drawBitmap(canvas, enIcon, null, new RectF(labelLeft,
                            eventRect.top + _eventPadding, labelLeft + width,
                            eventRect.top + _eventPadding + height), paint);
                        labelLeft += width + _eventIconMargin;
                    }
                    else {
                        canvas.drawBitmap(enIcon, labelLeft, eventRect.top + _eventPadding, paint);
                        labelLeft += enIcon.getWidth() + _eventIconMargin;
                    }
                }

                // First baseline sits one padding below the top edge; each further line is one
                // _eventHeight lower.
                float lineY = eventRect.top + _eventPadding - paint.ascent();
                for (String line : lines) {
                    canvas.drawText(line, labelLeft, lineY, paint);
                    lineY += _eventHeight;
                    // Stops once the next baseline would fall on or below the rectangle's bottom,
                    // so extra lines are not drawn.
                    if (lineY >= eventRect.bottom)
                        break;
                }
                canvas.restore();
            }

            // Draws the vertical bar at the calendar's right edge, in the extra width onMeasure
            // reserves for it.
            if (_separatorWidth > 0) {
                paint.setColor(0xff000000);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(_calendarWidth, 0, _calendarWidth + _separatorWidth, getHeight(), paint);
            }

            // The pending scroll is applied here, after the event rectangles exist, so
            // scrollToEvent can find them.
            if (_scrollRequested) {
                _scrollRequested = false;

                if (_requestedScrollTop < 0)
                    scrollToEvent();
                else
                    _timeRangeScrollView.smoothScrollTo(0, _requestedScrollTop);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Paint paint = new Paint();
            paint.setTextSize(_hourLabelFontSize);
            paint.setTypeface(Typeface.SANS_SERIF);
            // Label height and _tickTop are derived here and used by onDraw, tapped and
            // prepareTimeRangeEventRects.
            _labelHeight = -paint.ascent() + paint.descent();
            _tickTop = getPaddingTop() + _labelHeight / 2;

            // Height covers every hour row plus one label height and vertical padding; hours 0 to
            // 24 give 24 * _hourHeight + _labelHeight + padding.
            int height = _endHour - _startHour;
            height = (int)(height * _hourHeight + _labelHeight + getPaddingTop() + getPaddingBottom());

            // An exact width from the parent is used as given; otherwise the view asks for the
            // calendar width plus the separator.
            int width = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
                      ? MeasureSpec.getSize(widthMeasureSpec)
                      : _calendarWidth +  _separatorWidth;
            setMeasuredDimension(width, height);
        }

        /**
         * A tap on an event opens it; any other tap starts adding an event at the tapped hour.
         * With _startHour 8, _tickTop 20, _hourHeight 60 and y 150, the hour is 8 + 2 = 10.
         */
        boolean tapped(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            if (_eventRects != null)
                for (EventRect eventRect : _eventRects)
                    if (eventRect.contains(x, y)) {
                        TwitcalMain.startViewEventActivity(getContext(), eventRect._event, eventRect._startDate);
                        return true;
                    }

            int hour = _startHour + (int)((y - _tickTop) / _hourHeight);
            TwitcalMain.startAddEventActivity(getContext(), hour);
            return true;
        }

        /**
         * Marks the rectangles stale so the next onDraw rebuilds them.
         */
        void invalidateEventRects() {
            _eventRects = null;
            invalidate();
        }

        private GestureDetector _gestureDetector;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (_gestureDetector == null)
                return false;

            // Records this view as the touch source before the gesture detector dispatches, so the
            // listener's callbacks can be routed back to this view.
            _touchEventSource = this;
            _gestureDetector.onTouchEvent(event);
            return true;
        }

        private void setGestureListener(OnGestureListener listener, OnDoubleTapListener doubleTapListener) {
            _gestureDetector = new GestureDetector(getContext(), listener);
            _gestureDetector.setOnDoubleTapListener(doubleTapListener);
        }

        TimeRangeView(Context context) {
            super(context);
        }
    }

    private ScrollView _timeRangeScrollView;

    private DayCaptionView _captionView;
    private ImageView _captionViewSeparator;

    /**
     * Row above the grid that shows the month of the first column and each day's weekday label; it
     * is added only when more than one day is shown.
     */
    private class DayCaptionView extends View {
        @Override
        protected void onDraw(Canvas canvas) {
            if (_dayWidth <= 0)
                return;

            Paint paint = new Paint();
            paint.setTextSize(_hourLabelFontSize);
            paint.setTypeface(Typeface.SANS_SERIF);
            paint.setAntiAlias(true);
            paint.setTextAlign(Align.RIGHT);
            paint.setColor(_tickLabelColor);

            float labelLeft = getPaddingLeft();
            float labelRight = labelLeft + _maxHourLabelWidth;
            float labelTop = getPaddingTop();
            float labelBottom = getHeight() - getPaddingBottom();
            // Baseline that centers the text vertically: (height - descent - ascent) / 2, with
            // ascent negative.
            float labelY = (getHeight() - paint.descent() - paint.ascent()) / 2;

            // The month of the first column is drawn right-aligned in the hour-label column,
            // clipped to it.
            String monthText = CalendarProfile.shortMonthStringFromDate(_dates[0]);
            canvas.save();
            canvas.clipRect(labelLeft + _eventMargin, labelTop + _eventMargin, labelRight, labelBottom - _eventMargin);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(monthText, labelRight, labelY, paint);
            canvas.restore();

            paint.setTextAlign(Align.CENTER);

            float left = labelRight + _hourLabelMarginRight;
            for (int i = 0; i < _days; i++) {
                DateInfo dateInfo = _dateInfos[i];
                byte dayOfWeek = _dayOfWeeks[i];
                byte dateType = _dateTypes[i];

                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(_mainTickColor);
                canvas.drawRect(left, 0, left + _daySeparatorWidth, getHeight(), paint);
                left += _daySeparatorWidth;

                int color = ((dateType & DATE_SELECTED) != 0)
                    ? SELECTED_BACKGROUND_COLOR
                    : (((dateType & DATE_TODAY) != 0)
                    ? TODAY_BACKGROUND_COLOR
                    : 0xffffffff);
                paint.setColor(color);
                canvas.drawRect(left, 0, left + _dayWidth, getHeight(), paint);

                // Weekday text color: holiday first, then Sunday (0), then Saturday (6), otherwise
                // the default date color.
                int dayColor = (dateInfo != null && dateInfo.isHoliday())
                            ? _holidayColor
                            : ((dayOfWeek == 0)
                            ? _sundayColor
                            : ((dayOfWeek == 6)
                            ? _saturdayColor
                            : _dateColor));
                paint.setColor(dayColor);

                String dayText = CalendarProfile.shortWeekStringFromDate(_dates[i]);
                canvas.save();
                canvas.clipRect(left + _eventMargin, labelTop + _eventMargin,
                    left + _dayWidth - _eventMargin, labelBottom - _eventMargin);
                paint.setStyle(Paint.Style.FILL);
                // The weekday label is centered in the column, offset by one margin.
                canvas.drawText(dayText, left + _eventMargin + _dayWidth / 2, labelY, paint);
                canvas.restore();

                left += _dayWidth;
            }

            if (_separatorWidth > 0) {
                paint.setColor(0xff000000);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(_calendarWidth, 0, _calendarWidth + _separatorWidth, getHeight(), paint);
            }
        }

        /**
         * Maps the tap x to a column and makes that date the selected one. With labels ending at
         * 40, _dayWidth 40 and separators 1, x = 125 gives (125 - 40) / 41 = 2.
         */
        boolean tapped(MotionEvent event) {
            float x = event.getX();
            float left = getPaddingLeft() + _maxHourLabelWidth + _hourLabelMarginRight;
            if (x >= left) {
                int index = (int)((x - left) / (_dayWidth + _daySeparatorWidth));
                if (index >= 0 && index < _days) {
                    _selectedDay = index;
                    _cm.setSelectedDate(_dates[index]);
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
                      ? MeasureSpec.getSize(widthMeasureSpec)
                      : _calendarWidth + _separatorWidth;
            // Height is one event line plus vertical padding.
            setMeasuredDimension(width, getPaddingTop() + (int)_eventHeight + getPaddingBottom());
        }

        private GestureDetector _gestureDetector;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (_gestureDetector == null)
                return false;

            _touchEventSource = this;
            _gestureDetector.onTouchEvent(event);
            return true;
        }

        private void setGestureListener(OnGestureListener listener, OnDoubleTapListener doubleTapListener) {
            _gestureDetector = new GestureDetector(getContext(), listener);
            _gestureDetector.setOnDoubleTapListener(doubleTapListener);
        }

        DayCaptionView(Context context) {
            super(context);
        }
    }

    private AlldayView _alldayView;
    private ImageView _alldayViewSeparator;

    /**
     * Strip above the grid that lists the holiday name and all-day events, packing events into
     * lines per column.
     */
    private class AlldayView extends View {
        private List<EventRect> _eventRects = new ArrayList<EventRect>();

        /**
         * Line count from the last prepareEventRects call; prepareAlldayEventTexts compares it
         * with the new count to decide whether the child views must be rearranged.
         */
        private int _lines;

        /**
         * Computes the rectangles for all-day events and returns the number of lines needed by the
         * busiest column, storing it in _lines as well.
         */
        private int prepareEventRects() {
            _eventRects.clear();

            // Without a day width only the number of lines is counted: one for a holiday plus one
            // per selected all-day event, taking the maximum over columns, and no rectangles are
            // made.
            if (_dayWidth <= 0) {
                int lines = 0;

                for (int i = 0; i < _days; i++) {
                    DateInfo dateInfo = _dateInfos[i];
                    if (dateInfo == null)
                        continue;

                    int dayLines = dateInfo.isHoliday() ? 1 : 0;
                    for (int j = 0; j < dateInfo.eventCount(); j++) {
                        TwitcalEvent event = dateInfo.eventAtIndex(j);
                        if (!_cm.isSelectedEvent(event) || !event.allday())
                            continue;

                        dayLines++;
                    }
                    if (lines < dayLines)
                        lines = dayLines;
                }

                _lines = lines;
                return lines;
            }

            Paint paint = new Paint();
            paint.setTextSize(_eventLabelFontSize);
            paint.setTypeface(Typeface.SANS_SERIF);
            // Height of an all-day rectangle: text height plus padding on both sides, which is
            // less than the _eventHeight line pitch and leaves a gap between rows.
            float eventHeight = -paint.ascent() + paint.descent();
            eventHeight += _eventPadding * 2;
            int maxEventNum = 0;
            boolean holidayExists = false;
            for (int i = 0; i < _days; i++) {
                DateInfo dateInfo = _dateInfos[i];
                if (dateInfo == null)
                    continue;

                holidayExists |= dateInfo.isHoliday();

                int numEvent = 0;
                for (int j = 0; j < dateInfo.eventCount(); j++) {
                    TwitcalEvent event = dateInfo.eventAtIndex(j);
                    if (!_cm.isSelectedEvent(event) || !event.allday())
                        continue;

                    numEvent++;
                }
                if (maxEventNum < numEvent)
                    maxEventNum = numEvent;
            }

            // With no all-day events at all, only a holiday line can be needed.
            if (maxEventNum == 0) {
                _lines = holidayExists ? 1 : 0;
                return _lines;
            }


            Context context = getContext();
            Resources resources = context.getResources();
            Rect bounds = new Rect();
            float widths[] = new float[maxEventNum];
            long[] startDates = new long[maxEventNum];
            DateInfo dateInfo;
            float startLeft = getPaddingLeft() + _maxHourLabelWidth + _hourLabelMarginRight;
            if (_days > 1)
                startLeft += _daySeparatorWidth;
            float left = startLeft;
            Bitmap enIcon = null;
            TwitcalEvent[] availableEvents = new TwitcalEvent[maxEventNum];
            int maxLines = 0;
            for (int i = 0; i < _days; i++, left += _dayWidth + _daySeparatorWidth) {
                dateInfo = _dateInfos[i];
                if (dateInfo == null)
                    continue;

                // A holiday name occupies the first line of its column, so events start on the
                // second.
                int dayLines = dateInfo.isHoliday() ? 1 : 0;
                TwitcalEvent event;
                int numEvent = 0;
                for (int j = 0; j < dateInfo.eventCount(); j++) {
                    event = dateInfo.eventAtIndex(j);
                    if (!_cm.isSelectedEvent(event) || !event.allday())
                        continue;

                    if (event.ennoteId() != null && enIcon == null)
                        enIcon = ((BitmapDrawable)resources.getDrawable(R.drawable.icon_evernote_m)).getBitmap();

                    String text = event.summary();
                    String location = event.location();
                    if (location != null && location.length() != 0)
                        text += " at " + location;
                    // Required width of an event: its "summary at location" text plus padding and,
                    // when an ennoteId is present, the icon and its margin.
                    paint.getTextBounds(text, 0, text.length(), bounds);
                    float width = bounds.width() + _eventPadding * 2;
                    if (event.ennoteId() != null)
                        width += enIcon.getWidth() + _eventIconMargin;
                    widths[numEvent] = width;
                    availableEvents[numEvent] = event;
                    startDates[numEvent] = dateInfo.startDateAtIndex(j);

                    numEvent++;
                }

                // fill each line with as many events as fit side by side
                int startIndex = 0;
                while (startIndex < numEvent) {
                    int numToDisplay = numEvent - startIndex;
                    while (numToDisplay >= 1) {
                        boolean displayable = true;
                        // Equal share of the column per event minus margins; a line holding a
                        // single event is always accepted, so the packing always advances.
                        float totalWidth = _dayWidth / numToDisplay - _eventMargin * 2;
                        if (numToDisplay > 1)
                            for (int j = 0; j < numToDisplay; j++)
                                if (widths[startIndex + j] > totalWidth) {
                                    displayable = false;
                                    break;
                                }
                        if (!displayable) {
                            numToDisplay--;
                            continue;
                        }

                        // Line top: below the lines already used in this column, plus one margin.
                        float eventTop = getPaddingTop() + dayLines * _eventHeight + _eventMargin;
                        float eventBottom = eventTop + eventHeight;
                        float eventLeft = left + _eventMargin;
                        for (int j = 0; j < numToDisplay; j++) {
                            EventRect eventRect = new EventRect(eventLeft, eventTop, eventLeft + totalWidth, eventBottom);
                            eventRect._event = availableEvents[startIndex];
                            eventRect._startDate = startDates[startIndex];
                            _eventRects.add(eventRect);

                            eventLeft += _eventMargin * 2 + totalWidth;
                            startIndex++;
                        }
                        break;
                    }
                    // Advances to the next line after each packed row, so dayLines ends as the
                    // column's total line count.
                    dayLines++;
                }

                if (maxLines < dayLines)
                    maxLines = dayLines;
            }

            _lines = maxLines;
            return _lines;
        }

        /**
         * Draws the "all day" label, column backgrounds, holiday names and then the event
         * rectangles prepared by onMeasure.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (_dayWidth <= 0)
                return;

            Resources resources = getContext().getResources();

            Paint paint = new Paint();
            paint.setTypeface(Typeface.SANS_SERIF);
            paint.setAntiAlias(true);

            float labelLeft = getPaddingLeft();
            float labelRight = labelLeft + _maxHourLabelWidth;
            float labelTop = getPaddingTop();
            float labelBottom = getHeight() - getPaddingBottom();
            float labelY = (getHeight() - paint.descent() - paint.ascent()) / 2;

            paint.setTextAlign(Align.RIGHT);
            paint.setColor(_tickLabelColor);
            paint.setTextSize(_hourLabelFontSize);
            canvas.save();
            canvas.clipRect(labelLeft, labelTop, labelRight, labelBottom);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(_alldayText, labelRight, labelY, paint);
            canvas.restore();

            float clipMargin = _eventMargin + _eventPadding;
            paint.setTextAlign(Align.LEFT);
            paint.setTextSize(_eventLabelFontSize);

            float left = labelRight + _hourLabelMarginRight;
            for (int i = 0; i < _days; i++) {
                DateInfo dateInfo = _dateInfos[i];
                byte dateType = _dateTypes[i];

                // With a single day the strip keeps its own background and no separator is drawn.
                if (_days > 1) {
                    paint.setColor(_mainTickColor);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRect(left, 0, left + _daySeparatorWidth, getHeight(), paint);
                    left += _daySeparatorWidth;

                    int color = ((dateType & DATE_SELECTED) != 0)
                        ? SELECTED_BACKGROUND_COLOR
                        : (((dateType & DATE_TODAY) != 0)
                        ? TODAY_BACKGROUND_COLOR
                        : 0xffffffff);
                    paint.setColor(color);
                    canvas.drawRect(left, 0, left + _dayWidth, getHeight(), paint);
                }

                // The holiday name is drawn in the first line of its column, clipped inside margin
                // and padding.
                paint.setColor(_holidayColor);
                if (dateInfo != null && dateInfo.isHoliday()) {
                    canvas.save();
                    float clipLeft = left + clipMargin;
                    float clipTop = labelTop + clipMargin;
                    canvas.clipRect(clipLeft, clipTop, left + _dayWidth - clipMargin, labelTop + _eventHeight - clipMargin);
                    paint.setStyle(Paint.Style.FILL);
                    // Centers the text vertically within one _eventHeight line.
                    float y = (_eventHeight - paint.descent() - paint.ascent()) / 2;
                    canvas.drawText(dateInfo.holidayName(), clipLeft, labelTop + y, paint);
                    canvas.restore();
                }

                left += _dayWidth;
            }

            paint.setTextAlign(Align.LEFT);

            Bitmap enIcon = null;
            TwitcalEvent event;
            for (EventRect eventRect : _eventRects) {
                event = eventRect._event;

                if (event.ennoteId() != null && enIcon == null)
                    enIcon = ((BitmapDrawable)resources.getDrawable(R.drawable.icon_evernote_m)).getBitmap();

                paint.setColor(event.calendar().color());
                paint.setAlpha(EVENT_BACKGROUND_ALPHA);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRoundRect(eventRect, _eventXRadius, _eventYRadius, paint);

                paint.setColor(0xffffffff);
                canvas.save();
                canvas.clipRect(eventRect.left + _eventPadding, eventRect.top + _eventPadding,
                    eventRect.right + _eventPadding, eventRect.bottom + _eventPadding);
                String text = event.summary();
                String location = event.location();
                if (location != null && location.length() != 0)
                    text += " at " + location;
                labelLeft = eventRect.left + _eventPadding;
                paint.setStyle(Paint.Style.FILL);
                if (event.ennoteId() != null) {
                    if (enIcon.getHeight() > eventRect.height() - _eventPadding * 2) {
                        float height = eventRect.height() - _eventPadding * 2;
                        float width = height / enIcon.getHeight() * enIcon.getWidth();
                        Tools.drawBitmap(canvas, enIcon, null, new RectF(labelLeft,
                            eventRect.top + _eventPadding, labelLeft + width,
                            eventRect.top + _eventPadding + height), paint);
                        labelLeft += width + _eventIconMargin;
                    }
                    else {
                        canvas.drawBitmap(enIcon, labelLeft, eventRect.top + _eventPadding, paint);
                        labelLeft += enIcon.getWidth() + _eventIconMargin;
                    }
                }
                // All-day events show a single line of text; anything wider is cut off by the
                // clip.
                canvas.drawText(text, labelLeft, eventRect.top + _eventPadding - paint.ascent(), paint);
                canvas.restore();
            }

            if (_separatorWidth > 0) {
                paint.setColor(0xff000000);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(_calendarWidth, 0, _calendarWidth + _separatorWidth, getHeight(), paint);
            }
        }

        /**
         * A tap on an event opens it; any other tap starts adding an event with -2 in place of an
         * hour.
         */
        boolean tapped(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            for (EventRect eventRect : _eventRects)
                if (eventRect.contains(x, y)) {
                    TwitcalMain.startViewEventActivity(getContext(), eventRect._event, eventRect._startDate);
                    return true;
                }

            TwitcalMain.startAddEventActivity(getContext(), -2);
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if(_gestureDetector == null)
                return false;

            _touchEventSource = this;
            _gestureDetector.onTouchEvent(event);
            return true;
        }

        private GestureDetector _gestureDetector;

        private void setGestureListener(OnGestureListener listener, OnDoubleTapListener doubleTapListener) {
            _gestureDetector = new GestureDetector(getContext(), listener);
            _gestureDetector.setOnDoubleTapListener(doubleTapListener);
        }

        /**
         * Preparing the rectangles here makes the measured height follow the number of lines they
         * need.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
                      ? MeasureSpec.getSize(widthMeasureSpec)
                      : _calendarWidth + _separatorWidth;

            int lineNum = prepareEventRects();
            int height = (int)(lineNum * _eventHeight) + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width, height);
        }

        int getLineCount() {
            return _lines;
        }

        AlldayView(Context context) {
            super(context);
        }
    }

    @Override
    protected void initialize(Context context) {}

    /**
     * Sets up the shared metrics once, sizes the per-day arrays and builds the child views;
     * nothing is set up when there is no default CalendarManager.
     */
    protected void initialize(Context context, int days) {
        _cm = CalendarManager.defaultCalendarManager();
        if (_cm == null)
            return;

        // One-time setup of the static resources and metrics shared by all instances.
        if (_alldayText == null) {
            Resources resources = context.getResources();
            _alldayText = resources.getString(R.string.Event_allday);

            _dateColor = resources.getColor(R.color.day_of_week_foreground);
            _sundayColor = resources.getColor(R.color.color_sunday);
            _saturdayColor = resources.getColor(R.color.color_saturday);
            _holidayColor = resources.getColor(R.color.color_holiday);
            _tickLabelColor = resources.getColor(R.color.timeline_foreground);
            _mainTickColor = resources.getColor(R.color.timeline_main_tick);
            _subTickColor = resources.getColor(R.color.timeline_sub_tick);
            _nowTickColor = resources.getColor(R.color.timeline_now);

            float density = resources.getDisplayMetrics().density;

            _eventLabelFontSize = EVENT_FONT_SIZE * density;
            _hourLabelFontSize = HOUR_LABEL_FONT_SIZE * density;
            // Margins, ticks and separators are kept at least one pixel wide, so thin lines do not
            // vanish on low-density screens.
            _eventMargin = Math.max(EVENT_MARGIN * density, 1);
            _eventIconMargin = Math.max(EVENT_ICON_MARGIN * density, 1);
            _eventPadding = EVENT_PADDING * density;
            _eventXRadius = EVENT_X_RADIUS * density;
            _eventYRadius = EVENT_Y_RADIUS * density;
            _mainTickSize = Math.max(MAIN_TICK_SIZE * density, 1);
            _subTickSize = Math.max(SUB_TICK_SIZE * density, 1);
            _nowTickSize = Math.max(NOW_TICK_SIZE * density, 1);
            _daySeparatorWidth = Math.max(DAY_SEPARATOR_WIDTH * density, 1);
            _hourLabelMarginRight = Math.max(_eventPadding, 1);

            Paint paint = new Paint();
            paint.setTextSize(_eventLabelFontSize);
            // At density 1.5 padding is 4.5 and margin 1.5, so _eventHeight is the text height
            // plus 12.
            _eventHeight = -paint.ascent() + paint.descent() + (_eventPadding + _eventMargin) * 2;
            _hourHeight = _eventHeight * EVENT_LINES_IN_HOUR + _mainTickSize + _subTickSize;
        }

        // Extra days are dropped, so the arrays never hold more than MAX_DATES entries.
        if (days > MAX_DATES)
            days = MAX_DATES;
        _days = days;
        _dateInfos = new DateInfo[days];
        Arrays.fill(_dateInfos, null);
        _dayOfWeeks = new byte[days];
        _dateTypes = new byte[days];
        _dates = new long[days];

        setOrientation(VERTICAL);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        _captionView = new DayCaptionView(context);
        _captionView.setPadding(PADDING_LEFT, 0, PADDING_RIGHT, 0);
        _captionView.setLayoutParams(layoutParams);

        _captionViewSeparator = new ImageView(context);
        _captionViewSeparator.setImageResource(R.drawable.separate_line);
        _captionViewSeparator.setScaleType(ImageView.ScaleType.FIT_XY);
        _captionViewSeparator.setLayoutParams(layoutParams);

        // The caption row is shown only for several days; the all-day view is added later by
        // prepareAlldayEventTexts once it has lines to show.
        if (_days > 1) {
            addView(_captionView);
            addView(_captionViewSeparator);
        }

        _alldayView = new AlldayView(context);
        _alldayView.setPadding(PADDING_LEFT, 0, PADDING_RIGHT, 2);
        _alldayView.setLayoutParams(layoutParams);

        _alldayViewSeparator = new ImageView(context);
        _alldayViewSeparator.setImageResource(R.drawable.separate_line);
        _alldayViewSeparator.setScaleType(ImageView.ScaleType.FIT_XY);
        _alldayViewSeparator.setLayoutParams(layoutParams);

        _timeRangeView = new TimeRangeView(context);
        _timeRangeView.setPadding(PADDING_LEFT, 8, PADDING_RIGHT, 8);
        _timeRangeView.setLayoutParams(layoutParams);

        // Forwards every scroll change of the grid to the registered OnScrollListener after the
        // normal handling.
        _timeRangeScrollView = new ScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                if (_scrollListener != null)
                    _scrollListener.timelineScrolled(new EventObject(this), l, t, oldl, oldt);
            }
        };
        _timeRangeScrollView.setVerticalFadingEdgeEnabled(false);
        _timeRangeScrollView.addView(_timeRangeView);
        _timeRangeScrollView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        addView(_timeRangeScrollView);
    }

    /**
     * Refetches each column's DateInfo for the current _dates, so it must run after
     * _updateCalendar.
     */
    private void loadDateInfos() {
        Arrays.fill(_dateInfos, null);

        for (int i = 0; i < _days; i++)
            _dateInfos[i] = _cm.dateInfoOnDate(_dates[i]);
    }

    /**
     * Recomputes the dates, reloads their event data, then rebuilds the rectangles; reversing the
     * first two would fetch data for the old dates.
     */
    @Override
    public void updateCalendarWithDateInfos() {
        _updateCalendar();
        loadDateInfos();
        invalidateEventRects();
    }

    @Override
    public void updateCalendar() {
        _updateCalendar();
        invalidateEventRects();
    }

    /**
     * Recomputes each column's date, day of week and flags from today, the selected date,
     * _calendarType and the column count.
     */
    private void _updateCalendar() {
        if (_cm == null)
            return;

        // First weekday in 0-based form (0 for Sunday), matching _dayOfWeeks.
        int weekStartDay = CalendarProfile.firstDayOfWeekInWeekView() - 1;

        Calendar calendar = CalendarProfile.calendar();
        calendar.setFirstDayOfWeek(weekStartDay + 1);
        calendar.setTimeInMillis(_cm == null ? 0 : _cm.today());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTimeInMillis(_cm == null ? 0 : _cm.selectedDate());
        // A nonzero _calendarType shifts the starting date by that many spans of _days days.
        if (_calendarType != 0)
            calendar.add(Calendar.DATE, _calendarType * _days);
        int selectedMonth = calendar.get(Calendar.MONTH);
        int selectedDate = calendar.get(Calendar.DAY_OF_MONTH);

        // A 7-day span starts on the configured first weekday. With Monday (1) as first day and
        // Wednesday (3) selected, the shift is -2; with Sunday (0) selected the difference is +1,
        // so the shift becomes -6, back to the previous Monday.
        if (_days == 7) {
            int weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            if (weekDay != weekStartDay)
                calendar.add(Calendar.DATE, (weekDay = weekStartDay - weekDay) > 0 ? weekDay - 7 : weekDay);
        }
        else if (_selectedDay > 0) {
            if (_selectedDay >= _days - 1)
                _selectedDay = _days - 1;
            calendar.add(Calendar.DATE, -_selectedDay);
        }

        int beforeMonth = calendar.get(Calendar.MONTH);
        int beforeDate = calendar.get(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < _days; i++) {
            _dates[i] = calendar.getTimeInMillis();

            byte type = 0;
            // Only a view with _calendarType 0 marks its selected date; today is matched by year,
            // month and day.
            if (_calendarType == 0 && beforeDate == selectedDate && beforeMonth == selectedMonth)
                type |= DATE_SELECTED;
            if (beforeDate == day && beforeMonth == month && calendar.get(Calendar.YEAR) == year)
                type |= DATE_TODAY;
            // A day whose successor is not exactly DAY_IN_MILLIS later contains a DST change, so
            // the flag goes on the previous column.
            if (i > 0 && (_dates[i] - _dates[i-1]) != DateUtils.DAY_IN_MILLIS)
                _dateTypes[i-1] |= DATE_DST_CHANGING;
            _dateTypes[i] = type;

            _dayOfWeeks[i] = (byte)(calendar.get(Calendar.DAY_OF_WEEK) - 1);

            calendar.add(Calendar.DATE, 1);
            beforeMonth = calendar.get(Calendar.MONTH);
            beforeDate = calendar.get(Calendar.DAY_OF_MONTH);
        }

        // The last column is checked against the day after it in the same way.
        long date = calendar.getTimeInMillis();
        if (_days > 0 && (date - _dates[_days - 1]) != DateUtils.DAY_IN_MILLIS)
            _dateTypes[_days - 1] |= DATE_DST_CHANGING;
    }

    /**
     * The outer view consumes no touches itself; the inner views handle them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Passes the tap to the inner view that last recorded itself as touch source.
     */
    @Override
    public boolean selectDateTimeOnTouch(MotionEvent event) {
        if (_touchEventSource == _timeRangeView)
            return _timeRangeView.tapped(event);
        else if (_touchEventSource == _alldayView)
            return _alldayView.tapped(event);
        else if (_touchEventSource == _captionView)
            return _captionView.tapped(event);
        return false;
    }

    @Override
    public void setGestureListener(OnGestureListener listener, OnDoubleTapListener doubleTapListener) {
        super.setGestureListener(listener, doubleTapListener);
        _captionView.setGestureListener(listener, doubleTapListener);
        _alldayView.setGestureListener(listener, doubleTapListener);
        _timeRangeView.setGestureListener(listener, doubleTapListener);
    }

    /**
     * Recomputes column widths only when the width changes or no width has been computed yet.
     */
    @Override
    public void setCalendarWidth(int width) {
        boolean widthChanged = (_calendarWidth != width);
        _calendarWidth = width;

        if (_dayWidth <= 0 || widthChanged)
            updateDayWidth();
    }

    /**
     * Column width after the label column, margin and padding: with width 480, labels 40 and
     * margin 3, 426 remains, and seven days give 426 / 7 - 1, about 59.9 each.
     */
    private void updateDayWidth() {
        float dayWidth = _calendarWidth - _maxHourLabelWidth - _hourLabelMarginRight - PADDING_LEFT - PADDING_RIGHT;
        if (_days <= 1)
            _dayWidth = dayWidth;
        else
            _dayWidth = (dayWidth / _days) - _daySeparatorWidth;

        invalidateEventRects();
        requestLayout();
    }

    /**
     * Switches the column count, adding the caption row when going above one day and removing it
     * when going back to one, then resizes the arrays and recomputes widths.
     */
    void setDays(int days) {
        if (_days == days)
            return;

        if (days > 1 && _days <= 1) {
            addView(_captionView, 0);
            addView(_captionViewSeparator, 1);
        }
        else if (days <= 1 && _days > 1) {
            removeView(_captionView);
            removeView(_captionViewSeparator);
        }

        _days = days;

        _dateInfos = new DateInfo[days];
        Arrays.fill(_dateInfos, null);

        _dayOfWeeks = new byte[days];
        _dateTypes = new byte[days];
        _dates = new long[days];

        updateDayWidth();
    }

    /**
     * Builds the hour labels and the label column width, then recomputes column widths if a
     * calendar width is already known.
     */
    void setViewHours(int startHour, int endHour) {
        _startHour = startHour;
        _endHour = endHour;

        _hourLabels = new String[_endHour - _startHour + 1];

        Calendar calendar = CalendarProfile.calendar();
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int hour = startHour;
        for (int i = 0; i < _hourLabels.length; i++, hour++) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            long date = calendar.getTimeInMillis();
            // Hours up to 12 are formatted with startTimeStringFromDate and later hours with
            // endTimeStringFromDate.
            _hourLabels[i] = (hour <= 12)
                           ? CalendarProfile.startTimeStringFromDate(date)
                           : CalendarProfile.endTimeStringFromDate(date);
        }

        Paint labelPaint = new Paint();
        labelPaint.setTextAlign(Align.CENTER);
        labelPaint.setTextSize(_hourLabelFontSize);
        labelPaint.setTypeface(Typeface.SANS_SERIF);
        float maxWidth = 0;
        float labelWidth;
        // The widest label sets the label column width used by every view's horizontal layout.
        for (int i = 0; i < _hourLabels.length; i++)
            if (maxWidth < (labelWidth = labelPaint.measureText(_hourLabels[i])))
                maxWidth = labelWidth;
        _maxHourLabelWidth = maxWidth;

        if (_calendarWidth <= 0)
            return;

        updateDayWidth();
    }

    /**
     * Marks the grid's rectangles stale and recomputes the all-day layout; when the child views
     * did not need rearranging, the outer view is simply invalidated.
     */
    private void invalidateEventRects() {
        if (_cm == null)
            return;

        _timeRangeView.invalidateEventRects();
        if (!prepareAlldayEventTexts())
            invalidate();
    }

    /**
     * Re-adds the child views in order (caption, all-day strip, grid) to match the new all-day
     * line count; returns false when neither the old nor the new count needed the strip.
     */
    private boolean prepareAlldayEventTexts() {
        int prevLines = _alldayView.getLineCount();
        int currLines = _alldayView.prepareEventRects();
        if (prevLines == currLines && prevLines == 0)
            return false;

        removeAllViews();

        if (_days > 1) {
            addView(_captionView);
            addView(_captionViewSeparator);
        }

        if (currLines > 0) {
            addView(_alldayView);
            addView(_alldayViewSeparator);
        }

        addView(_timeRangeScrollView);
        requestLayout();
        return true;
    }

    public TimelineView(Context context) {
        super(context);
        initialize(context, 1);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, 1);
    }

    public TimelineView(Context context, int calendarType, int days, int separatorWidth) {
        super(context, calendarType, separatorWidth);
        initialize(context, days);
    }

    /**
     * A fling moves the grid only when the touch began on it.
     */
    void flingTimelineView(int velocityY) {
        if (_touchEventSource == _timeRangeView)
            _timeRangeScrollView.fling(velocityY);
    }

    /**
     * Scrolls the grid by dy only when the touch began on it and the new position would not be
     * above the top.
     */
    void scrollTimelineViewBy(int dy) {
        if (_touchEventSource != _timeRangeView)
            return;

        int newScrollTop = _timeRangeScrollView.getScrollY() + dy;
        if (newScrollTop >= 0)
            _timeRangeScrollView.smoothScrollBy(0, dy);
    }

    void scrollTimelineViewTo(int top) {
        _timeRangeScrollView.scrollTo(0, top);
    }

    /**
     * Deferred: the grid applies this scroll position at the end of its next onDraw.
     */
    void scrollTo(int top) {
        _timeRangeView._requestedScrollTop = top;
        _timeRangeView._scrollRequested = true;
    }

    int getScrollTop() {
        return _timeRangeScrollView.getScrollY();
    }

    /**
     * Deferred like scrollTo; -1 tells the grid to scroll to an event once its rectangles exist.
     */
    void scrollToEvent() {
        _timeRangeView._requestedScrollTop = -1;
        _timeRangeView._scrollRequested = true;
    }

    /**
     * Schedules a redraw of the grid every minute minutes; a second call while one is scheduled
     * does nothing.
     */
    private void startCurrentTimelineRefresher(final int minute) {
        if (_currentTimelineRefresher != null)
            return;

        _currentTimelineRefresher = new Runnable() {
            public void run() {
                _timeRangeScrollView.invalidate();
                if (_currentTimelineRefresher != null)
                    TwitcalMain.postUIOperation(_currentTimelineRefresher, minute * 60 * 1000L);
            }
        };
        TwitcalMain.postUIOperation(_currentTimelineRefresher, minute * 60 * 1000L);
    }

    /**
     * Clearing the field stops the task from re-posting itself; a post already pending still runs
     * once and redraws.
     */
    void stopCurrentTimelineRefresher() {
        _currentTimelineRefresher = null;
    }
}
