/*
 * Draws a calendar grid of whole weeks, either the full month around the selected date or a fixed
 * number of weeks when folded, and turns taps on it into date selection or event opening.
 * updateCalendar fills the parallel date arrays and the row count. loadDateInfos attaches per-date
 * data to those arrays. The inner AMonthView reads all of this in onDraw to paint the weekday
 * header, cell backgrounds, icons, day numbers, holiday names, event bars, event text and overflow
 * marks. While drawing, onDraw records each event's hit rectangle in _eventRects and the grid
 * bounds in _monthRect, and selectDateTimeOnTouch uses both, so taps only match what was last
 * drawn. _cellHeight is shared state that onMeasure, onDraw and the touch handler each recompute
 * before use.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.DateInfo;
import com.pelvonia.hyperion.calendar.RecurrenceRule;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

class MonthView extends AbstractCalendarView
{
    /**
     * Child view that does all the painting; initialize creates and adds it, and updateCalendar
     * invalidates it after refilling the date arrays.
     */
    private AMonthView _aMonthView;
    
    // Set by initialize() from the super constructor, so these have no initialisers that would
    // run after it.
    private float _cellWidth;
    /**
     * Horizontal pitch from one cell's left edge to the next: a cell plus its 2-pixel separator.
     * setCalendarWidth derives both widths so that seven cells and six separators fill the
     * calendar width exactly.
     */
    private float _fullCellWidth;
    /**
     * Written by setCalendarWidth and onMeasure from the default aspect ratio, and overwritten by
     * onDraw and selectDateTimeOnTouch from the real view height and _calendarRows, so drawing and
     * hit-testing use the same row height.
     */
    private float _cellHeight;
    private float _dayOfWeekFontSize;
    private float _dateFontSize;
    private float _eventFontSize;
    /**
     * Height of the header bitmap plus the weekday separator, used for the default measured height
     * and for the row height in touch handling.
     */
    private float _secondTitleHeight;
    /**
     * Number of week rows laid out by the last updateCalendar; it is 6 until that runs, and it is
     * the divisor for the dynamic cell height.
     */
    private int _calendarRows = 6;
    
    /**
     * Count of valid entries in the parallel arrays below; updateCalendar fills whole weeks, so it
     * is always a multiple of 7.
     */
    private int _dateCount;
    /**
     * The four arrays are parallel and indexed by grid position, row-major from the top-left cell:
     * _dates holds each cell's time in milliseconds, _daysOfMonth its day number, _dateTypes one
     * DATE_ constant, and _dateInfos the data loaded for _dates by loadDateInfos.
     */
    private DateInfo[] _dateInfos = new DateInfo[MAX_DATES];
    private long[] _dates = new long[MAX_DATES];
    private byte[] _daysOfMonth = new byte[MAX_DATES];
    private byte[] _dateTypes = new byte[MAX_DATES];
    /**
     * When true, updateCalendar starts at the week holding the selected date and shows a fixed
     * number of weeks instead of the whole month.
     */
    private boolean _folded;
    
    /**
     * Hit areas of drawn events, reused across draws to avoid allocation; only the first
     * _eventRectCount entries belong to the latest draw, and later entries hold older data.
     */
    private List<EventRect> _eventRects = new ArrayList<EventRect>();
    private int _eventRectCount;
    
    private static Typeface _sansSerifBold;
    
    /**
     * Bounds of the date rows: onDraw sets top, right and bottom, and left stays at its initial 0;
     * touches outside it are not handled.
     */
    private RectF _monthRect = new RectF();
    
    /*
     * Colors.
     */
    private static final int CELL_INACTIVE_COLOR = 0xFFB6C4CE;
    private static final int CELL_ACTIVE_COLOR = Color.WHITE;
    private static final int CELL_SELECTED_COLOR = 0xFF5073FC;
    private static final int CELL_TODAY_COLOR = 0xFF2F4364;
    
    private static final int SEPARATE_LINE_COLOR_3 = 0xFFACC8DC;
    private static final int SEPARATE_LINE_COLOR_4 = 0xFFF7FCFF;
    
    private static final int CELL_SEPARATOR_WIDTH = 2;
    private static final int DOW_CELL_SEPARATOR_HEIGHT = 2;
    
    /*
     * Date sets.
     */
    private static final byte DATE_SELECTED = 1;
    private static final byte DATE_TODAY = 2;
    private static final byte DATE_ACTIVE = 4;
    private static final byte DATE_INACTIVE = 8;
    /**
     * Date types are compared by equality, not tested as bit masks, so a cell has exactly one;
     * this combined value marks today when it lies outside the selected month, which gets the
     * today background but dimmed icons and events.
     */
    private static final byte DATE_TODAY_INACTIVE = DATE_TODAY | DATE_INACTIVE;
    
    /*
     * Alpha.
     */
    private static final int CELL_INACTIVE_ALPHA = 96;
    
    /*
     * Sizes.
     */
    private static final int DAY_OF_WEEK_FONT_SIZE = 12;
    private static final int DATE_FONT_SIZE = 14;
    private static final int EVENT_FONT_SIZE = 10;
    private static final float DATE_LEFT = 2;
    private static final float DATE_TOP = 2;
    private static final float EVENT_TEXT_MARGIN = 0;
    
    /**
     * Six weeks of seven days, the most cells any month layout needs; all four date arrays are
     * sized by it.
     */
    private static final int MAX_DATES = 42;
    
    /**
     * Corner radius of event bars as a fraction of the event text height; bars are also pushed out
     * by this much to hide a rounded end where a bar continues.
     */
    private static final float EVENT_BACKGROUND_ROUND = 0.4f;
    private static final float EVENT_BACKGROUND_PADDING = 1f;
    
    private static final float DEFAULT_CELL_ASPECTS = 1.1f;
    
    /**
     * Side of the overflow corner triangle as a fraction of the event text height.
     */
    private static final float OVERFLOW_TRIANGLE_HEIGHT = 0.6f;
    /**
     * Side of the single fallback icon square as a fraction of the cell width, so it covers the
     * top-right half-width corner.
     */
    private static final float RECT_WIDTH = 0.5f;
    /**
     * Hit rectangle of one drawn event, carrying the event and the start time of the occurrence,
     * so a tap opens that occurrence and not the first one of a recurring series.
     */
    private static class EventRect extends RectF
    {
        TwitcalEvent _event;
        long _startDate;
        
        /**
         * Reuses this instance for a new draw, copying the rectangle's coordinates and replacing
         * the event and start time.
         */
        void set(RectF rect, TwitcalEvent event, long startDate)
        {
            set(rect);
            _event = event;
            _startDate = startDate;
        }
        
        EventRect(RectF rect, TwitcalEvent event, long startDate)
        {
            super(rect);
            _event = event;
            _startDate = startDate;
        }
    }

    
    /**
     * Month dates data.
     */
    private class AMonthView extends View
    {
        /**
         * Paints the header, then walks the grid one row at a time. For each row it makes two
         * passes over its seven cells: the first draws backgrounds, icons, day numbers and holiday
         * names, and the second draws events. Events go last so that a multi-day bar crossing
         * several cells is not covered by later cell backgrounds. It also rebuilds the event hit
         * list and _monthRect.
         */
        @Override
        protected void onDraw(Canvas canvas)
        {
            Resources resources = getContext().getResources();
            
            // Theme colours are read from resources on every draw, so a change in resources takes
            // effect on the next invalidate.
            int dayOfWeekForegroundColor = resources.getColor(R.color.day_of_week_foreground);
            int inactiveDayForegroundColor = resources.getColor(R.color.inactive_day_foreground);
            int activeDayForegroundColor = resources.getColor(R.color.active_day_foreground);
            int sundayColor = resources.getColor(R.color.color_sunday);
            int inactiveSundayColor = resources.getColor(R.color.color_inactive_sunday);
            int saturdayColor = resources.getColor(R.color.color_saturday);
            int inactiveSaturdayColor = resources.getColor(R.color.color_inactive_saturday);
            int holidayColor = resources.getColor(R.color.color_holiday);
            int inactiveHolidayColor = resources.getColor(R.color.color_inactive_holiday);
            
            // Converts the profile's Calendar day constant to an index where 0 is Sunday and 6 is
            // Saturday. The next line adds 1 to turn it back into a Calendar constant for the
            // shared calendar. For example, a profile value of 2 (Monday) gives index 1 and sets
            // first day 2.
            int firstDayOfWeek = CalendarProfile.firstDayOfWeekInMonthView() - Calendar.SUNDAY;
            CalendarProfile.calendar().setFirstDayOfWeek(firstDayOfWeek + 1);
            
            Paint paint = new Paint();
            
            RectF rect = new RectF();
            // The header background is stretched to the calendar width, and its height is the
            // bitmap's own height, which matches how _secondTitleHeight is derived in initialize.
            BitmapDrawable secondTitleBg = (BitmapDrawable)resources.getDrawable(R.drawable.second_title);
            Bitmap bitmap = secondTitleBg.getBitmap();
            rect.right = _calendarWidth;
            rect.bottom = rect.top + bitmap.getHeight();
            Tools.drawBitmap(canvas, bitmap, null, rect, null);
            
            paint.reset();
            paint.setTextAlign(Align.CENTER);
            paint.setTextSize(_dayOfWeekFontSize);
            paint.setTypeface(Typeface.SANS_SERIF);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(1);
            paint.setStyle(Style.FILL);
            
            int[] daysResIds = RecurrenceRule.dayOfTheWeekResIdArray();
            float cellLeft = _cellWidth / 2;
            // Baseline that centres the weekday text vertically in the header. For example, with
            // height 40, ascent -28 and descent 7, the baseline is (40 - (-21)) / 2 = 30.5, which
            // puts the glyphs' middle at 20.
            float bottom = rect.top + (rect.height() - (paint.descent() + paint.ascent())) / 2;
            for (int i = 0; i < 7; i++)
            {
                // Maps a column to a weekday index. With a Monday start (1), column 6 gives (1 +
                // 6) % 7 = 0, so Sunday's label lands in the last column in the Sunday colour.
                int offset = (firstDayOfWeek + i) % 7;
                String string = resources.getString(daysResIds[offset]);
                
                int color;
                if (offset == 0)
                {
                    color = sundayColor;
                }
                else if (offset == 6)
                {
                    color = saturdayColor;
                }
                else
                {
                    color = dayOfWeekForegroundColor;
                }
                paint.setColor(color);
                
                canvas.drawText(string, cellLeft, bottom, paint);
                cellLeft += _fullCellWidth;
            }
            
            // The weekday row is followed by two 1-pixel lines in two colours, together
            // DOW_CELL_SEPARATOR_HEIGHT tall, and the grid starts below them.
            float top = rect.bottom;
            
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(SEPARATE_LINE_COLOR_3);
            rect.top = top;
            rect.bottom = rect.top + 1;
            canvas.drawRect(rect, paint);
            
            paint.setColor(SEPARATE_LINE_COLOR_4);
            rect.top = rect.bottom;
            rect.bottom = top + DOW_CELL_SEPARATOR_HEIGHT;
            canvas.drawRect(rect, paint);
            
            top += DOW_CELL_SEPARATOR_HEIGHT;
            
            int monthHeight = getHeight();
            // Spreads the remaining height over the rows, each followed by a 2-pixel separator.
            // For example, height 600, grid top 50 and 6 rows give (600 - 50 + 2) / 6 - 2 = 90,
            // and 6 × (90 + 2) - 2 = 550 fills the space exactly.
            _cellHeight = (monthHeight - top + 2) / _calendarRows - 2;
            _monthRect.top = top;
            
            float left2 = 0;
            float top2 = top;
            
            float density = getResources().getDisplayMetrics().density;
            float dateLeft = DATE_LEFT * density;
            float dateTop = DATE_TOP * density;
            float eventTextMargin = EVENT_TEXT_MARGIN * density;
            
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(_dateFontSize);
            // Ascent is negative, so subtracting it puts the day-number baseline one font ascent
            // below the top margin; dateBottom then marks the lowest pixel of the day number, and
            // event lines start under it.
            float leftTopY = dateTop - paint.ascent();
            float dateBottom = leftTopY + paint.descent();
            
            paint.setTextSize(_eventFontSize);
            float eventTextHeight = paint.descent() - paint.ascent();
            float bgRoundSize = eventTextHeight * EVENT_BACKGROUND_ROUND;
            
            // Side of the fallback icon square, half a cell wide.
            float iconWidth = _cellWidth * RECT_WIDTH;
            
            if (_eventRects != null)
            {
                _eventRectCount = 0;
            }
            
            // existEvents holds keys of events already drawn in the current row and is cleared at
            // the start of each row. eventRectList holds this row's placed text and bar
            // rectangles, indexed by eventIndex, and keeps its RectF objects across rows for
            // reuse.
            List<String> existEvents = new ArrayList<String>();
            List<RectF> eventRectList = new ArrayList<RectF>();
            Rect textBounds = new Rect();
            
            RectF eventBackgroundRect = new RectF();
            RectF eventBarRect = new RectF();
            
            RectF overflowRect;

            Path overflowIndicatorPath = new Path();
            
            float overflowIndicatorSize = eventTextHeight * OVERFLOW_TRIANGLE_HEIGHT;
            
            StringBuilder builder = new StringBuilder(128);
            
            CalendarManager calendarManager = CalendarManager.defaultCalendarManager();
            
            // Icon mode applies only when exactly one calendar is selected and it passes one of
            // the two calendar-kind checks below. In this mode cells show a mosaic of icons
            // instead of holiday names and event text.
            boolean useIconRect = false;
            if (calendarManager.selectedCalendars().size() == 1)
            {
                if (calendarManager.selectedCalendars().get(0).isFacebookBirthdayCalendar()
                        || calendarManager.selectedCalendars().get(0).isEvernoteFoodCalendar())
                {
                    useIconRect = true;
                }
            }
            
            // Each pass of this loop draws one week row; the inner loop advances i by seven, so
            // _dateCount must be a multiple of 7.
            for (int i = 0; i < _dateCount; /* i is advanced in the inner loop */)
            {
                existEvents.clear();
                int eventIndex = 0;
                
                left2 = 0;
                
                for (int j = 0; j < 7; ++j, ++i)
                {
                    int dayOfWeek = (firstDayOfWeek + j) % 7;
                    int type = _dateTypes[i];
                    DateInfo dateInfo = _dateInfos[i];
                    boolean holiday = dateInfo != null && dateInfo.isHoliday();
                    // Decides whether icons are drawn for this cell; the event pass below tests
                    // dateInfo itself instead.
                    boolean hasEvent = calendarManager.selectedEventCount(dateInfo) != 0;
                    
                    int textColor;
                    int bgColor;
                    // Selected and today cells get a solid background with white text. Other cells
                    // pick their text colour by priority: Sunday first, then holiday, then
                    // Saturday, then the plain colour, in active or inactive shades.
                    if (type == DATE_SELECTED)
                    {
                        bgColor = CELL_SELECTED_COLOR;
                        textColor = CELL_ACTIVE_COLOR;
                    }
                    else if (type == DATE_TODAY || type == DATE_TODAY_INACTIVE)
                    {
                        bgColor = CELL_TODAY_COLOR;
                        textColor = CELL_ACTIVE_COLOR;
                    }
                    else if (type == DATE_ACTIVE)
                    {
                        if (dayOfWeek == 0) 
                        {
                            textColor = sundayColor;
                        }
                        else if (holiday)
                        {
                            textColor = holidayColor;
                        }
                        else if (dayOfWeek == 6)
                        {
                            textColor = saturdayColor;
                        }
                        else 
                        {
                            textColor = activeDayForegroundColor;
                        }
                        bgColor = CELL_ACTIVE_COLOR;
                    }
                    else
                    {
                        if (dayOfWeek == 0) 
                        {
                            textColor = inactiveSundayColor;
                        }
                        else if (holiday)
                        {
                            textColor = inactiveHolidayColor;
                        }
                        else if (dayOfWeek == 6)
                        {
                            textColor = inactiveSaturdayColor;
                        }
                        else 
                        {
                            textColor = inactiveDayForegroundColor;
                        }
                        bgColor = CELL_INACTIVE_COLOR;
                    }
                    
                    // Cell bounds for this column; the rectangle is reused for icon layout,
                    // holiday clipping and later the event pass.
                    eventBackgroundRect.set(left2, top2, left2 + _cellWidth, top2 + _cellHeight);
                    
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setColor(bgColor);
                    paint.setStyle(Style.FILL_AND_STROKE);
                    canvas.drawRect(eventBackgroundRect, paint);
                    
                    boolean inactive = (type == DATE_INACTIVE || type == DATE_TODAY_INACTIVE); 
                    
                    List<Bitmap> icons = null;
                    List<RectF> iconBounds = null;
                    if (hasEvent)
                    {
                        if (useIconRect)
                        {
                            // Asks for at most four icons, which the branches below arrange as
                            // follows: one fills the cell, two stack vertically, three use a
                            // full-width top half and two bottom quarters, and any other count
                            // uses four quadrants.
                            icons = dateInfo.icons(calendarManager, 4);
                            if (icons != null)
                            {
                                iconBounds = new ArrayList<RectF>(icons.size());
                                if (icons.size() == 1)
                                {
                                    iconBounds.add(new RectF(eventBackgroundRect));
                                }
                                else if (icons.size() == 2)
                                {
                                    float height = eventBackgroundRect.height() / 2;
                                    iconBounds.add(new RectF(eventBackgroundRect.left,
                                            eventBackgroundRect.top,
                                            eventBackgroundRect.right,
                                            eventBackgroundRect.top + height));
                                    iconBounds.add(new RectF(eventBackgroundRect.left,
                                            eventBackgroundRect.top + height,
                                            eventBackgroundRect.right,
                                            eventBackgroundRect.bottom));
                                }
                                else if (icons.size() == 3)
                                {
                                    float width = eventBackgroundRect.width() / 2;
                                    float height = eventBackgroundRect.height() / 2;
                                    iconBounds.add(new RectF(eventBackgroundRect.left,
                                            eventBackgroundRect.top,
                                            eventBackgroundRect.right,
                                            eventBackgroundRect.top + height));
                                    iconBounds.add(new RectF(eventBackgroundRect.left,
                                            eventBackgroundRect.top + height,
                                            eventBackgroundRect.left + width,
                                            eventBackgroundRect.bottom));
                                    iconBounds.add(new RectF(eventBackgroundRect.left + width,
                                            eventBackgroundRect.top + height,
                                            eventBackgroundRect.right,
                                            eventBackgroundRect.bottom));
                                }
                                else
                                {
                                    float width = eventBackgroundRect.width() / 2;
                                    float height = eventBackgroundRect.height() / 2;
                                    iconBounds.add(new RectF(eventBackgroundRect.left,
                                            eventBackgroundRect.top,
                                            eventBackgroundRect.left + width,
                                            eventBackgroundRect.top + height));
                                    iconBounds.add(new RectF(eventBackgroundRect.left + width,
                                            eventBackgroundRect.top,
                                            eventBackgroundRect.right,
                                            eventBackgroundRect.top + height));
                                    iconBounds.add(new RectF(eventBackgroundRect.left,
                                            eventBackgroundRect.top + height,
                                            eventBackgroundRect.left + width,
                                            eventBackgroundRect.bottom));
                                    iconBounds.add(new RectF(eventBackgroundRect.left + width,
                                            eventBackgroundRect.top + height,
                                            eventBackgroundRect.right,
                                            eventBackgroundRect.bottom));
                                }
                            }
                        }
                        
                        // Falls back to the single date icon.
                        if (icons == null)
                        {
                            Bitmap icon = dateInfo.icon(calendarManager);
                            if (icon != null)
                            {
                                icons = Arrays.asList(icon);
                                // With no mosaic, the single date icon sits in a square of side
                                // iconWidth at the cell's top-right corner.
                                iconBounds = Arrays.asList(new RectF(eventBackgroundRect.right - iconWidth,
                                        eventBackgroundRect.top,
                                        eventBackgroundRect.right,
                                        eventBackgroundRect.top + iconWidth));
                            }
                        }
                    }
                    
                    if (icons != null)
                    {
                        for (int a = 0, l = icons.size(); a < l; ++a)
                        {
                            Bitmap icon = icons.get(a);
                            
                            RectF box = iconBounds.get(a);
                            
                            int w = icon.getWidth();
                            int h = icon.getHeight();
                            
                            // Centre-crops the icon to the box's aspect ratio and scales it to
                            // fit. For example, a 200×100 icon in a 90×90 box has boxRatio 1 < 2,
                            // so cropped = 100, offset = 50, the source is (50,0)-(150,100), and
                            // scale = 90/100 = 0.9.
                            float imageRatio = (float)w / h;
                            float boxRatio = box.width() / box.height();
                            
                            float scale;
                            Rect src;
                            
                            if (boxRatio < imageRatio)
                            {
                                int cropped = (int)(h * boxRatio);
                                int offset = (w - cropped) / 2;
                                
                                scale = box.height() / h;
                                src = new Rect(offset, 0, cropped + offset, h);
                            }
                            else if (boxRatio > imageRatio)
                            {
                                int cropped = (int)(w / boxRatio);
                                int offset = (h - cropped) / 2;
                                
                                scale = box.width() / w;
                                src = new Rect(0, offset, w, cropped + offset);
                            }
                            else
                            {
                                scale = box.width() / w;
                                src = new Rect(0, 0, w, h);
                            }
                            
                            // Icons in cells outside the selected month are drawn dimmed, and the
                            // alpha is restored afterwards so that later text on this paint is
                            // drawn opaque.
                            if (inactive)
                            {
                                paint.setAlpha(CELL_INACTIVE_ALPHA);
                            }
                            
                            // A scaled copy of the cropped region is made, drawn into the box, and
                            // recycled at once, so no per-cell bitmap outlives the draw.
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            Bitmap temp = Bitmap.createBitmap(icon, src.left, src.top, src.width(), src.height(), matrix, true);
                            
                            Tools.drawBitmap(canvas, temp, null, box, paint);
                            
                            temp.recycle();
                            
                            if (inactive)
                            {
                                paint.setAlpha(255);
                            }
                        }
                    }
                    
                    // draw date
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setColor(textColor);
                    paint.setTextSize(_dateFontSize);
                    paint.setTypeface(_sansSerifBold);
                    paint.setStyle(Style.FILL);
                    // The day number is drawn bold at the cell's top-left margin, on top of any
                    // icons.
                    canvas.drawText(String.valueOf(_daysOfMonth[i]), left2 + dateLeft,
                            top2 + leftTopY, paint);
                    
                    paint.clearShadowLayer();
                    
                    paint.setTypeface(Typeface.SANS_SERIF);
                    
                    // Holiday names appear only outside icon mode, on the first event line and
                    // clipped to the cell. Their row rectangle is also placed in eventRectList so
                    // that the event pass stacks events below it.
                    if (holiday && !useIconRect)
                    {
                        canvas.save();
                        canvas.clipRect(eventBackgroundRect);
                        paint.setTextSize(_eventFontSize);
                        // Offsets are relative to the row top (top2): the first event line's
                        // baseline sits one text ascent below the day number's bottom.
                        top = dateBottom + eventTextMargin - paint.ascent();
                        if (type == DATE_INACTIVE || type == DATE_TODAY_INACTIVE)
                        {
                            paint.setColor(inactiveHolidayColor);
                        }
                        else
                        {
                            paint.setColor(holidayColor);
                        }
                        String holidayName = dateInfo.holidayName();
                        canvas.drawText(holidayName, left2 + dateLeft, top2 + top, paint);
                        canvas.restore();
                        
                        RectF holidayRect;
                        // Reuses a RectF from earlier rows when one exists at this index, and only
                        // allocates when the row needs more slots than any row before it.
                        if (eventIndex < eventRectList.size())
                        {
                            holidayRect = eventRectList.get(eventIndex);
                        }
                        else
                        {
                            holidayRect = new RectF();
                            eventRectList.add(holidayRect);
                        }
                        holidayRect.set(left2, top2 + top + paint.ascent(),
                                eventBackgroundRect.right, top2 + top + paint.descent());
                        
                        ++eventIndex;
                    }
                    
                    left2 += _cellWidth;
                    
                    // Vertical separators are drawn only between cells, not after the seventh, and
                    // cellLeft advances by the same 2 pixels the touch math assumes.
                    if (j < 6)
                    {
                        paint.setStyle(Style.FILL_AND_STROKE);
                        paint.setColor(SEPARATE_LINE_COLOR_3);
                        canvas.drawRect(left2, top2, left2 + 1, top2 + _cellHeight, paint);
                        
                        paint.setColor(SEPARATE_LINE_COLOR_4);
                        canvas.drawRect(left2 + 1, top2, left2 + CELL_SEPARATOR_WIDTH, top2 + _cellHeight, paint);
                        
                        left2 = left2 + CELL_SEPARATOR_WIDTH;
                    }
                }
                
                // Second pass over the same seven cells: temp steps back to the first cell of the
                // row, which i has already passed.
                int j = 0;
                int temp  = i - 7;
                
                cellLeft = 0;
                
                while (j < 7)
                {
                    int type = _dateTypes[temp];
                    DateInfo dateInfo = _dateInfos[temp];
                    
                    // Cells with no data or no events, and every cell in icon mode, are skipped,
                    // but cellLeft still advances one full pitch so the columns stay aligned.
                    if (dateInfo == null || dateInfo.eventCount() == 0 || useIconRect)
                    {
                        ++j;
                        ++temp;
                        cellLeft += _cellWidth + CELL_SEPARATOR_WIDTH;
                        continue;
                    }
                    
                    // Today counts as selected here, so its timed events and overflow mark are
                    // drawn in white against the dark background.
                    boolean selected = (type == DATE_SELECTED || type == DATE_TODAY || type == DATE_TODAY_INACTIVE);
                    boolean inactive = (type == DATE_INACTIVE || type == DATE_TODAY_INACTIVE);
                    eventBackgroundRect.set(cellLeft, top2, cellLeft + _cellWidth, top2 + _cellHeight);
                    
                    paint.setTextSize(_eventFontSize);
                    // CELL_ACTIVE_COLOR serves as the marker for no overflow. An event that does
                    // not fit replaces it with the event's calendar colour, which later selects
                    // the triangle's colour.
                    int remainCellColor = CELL_ACTIVE_COLOR;
                    int count = dateInfo.eventCount();
                    
                    for (int k = 0; k < count; ++k)
                    {
                        TwitcalEvent event = dateInfo.eventAtIndex(k);
                        // Only events from selected calendars are drawn or made tappable.
                        if (calendarManager.isSelectedEvent(event))
                        {
                            int color = event.calendar().color();
                            
                            long startDate = dateInfo.startDateAtIndex(k);
                            
                            builder.setLength(0);
                            // Key of one occurrence: the uid plus the occurrence start in whole
                            // days since the epoch. A multi-day occurrence therefore draws once
                            // per row as a bar, and later cells in the same row skip it.
                            builder.append(event.uid()).append('-').append(startDate / 86400000L);
                            String eventKey = builder.toString();
                            
                            if (existEvents.contains(eventKey) == false)
                            {
                                // Each event starts on the first line under the day number and is
                                // pushed down by the collision loop below.
                                top = dateBottom + eventTextMargin - paint.ascent();
                                
                                long endDate;
                                // For the first occurrence the event's own end is used; for later
                                // occurrences of a recurring event the end is computed from that
                                // occurrence's start.
                                if (event.startDate() == startDate)
                                {
                                    endDate = event.dtend();
                                }
                                else
                                {
                                    endDate = event.endTimeForStartDate(startDate);
                                }
                                
                                // Clamps the bar to the rest of the week. For example, in column j
                                // = 5 an event lasting 4 days gives 7 - 5 = 2 cells here, and the
                                // next row draws the rest.
                                int eventDayCount = CalendarProfile.daysBetween(dateInfo.date(), endDate);
                                int nextEventDayCount = (j + eventDayCount > 7 ? 7 - j : eventDayCount);
                                
                                // Counts how many of those cells, from this one on, share this
                                // cell's inactive state. A bar crossing a month edge stops this
                                // count early and is drawn in two segments at that split.
                                int futureEventDayCount = 1;
                                if (nextEventDayCount > 1)
                                {
                                    for (int m = 1; m < nextEventDayCount; ++m)
                                    {
                                        byte nextType = _dateTypes[temp + m];
                                        boolean nextInactive = (nextType == DATE_INACTIVE || nextType == DATE_TODAY_INACTIVE);
                                        if (nextInactive != inactive)
                                        {
                                            break;
                                        }
                                        ++futureEventDayCount;
                                    }
                                }
                                
                                RectF eventRect;
                                if (eventIndex < eventRectList.size())
                                {
                                    eventRect = eventRectList.get(eventIndex);
                                }
                                else
                                {
                                    eventRect = new RectF();
                                    eventRectList.add(eventRect);
                                }
                                // The bar spans nextEventDayCount pitches minus the trailing
                                // 2-pixel separator, and its height is one text line.
                                eventRect.set(cellLeft, top2 + top + paint.ascent(),
                                        cellLeft + nextEventDayCount * _fullCellWidth - 2,
                                        top2 + top + paint.descent());
                                
                                // Moves the event down until it no longer overlaps a placed one.
                                while (top2 + top < eventBackgroundRect.bottom)
                                {
                                    boolean collision = false;
                                    // Checks only rectangles placed earlier in this row (indices
                                    // below eventIndex), including holiday names. When it
                                    // collides, the event moves down one text line and is checked
                                    // again, until it lands on a free line or reaches the cell
                                    // bottom.
                                    for (int n = 0; n < eventIndex; ++n)
                                    {
                                        if (RectF.intersects(eventRectList.get(n), eventRect))
                                        {
                                            collision = true;
                                            break;
                                        }
                                    }
                                    
                                    if (collision)
                                    {
                                        top += eventTextMargin + eventTextHeight;
                                        eventRect.top = top2 + top + paint.ascent();
                                        eventRect.bottom = top2 + top + paint.descent();
                                        continue;
                                    }
                                    
                                    break;
                                }
                                
                                // The baseline is at or below the cell bottom, so this event is
                                // not drawn or made tappable, and the remaining events of this
                                // cell are skipped; the overflow mark takes this event's colour.
                                if (top2 + top >= eventBackgroundRect.bottom)
                                {
                                    remainCellColor = color;
                                    break;
                                }
                                
                                // The baseline fits but the line's lower part is clipped, so the
                                // event is drawn and the overflow mark is still shown.
                                if (top2 + top + eventTextHeight > eventBackgroundRect.bottom)
                                {
                                    remainCellColor = color;
                                }
                                
                                ++eventIndex;
                                
                                existEvents.add(eventKey);
                                
                                // Records the hit area, reusing an EventRect slot from an earlier
                                // draw when one exists; _eventRectCount was reset at the top of
                                // onDraw.
                                if (_eventRects != null)
                                {
                                    if (_eventRectCount >= _eventRects.size())
                                    {
                                        _eventRects.add(new EventRect(eventRect, event, startDate));
                                    }
                                    else
                                    {
                                        EventRect eventRect2 = _eventRects.get(_eventRectCount);
                                        eventRect2.set(eventRect, event, startDate);
                                    }
                                    
                                    ++_eventRectCount;
                                }
                                
                                // Multi-day and all-day events get a filled, rounded bar with
                                // white text, clipped horizontally to the bar's span. Other events
                                // are drawn as plain text in the next branch.
                                if (event.eventDayCount() > 1 || event.allday())
                                {
                                    canvas.save();
                                    canvas.clipRect(eventRect.left, eventBackgroundRect.top,
                                            eventRect.right, eventBackgroundRect.bottom);
                                    
                                    paint.setStyle(Style.FILL_AND_STROKE);
                                    paint.setColor(color);
                                    if (inactive)
                                    {
                                        paint.setAlpha(CELL_INACTIVE_ALPHA);
                                    }
                                    
                                    eventBarRect.set(eventRect);
                                    eventBarRect.bottom += 1;
                                    // An occurrence that began before this cell continues from the
                                    // previous row, so its left end is pushed out by the corner
                                    // radius and the clip hides the rounded corner, leaving a
                                    // square edge.
                                    if (startDate < dateInfo.date())
                                    {
                                        eventBarRect.left -= bgRoundSize;
                                    }
                                    
                                    // The bar crosses an active/inactive boundary, so it is drawn
                                    // in two clipped segments with a shared split point, and each
                                    // segment overlaps the split by the radius so the seam is
                                    // square.
                                    if (futureEventDayCount != nextEventDayCount)
                                    {
                                        float right = eventBarRect.right;
                                        float split = cellLeft + futureEventDayCount * _fullCellWidth;
                                        eventBarRect.right = split + bgRoundSize;
                                        
                                        canvas.save();
                                        canvas.clipRect(eventRect.left, eventBackgroundRect.top,
                                                split, eventBackgroundRect.bottom);
                                        canvas.drawRoundRect(eventBarRect, bgRoundSize, bgRoundSize, paint);
                                        canvas.restore();
                                        
                                        // In the second segment the alpha is the opposite of the
                                        // first segment's: opaque if this cell is inactive, dimmed
                                        // if active, so each part matches the cells under it.
                                        eventBarRect.left = split - bgRoundSize;
                                        eventBarRect.right = right;
                                        if (eventDayCount > nextEventDayCount)
                                        {
                                            eventBarRect.right += bgRoundSize;
                                        }
                                        
                                        paint.setAlpha(inactive ? 0xFF : CELL_INACTIVE_ALPHA);
                                        
                                        canvas.save();
                                        canvas.clipRect(split, eventBackgroundRect.top,
                                                right, eventBackgroundRect.bottom);
                                        canvas.drawRoundRect(eventBarRect, bgRoundSize, bgRoundSize, paint);
                                        canvas.restore();
                                    }
                                    else
                                    {
                                        // An event that continues past the end of the week gets
                                        // its right end pushed out so the clip squares it off.
                                        if (eventDayCount > nextEventDayCount)
                                        {
                                            eventBarRect.right += bgRoundSize;
                                        }
                                        canvas.drawRoundRect(eventBarRect, bgRoundSize, bgRoundSize, paint);
                                    }
                                    
                                    paint.setStyle(Style.FILL);
                                    paint.setColor(Color.WHITE);
                                    
                                    // White text is dimmed for inactive cells only when the bar is
                                    // a single segment; a split bar keeps the alpha of its last
                                    // segment.
                                    if (inactive && futureEventDayCount == nextEventDayCount)
                                    {
                                        paint.setAlpha(CELL_INACTIVE_ALPHA);
                                    }
                                    
                                    String summary = event.summary();
                                    paint.getTextBounds(summary, 0, summary.length(), textBounds);
                                    // A summary that fits the bar is centred on it; otherwise it
                                    // starts at the cell's date margin and the bar clip cuts off
                                    // the overflow.
                                    if (textBounds.width() + eventTextMargin * 2 < eventRect.width())
                                    {
                                        paint.setTextAlign(Align.CENTER);
                                        canvas.drawText(summary, eventRect.centerX(), top2 + top, paint);
                                    }
                                    else
                                    {
                                        paint.setTextAlign(Align.LEFT);
                                        canvas.drawText(summary, cellLeft + dateLeft, top2 + top, paint);
                                    }
                                    
                                    canvas.restore();
                                }
                                else
                                {
                                    // Timed single-day events are left-aligned text clipped to
                                    // this cell, white on selected and today cells and in the
                                    // calendar colour elsewhere.
                                    paint.setStyle(Style.FILL);
                                    paint.setTextAlign(Align.LEFT);
                                    paint.setColor(selected ? Color.WHITE : color);
                                    if (inactive)
                                    {
                                        paint.setAlpha(CELL_INACTIVE_ALPHA);
                                    }
                                    
                                    canvas.save();
                                    canvas.clipRect(eventBackgroundRect);
                                    canvas.drawText(event.summary(), cellLeft + dateLeft, top2 + top, paint);
                                    canvas.restore();
                                }
                            }
                        }
                    }
                    
                    // A small filled triangle in the cell's bottom-right corner marks events that
                    // did not fit, in the colour of the last event that overflowed, or white on
                    // selected and today cells.
                    if (remainCellColor != CELL_ACTIVE_COLOR)
                    {
                        overflowIndicatorPath.reset();
                        
                        overflowRect = eventBackgroundRect;
                        
                        overflowIndicatorPath.moveTo(overflowRect.right, overflowRect.bottom);
                        overflowIndicatorPath.lineTo(overflowRect.right - overflowIndicatorSize, overflowRect.bottom);
                        overflowIndicatorPath.lineTo(overflowRect.right, overflowRect.bottom - overflowIndicatorSize);
                        overflowIndicatorPath.lineTo(overflowRect.right, overflowRect.bottom);
                        
                        paint.setStyle(Style.FILL);
                        paint.setColor(selected ? CELL_ACTIVE_COLOR : remainCellColor);
                        if (inactive)
                        {
                            paint.setAlpha(CELL_INACTIVE_ALPHA);
                        }
                        
                        canvas.drawPath(overflowIndicatorPath, paint);
                    }
                    
                    ++j;
                    ++temp;
                    cellLeft += _cellWidth + CELL_SEPARATOR_WIDTH;
                }
                
                // The next row starts below this one. A 2-pixel separator is added only while
                // still inside the measured height, so the last row may have no line under it.
                top2 += _cellHeight;
                
                if (top2 < getMeasuredHeight())
                {
                    paint.setStyle(Style.FILL_AND_STROKE);
                    paint.setColor(SEPARATE_LINE_COLOR_3);
                    canvas.drawRect(0, top2, _calendarWidth, top2 + 1, paint);
                    
                    paint.setColor(SEPARATE_LINE_COLOR_4);
                    canvas.drawRect(0, top2 + 1, _calendarWidth, top2 + 2, paint);
                    
                    top2 += 2;
                }
            }
            
            // After the loop cellLeft equals seven pitches, for example 7 × 103.14 ≈ 722 for a
            // 720-pixel calendar, so the tappable area reaches slightly past the last cell.
            _monthRect.right = cellLeft;
            _monthRect.bottom = top2;
            
            // In portrait, when the month needs fewer rows than the view holds, one blank inactive
            // row with separators fills the space below the grid; it is not part of _monthRect.
            if (TwitcalMain.isLandscape() == false && top2 < getMeasuredHeight())
            {
                float rowLeft = 0;
                for (int j = 0; j < 7; ++j)
                {
                    paint.setColor(CELL_INACTIVE_COLOR);
                    paint.setStyle(Style.FILL_AND_STROKE);
                    canvas.drawRect(rowLeft, top2, rowLeft + _cellWidth, top2 + _cellHeight, paint);
                    
                    rowLeft += _cellWidth;
                    
                    paint.setColor(SEPARATE_LINE_COLOR_3);
                    canvas.drawRect(rowLeft, top2, rowLeft + 1, top2 + _cellHeight, paint);
                    
                    paint.setColor(SEPARATE_LINE_COLOR_4);
                    canvas.drawRect(rowLeft + 1, top2, rowLeft + 2, top2 + _cellHeight, paint);
                    
                    rowLeft += CELL_SEPARATOR_WIDTH;
                }
                
                top2 += _cellHeight;
            }
            
            // Drops this draw's keys and placed rectangles; only _eventRects and _monthRect
            // outlive onDraw.
            eventRectList.clear();
            existEvents.clear();
            
            /*
             * Draws separate line.
             */
            if (_separatorWidth > 0)
            {
                // A solid vertical strip of _separatorWidth is drawn to the right of the calendar
                // width, matching the extra width reported by onMeasure.
                paint.setColor(Color.BLACK);
                paint.setStyle(Style.FILL_AND_STROKE);
                canvas.drawRect(_calendarWidth, 0, _calendarWidth + _separatorWidth, getHeight(), paint);
            }
            
            super.onDraw(canvas);
        }
        
        /**
         * Width is always the calendar width plus the separator. Height is the exact size when the
         * parent dictates one; otherwise it is the header plus six rows at the default aspect
         * ratio, which ignores the inter-row separators.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            _cellHeight = _cellWidth / DEFAULT_CELL_ASPECTS;
            
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension(_calendarWidth + _separatorWidth, height);
            }
            else
            {
                float height = _secondTitleHeight + _cellHeight * 6;
                setMeasuredDimension(_calendarWidth + _separatorWidth, (int)height);
            }
        }
        
        public AMonthView(Context context)
        {
            super(context);
        }
    }
    
    /*
     * Method implementations.
     */
    private void loadDateInfos()
    {
        // Reads _dates and _dateCount, so it must run after updateCalendar has filled them.
        loadDateInfos(_dates, _dateInfos, _dateCount);
    }
    
    /**
     * Runs from the super constructor before this class's field initialisers, so it may only set
     * fields that have no initialiser here. The bold typeface is shared across instances and
     * created once, and the weekday resource table is set up once from the application context.
     */
    @Override
    protected void initialize(Context context)
    {
        if (_sansSerifBold == null)
        {
            _sansSerifBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        }
        
        if (RecurrenceRule.dayOfTheWeekResIdArray() == null)
        {
            RecurrenceRule.initialize(context.getApplicationContext());
        }
        
        // Sizes the calendar to the screen's short edge, which also derives the cell sizes in
        // setCalendarWidth.
        setCalendarWidth(TwitcalMain.getShortEdgeLength());
        
        float density = context.getResources().getDisplayMetrics().density;
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.second_title);
        BitmapDrawable secondTitleBg = (BitmapDrawable)drawable;
        // Combines the header bitmap height with the weekday separator so that onMeasure and the
        // touch handler can offset rows without loading the bitmap again.
        _secondTitleHeight = secondTitleBg.getBitmap().getHeight() + DOW_CELL_SEPARATOR_HEIGHT;
        _dayOfWeekFontSize = DAY_OF_WEEK_FONT_SIZE * density;
        _dateFontSize = DATE_FONT_SIZE * density;
        _eventFontSize = EVENT_FONT_SIZE * density;
        
        // The child fills the container's height and measures its own width, which onMeasure sets
        // to the calendar width plus separator.
        _aMonthView = new AMonthView(context);
        addView(_aMonthView, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }
    
    /**
     * Derives cell sizes from the width. For example, 720 gives (720 + 2) / 7 - 2 ≈ 101.14 per
     * cell, a pitch of 103.14, and a default height of 101.14 / 1.1 ≈ 91.95.
     */
    @Override
    public void setCalendarWidth(int calendarWidth)
    {
        super.setCalendarWidth(calendarWidth);
        
        _cellWidth = (_calendarWidth + CELL_SEPARATOR_WIDTH) / 7f - 2;
        _fullCellWidth = _cellWidth + 2;
        _cellHeight = _cellWidth / DEFAULT_CELL_ASPECTS;
    }
    
    /**
     * Fills the date arrays for the page this view shows: it finds the first cell, classifies each
     * date against today and the selected month, and sets _calendarRows and _dateCount. It then
     * invalidates both views. It does not load per-date data; updateCalendarWithDateInfos does
     * that afterwards.
     */
    @Override
    public void updateCalendar()
    {
        CalendarManager calendarManager = CalendarManager.defaultCalendarManager();
        
        int firstDayOfWeek = CalendarProfile.firstDayOfWeekInMonthView() - Calendar.SUNDAY;
        Calendar calendar = CalendarProfile.calendar();
        calendar.setFirstDayOfWeek(firstDayOfWeek + 1);
        // With no calendar manager both today and the selected date fall back to the epoch.
        calendar.setTimeInMillis(calendarManager == null ? 0 : calendarManager.today());
        int todayYear = calendar.get(Calendar.YEAR);
        int todayMonth = calendar.get(Calendar.MONTH);
        int todayDate = calendar.get(Calendar.DAY_OF_MONTH);
        
        calendar.setTimeInMillis(calendarManager == null ?
                0 : calendarManager.selectedDate());
        
        // A nonzero _calendarType offsets this page from the selected date by that many months,
        // or, when folded, by that many blocks of the folded week count.
        if (_calendarType != 0)
        {
            if (!_folded)
            {
                calendar.add(Calendar.MONTH, _calendarType);
            }
            else
            {
                calendar.add(Calendar.DATE, _calendarType * 7 * CalendarProfile.getFoldedNumberOfWeek());
            }
        }

        // Month and day are taken after the page offset, so on an offset page the selected month
        // is the shifted one.
        int selectedMonth = calendar.get(Calendar.MONTH);
        int selectedDate = calendar.get(Calendar.DAY_OF_MONTH);
        
        // Unfolded pages start from the 1st of the month; folded pages start from the week that
        // holds the (shifted) date itself.
        if (!_folded)
        {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        
        // Moves back to the first day of the week. With a Monday start (1) and a Wednesday 1st
        // (offset 3), it adds 1 - 3 = -2. With a Sunday 1st (offset 0), 1 - 0 = 1 is positive, so
        // it adds 1 - 7 = -6, landing on the previous Monday.
        int offset = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        if (offset != firstDayOfWeek)
        {
            offset = firstDayOfWeek - offset;
            calendar.add(Calendar.DAY_OF_MONTH, offset > 0 ? offset - 7 : offset);
        }
        
        _calendarRows = 0;
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        
        // The folded week count times seven must not exceed MAX_DATES, because the arrays hold
        // only 42 cells.
        int maxDates = _folded ? CalendarProfile.getFoldedNumberOfWeek() * 7 : 42;
        for (int i = 0; i < maxDates; /* i is advanced in the inner loop */)
        {
            ++_calendarRows;
            
            for (int j = 0; j < 7; ++j)
            {
                // Only the unshifted page marks a selected date; shifted pages show it as an
                // ordinary date.
                if (_calendarType == 0 && date == selectedDate && month == selectedMonth)
                {
                    _dateTypes[i] = DATE_SELECTED;
                }
                else if (date == todayDate && month == todayMonth && calendar.get(Calendar.YEAR) == todayYear)
                {
                    // Today's cell keeps the today type even outside the selected month, but gets
                    // the inactive variant there.
                    _dateTypes[i] = (month == selectedMonth ? DATE_TODAY : DATE_TODAY_INACTIVE);
                }
                else if (month == selectedMonth)
                {
                    _dateTypes[i] = DATE_ACTIVE;                
                }
                else 
                {
                    _dateTypes[i] = DATE_INACTIVE;
                }
                // Stores this cell's time and day number, then steps the calendar to the next day
                // so that month and date describe the next cell.
                _dates[i] = calendar.getTimeInMillis();
                _daysOfMonth[i] = (byte)date;

                calendar.add(Calendar.DATE, 1);
                month = calendar.get(Calendar.MONTH);
                date = calendar.get(Calendar.DAY_OF_MONTH);
                
                ++i;
                // Updated after every cell, so the count is correct when the loop breaks early.
                _dateCount = i;
            }
            
            // Unfolded, rows stop once the next week starts outside the selected month, which
            // yields four to six rows.
            if (!_folded && month != selectedMonth)
            {
                break;
            }
        }
        
        // Both the container and the drawing child are invalidated, because the child does the
        // painting.
        invalidate();
        _aMonthView.invalidate();
    }
    
    /**
     * Handles a tap. Taps outside the grid are refused. A tap on a drawn event opens that event at
     * the occurrence recorded during drawing. Any other tap selects the date under it, computed
     * from the same row and column sizes that onDraw uses.
     */
    @Override
    public boolean selectDateTimeOnTouch(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        
        // Returns false so a tap on the header or outside the grid is left to other handlers.
        if (_monthRect.contains(x, y) == false)
        {
            return false;
        }
        
        // Event areas take priority over the date under them, and only the entries from the latest
        // draw are checked.
        if (_eventRectCount > 0)
        {
            for (int i = 0; i < _eventRectCount; ++i)
            {
                EventRect eventRect = _eventRects.get(i);
                
                if (eventRect.contains(x, y))
                {
                    TwitcalMain.startViewEventActivity(getContext(),
                            eventRect._event, eventRect._startDate);
                    return true;
                }
            }
        }
        
        // Dynamic cell height.
        _cellHeight = (getHeight() - _secondTitleHeight + 2) / _calendarRows - 2;
        
        // For example, with a pitch of 103.14, x = 250 gives column 2; with a cell height of 90
        // and y 200 below the grid top, row 200 / 92 = 2. The date is then 2 + 2 × 7 = 16 days
        // after the first cell.
        int col = (int)((x - _monthRect.left) / _fullCellWidth);
        // Each row is followed by a 2-pixel separator, as onDraw lays them out.
        int row = (int)((y - _monthRect.top) / (_cellHeight + 2));
        
        Calendar calendar = CalendarProfile.calendar();
        // Counts days from the first grid cell instead of indexing _dates, so a row past the
        // laid-out weeks still maps to a date.
        calendar.setTimeInMillis(_dates[0]);
        if (col != 0 || row != 0)
        {
            calendar.add(Calendar.DATE, col + row * 7);
        }
        
        long selectedDate = calendar.getTimeInMillis();
        // Only the selected date is set here; redrawing depends on whatever reacts to that change.
        CalendarManager.defaultCalendarManager().setSelectedDate(selectedDate);
        
        return true;
    }
    
    /**
     * Sets {@link #_folded} and calls {@link #updateCalendar()} if
     * the folded state is changed.
     * 
     * @param folded is the container folded.
     */
    public void setFolded(boolean folded)
    {
        boolean changed = _folded != folded;
        _folded = folded;
        if (changed)
        {
            updateCalendar();
        }
    }
    
    public boolean isFolded()
    {
        return _folded;
    }

    public MonthView(Context context, int calendarType, int separatorWidth)
    {
        super(context, calendarType, separatorWidth);
    }
    
    /**
     * updateCalendar must run first to fill _dates and _dateCount, which loadDateInfos then reads.
     */
    @Override
    public void updateCalendarWithDateInfos()
    {
        updateCalendar();
        loadDateInfos();
    }
}
