/*
 * Holds one calendar day: its time value, an optional holiday name, and two parallel lists pairing
 * each event with the start time it was added under. Every method that changes the lists changes
 * both at the same index, which keeps startDateAtIndex aligned with eventAtIndex. Instances sort
 * by date alone, and dateInfoWithCalendars filters by calendar through a copy made by clone,
 * leaving the original lists unchanged.
 */
package com.pelvonia.hyperion.calendar;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateInfo implements Cloneable, Comparable<DateInfo>
{
	    public final long date() {
	        return _date;
	    }
	
	    public final String title() {
	        return CalendarProfile.dayStringFromDate(this._date);
	    }
	
	    public final boolean isHoliday() {
	        return (CalendarProfile.getShowHolidays() && _holidayName != null);
	    }
	
	    public final int eventCount() {
	        return this._eventArray.size();
	    }
	
	    public final TwitcalEvent eventAtIndex(int index) {
	        return _eventArray.get(index);
	    }
	
	    /**
	     * Returns 0 when the event isn't in the list; otherwise the start date at the first
	     * matching position.
	     */
	    public final long startDateForEvent(TwitcalEvent twitcalEvent) {
	        int index = _eventArray.indexOf(twitcalEvent);
	        if (index < 0) {
	            return 0;
	        }
	        return _startDateArray.get(index);
	    }
	
	    public final long startDateAtIndex(int index) {
	        return _startDateArray.get(index);
	    }
	
	    private long _date;
	    private String _holidayName;
	    private List<TwitcalEvent> _eventArray; 
	    private List<Long> _startDateArray;
	    
	    /**
	     * Removes every occurrence, not only the first, since indexOf is repeated until it reports
	     * -1.
	     */
	    public final void removeEvent( TwitcalEvent event )
	    {
			for (int i = _eventArray.indexOf(event); i >= 0; i = _eventArray.indexOf(event)) {
				_eventArray.remove(i);
				_startDateArray.remove(i);
			}
	    }
	    
	    // Inserts after the last event whose (dtstart - startDate) offset is not larger
	    public final void addEvent( TwitcalEvent event, long startDate )
	    {
	    	boolean added = false;
	    	int N = _eventArray.size();
	    	if (N > 0) {
	            // The ordering key is the event's own dtstart minus its own startDate, not the
	            // startDate argument. Scanning from the end, existing offsets [0, 3600000] and a
	            // new offset 0 stop at index 0 and insert at 1, so ties go after equal entries; a
	            // key smaller than all lands at the front.
	            long duration = event.dtstart() - event.startDate();
	    		for (int i=N-1; i>=0; --i) {
	                TwitcalEvent existing = _eventArray.get(i);
	                long existingDuration = existing.dtstart() - existing.startDate();
	                if ((duration >= existingDuration)) {	
		                _eventArray.add(i+1, event);
		                _startDateArray.add(i+1, startDate);
		                added = true;
		                break;	                	
	                }	                
	    		}
	    	}
	    	if (!added) {
	            _eventArray.add(0, event);
	            _startDateArray.add(0, startDate);	    		
	    	}
	    }
	
	    public final String holidayName() {
	        return _holidayName;
	    }

	    public final void setHolidayName(String holidayName){
	    	_holidayName = holidayName;
	    }
	    
	    public List<TwitcalEvent> events() {
	       return this._eventArray;
	    }
	
	    /**
	     * Sets only the date and leaves both lists and the holiday name null, so such an instance
	     * supports date and compareTo but eventCount throws NullPointerException.
	     */
	    public static DateInfo getDateInfoForSearch(long date)
	    {
	        DateInfo di = new DateInfo();
	        di._date = date;
	        return di;
	    }
	    
	    private DateInfo()
	    {
	    	
	    }
	    
	    DateInfo(long date)
	    {   
	        this._date = date;    
	        // Looks the holiday up from the profile; the two-argument constructor takes it from
	        // the caller instead.
	        this._holidayName = CalendarProfile.holidayNameForDate(date);
	        this._eventArray = new ArrayList<TwitcalEvent>(3);
	        this._startDateArray = new ArrayList<Long>(3);
	    }
	   
	    DateInfo(long date, String holidayName){
	    	this._date = date;
	    	this._holidayName = holidayName;
	    	this._eventArray = new ArrayList<TwitcalEvent>(0);
	    	this._startDateArray = new ArrayList<Long>(0);
	    }
	    
	    DateInfo(long date, TwitcalEvent event, long startDate)
	    {
	        this(date);
	        addEvent(event, startDate);
	    }
	
	    public Bitmap icon(CalendarManager calendarManager) {
	    	Bitmap icon = null;
	        for (TwitcalEvent e : _eventArray) {
	        	if (calendarManager == null || calendarManager.isSelectedEvent(e)) {
		            if (e.imageType() != null) {
		                icon = e.icon();
		                break;
		            }
	        	}
	        }
	        return icon;
	    }
	        
	    /**
	     * A null manager counts every event as selected. Returns null rather than an empty list
	     * when no selected event has an image; the size check runs after adding, so a maxIcons of
	     * 0 still yields one icon.
	     */
	    public List<Bitmap> icons(CalendarManager calendarManager, int maxIcons) {
	        List<Bitmap> icons = null;
	        for (TwitcalEvent e : _eventArray) {
	        	if (calendarManager == null || calendarManager.isSelectedEvent(e)) {
		            if (e.imageType() != null) {
		                if (icons == null) {
		                    icons = new ArrayList<Bitmap>();
		                }
		                icons.add(e.icon());
		                if (icons.size() >= maxIcons) {
		                    break;
		                }
		            }
	        	}
	        }
	        return icons;
	    }
	
	    public DateInfo dateInfoWithCalendars(List<TwitcalCalendar> calendars) {
	        if (calendars.size() == 0 || this.eventCount() == 0) {
	            return this;
	        }
	       
	        List<TwitcalEvent> events = _eventArray;
	        List<Long> startDates = null;
	        DateInfo clone = null;
	        for (int i=0; i<events.size(); ++i) {
	            TwitcalEvent event = events.get(i);
	            if (!calendars.contains(event.calendar())) {
	                // The first removal switches to a clone so this instance is untouched; the
	                // clone's lists hold the same items at that moment, so index i still points at
	                // the same event.
	                if (clone == null) {
	                    clone = (DateInfo)this.clone();
	                    events = clone._eventArray;
	                    startDates = clone._startDateArray;
	                }	               
	                events.remove(i);
	                startDates.remove(i);
	                // Steps back so the event shifted into slot i is checked next.
	                --i;
	            }
	        }
	        
	        if (clone == null) {
	        	return this;
	        }        
	        // A day whose events all belong to other calendars yields null, while a day with no
	        // events at all returned itself above.
	        if (clone.eventCount() == 0) {
	        	return null;
	        }
	        
	        return clone;
	    }
	    
	    @Override
	    public String toString() {
	        return new Date(_date).toString() + " ["+(_holidayName != null ? _holidayName + ", " : "") + _eventArray.size() + " event(s)]";
	    }
		
	    @Override
	    public Object clone() {
	    	try {
	    		DateInfo dateInfo = (DateInfo)super.clone();
	    		// Copies the lists so removals on the clone leave this instance's lists intact;
	    		// the events themselves are shared.
	    		dateInfo._eventArray = new ArrayList<TwitcalEvent>(_eventArray);
	    		dateInfo._startDateArray = new ArrayList<Long>(_startDateArray);
	    		return dateInfo;
	    	}
	    	catch(CloneNotSupportedException e) {
	    		return null;
	    	}
	    }
	    	    
	    @Override
	    public int compareTo(DateInfo another)
	    {
	    	// Orders by date only, so two instances with different events compare equal when their
	    	// dates match.
	    	long v = _date - another._date;
	    	if (v < 0) {
	            return -1;
	        }
	        else if (v > 0) {
	            return 1;
	        }
	        return 0;
	    }
}
