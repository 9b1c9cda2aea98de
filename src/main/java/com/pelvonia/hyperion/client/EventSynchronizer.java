/*
 * A queued job that sends one local calendar change to Google Calendar: create, update, delete, or
 * cancel one instance of a recurring event. The factory methods keep only ids from a TwitcalEvent:
 * calendar and event sync ids, the local uid and an optional original start time. expression and
 * the String constructor turn a job into a tab-separated line and back. start picks the path by
 * command. Local events are read and saved inside UIOperation.postAndWait, while network calls run
 * under HTTPRequester.httpMutex. A failure sets needsRetry from the error, a job that needs no
 * retry marks itself finished, and a successful upload writes the server's id and update time back
 * to the local event.
 */
package com.pelvonia.hyperion.client;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.util.Tools;

import java.io.IOException;
import java.util.List;

public class EventSynchronizer extends ExecutionQueue.ExecutionItem
{
    private static final String TAG = "SnapCal.EventSynchronizer";
    
    private static final String COMMAND_CREATE = "create";	// Create a new event
    private static final String COMMAND_UPDATE = "update";	// Update existing event using local calendar database
    private static final String COMMAND_DELETE = "delete";
    private static final String COMMAND_CANCEL_RECURRING_EVENT = "cancelRecurEvent";// Update the instance of a recurring event
    																				// specified by 'originalStartTime' as 'cancelled'
    
    private String command;
    private String calendarGid;
    private String eventGid;		// can be empty if new
    private String eventUid;
    private String originalStartTime; // For editing or inserting an instance to a recurring event.
    /**
     * Google entry built inside a UI operation and then read by the network step that follows. It
     * is reset at the start of each attempt.
     */
    private Event _eventEntry;
    private CalendarManager _cm;

    /**
     * A plain event is created with an empty event gid. An instance of a recurring event carries
     * its parent's sync id as the event gid, plus a start time formatted by the parent. Returns
     * null when the parent isn't found locally.
     */
    public static EventSynchronizer creatorForEvent(TwitcalEvent ev)
    {
        if (ev.recurringEventId() == null)
            return new EventSynchronizer(COMMAND_CREATE, ev.calendar().syncId(), "", ev.uid());
        
        TwitcalEvent specimen = CalendarManager.defaultCalendarManager().eventBySyncId(ev.recurringEventId());
        if (specimen == null)
            return null;
        return new EventSynchronizer(COMMAND_CREATE, ev.calendar().syncId(), ev.recurringEventId(), ev.uid(),
                specimen.formatOriginalStartTime(ev.originalStartTime()));
    }

    public static EventSynchronizer deleterForEvent(TwitcalEvent ev)
    {
        return deleterForEvent(ev, ev.calendar());
    }

    /**
     * Deletes from the given calendar's sync id rather than the event's own calendar.
     */
    public static EventSynchronizer deleterForEvent(TwitcalEvent ev, TwitcalCalendar tcal)
    {
        return new EventSynchronizer(COMMAND_DELETE, tcal.syncId(), ev.syncId(), ev.uid());
    }

    public static EventSynchronizer cancellerForEventRecurrence(TwitcalEvent ev, long originalStartTime) {
    	return new EventSynchronizer(COMMAND_CANCEL_RECURRING_EVENT, ev.calendar().syncId(), ev.syncId(), ev.uid(), ev.formatOriginalStartTime(originalStartTime));
    }
    
    public static EventSynchronizer updaterForEvent(TwitcalEvent ev)
    {
    	return new EventSynchronizer(COMMAND_UPDATE, ev.calendar().syncId(), ev.syncId(), ev.uid());
    }

    private EventSynchronizer(String command, String calendarSyncId, String eventSyncId, String eventUid)
    {
    	this(command, calendarSyncId, eventSyncId, eventUid, null);
    }

    private EventSynchronizer(String command, String calendarSyncId, String eventSyncId, String eventUid, String originalStartTime)
    {
    	// Throws unless at least one of the calendar or event ids is non-empty. The event gid may
    	// be empty only when a calendar id is present.
    	if ((calendarSyncId == null || calendarSyncId.isEmpty()) && (eventSyncId == null || eventSyncId.isEmpty()))
    		throw new IllegalArgumentException("missing calendar/event id");

        this.command = command;
        this.calendarGid = calendarSyncId;
        this.eventGid = eventSyncId;
        this.eventUid = eventUid;
        this.originalStartTime = originalStartTime;
        this._cm = CalendarManager.defaultCalendarManager();
    }

    /**
     * Runs after insert or update with the server's reply. It looks the local event up again by
     * uid, since it may have changed or been deleted meanwhile.
     */
    private class UploadOperation extends ExecutionQueue.UIOperation
    {
        private Event entry;
        
        UploadOperation(final Event entry)
        {
            this.entry = entry;
        }

        public void run()
        {
            // back in UI thread
            try
            {
                TwitcalEvent ev = _cm.eventByUid(eventUid);
                if (ev != null)
                {
                    // the server reports the event as cancelled: recreate it
                    if ("cancelled".equals(entry.getStatus()))
                    {
                        // The sync id and last sync are cleared first, so the queued create sends
                        // the event as new.
                        ev.setSyncId(null);
                        ev.setLastSync(0);
                        ExecutionQueue.defaultQueue().addExecutionItem(EventSynchronizer.creatorForEvent(ev));
                    }
                    else
                    {
                        // the updated time may be missing from the server's reply
                        ev.setSyncId(entry.getId());
                        ev.setLastSync(entry.getUpdated() != null ? entry.getUpdated().getValue() : 0);
                        // The server's update time also becomes the event's dtstamp, or 0 when the
                        // reply had none.
                        ev.setDtstamp(ev.lastSync());
                    }
                    _cm.save(ev);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "error in post-processing insert/update event: " + eventGid, e);
            }
            // Reached even when post-processing threw, since the catch above swallows any
            // Exception.
            setFinished();
        }
    }

    /**
     * Asks the server for the parent's instances at originalStartTime, marks each one "cancelled"
     * and sends it back one update at a time. An empty result ends the job with no retry.
     */
    private void cancelEventRecurrence() {
    	try{
    		Calendar.Events.Instances instanceReq = GoogleServer.defaultServer().calendarService().events().instances(calendarGid, eventGid);
    		instanceReq.setOriginalStart(originalStartTime);
    		Events gEvents = null;
    		synchronized (HTTPRequester.httpMutex)
			{
    			gEvents = instanceReq.execute();
			}
    		List<Event> listEvents = gEvents.getItems();
    		// Sanity check
    		if(listEvents.size() <= 0){
    			Log.e(TAG, "No such instances for recurring event : "+ eventGid + ", time ; " + originalStartTime);
    			isFinished = true;
    			return;
    		} else{
    			for(Event ev : listEvents){
    				ev.setStatus("cancelled");
    				
    				synchronized (HTTPRequester.httpMutex)
    				{
    					GoogleServer.defaultServer().calendarService().events().update(calendarGid, ev.getId(), ev).execute();		
    				}
    			}
    		}
    	} catch (IOException ioe){
			if (ioe instanceof GoogleAuthIOException)
                ExecutionQueue.defaultQueue().addExecutionItem(ExecutionQueue.notifierWithName("GoogleServerBadAuthenticationNotification", ioe));
			
    		Log.e(TAG, "Failed to get/cancel instances for recurring event : "+ eventGid
    				+ ", time : " + originalStartTime + ", " + ioe);
            if (ioe instanceof GoogleJsonResponseException){
                int code = ((GoogleJsonResponseException)ioe).getStatusCode();
                // Only status codes below 400 are retried. Any 4xx or 5xx, for example 404 or 503,
                // ends the job, while IO errors with no HTTP status are retried.
                needsRetry = (code < 400);
            }
            else
                needsRetry = true;
    	}
    	
    	
        if (!needsRetry)
            isFinished = true;
    }
    
    
    /**
     * A plain event is serialized in one UI step. An instance first fetches the server's instance
     * at originalStartTime, then a second UI step passes that server entry and the local event to
     * the serializer. If no entry results, the job ends without a network call.
     */
    private void create()
    {
        new ExecutionQueue.UIOperation()
        {
            @Override
            public void run()
            {
                try
                {
                    // An entry left from an earlier attempt is dropped, so a deleted event is not
                    // sent.
                    _eventEntry = null;
                    TwitcalEvent ev = _cm.eventByUid(eventUid);
                    if (ev == null)
                        return;
                    if ("000".equals(ev.syncId()))
                        ev.setSyncId("111");
                    
                    if (originalStartTime == null)
                        _eventEntry = IcsSerializer.GDataEntryCalendarEventFromEvent(null, ev);
                }
                finally
                {
                    setFinished();
                }
            }
        }.postAndWait();
        
        if (originalStartTime != null)
        {
            try
            {
                Calendar.Events.Instances instanceReq = GoogleServer.defaultServer().calendarService().events().instances(calendarGid, eventGid);
                instanceReq.setOriginalStart(originalStartTime);
                Events gEvents = null;
        		synchronized (HTTPRequester.httpMutex) {
        			gEvents = instanceReq.execute();
        		}
                
        		// Sanity check.
        		List<Event> gList = gEvents.getItems();
        		if(gList.size() <= 0){
        			Log.e(TAG, "No such instances for recurring event : "+ eventGid + ", date : " + originalStartTime);
        			isFinished = true;
        			return;
        		}
        		
        		// The first instance the server returns becomes the base entry for the new one.
        		_eventEntry = gList.get(0);
            }
            catch (IOException ioe)
            {
            	if (ioe instanceof GoogleAuthIOException)
                    ExecutionQueue.defaultQueue().addExecutionItem(ExecutionQueue.notifierWithName("GoogleServerBadAuthenticationNotification", ioe));
                    
                Log.e(TAG, "Failed to get instances for recurring event : "+ eventGid
                		+ ", date : " + originalStartTime + ", " + ioe);
                if (ioe instanceof GoogleJsonResponseException)
                {
                    int code = ((GoogleJsonResponseException)ioe).getStatusCode();
                    needsRetry = (code < 400);
                }
                else
                    needsRetry = true;
                if (!needsRetry)
                    isFinished = true;
                return;
            }
            
            // continue on for recurring event
            new ExecutionQueue.UIOperation()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Event entry = _eventEntry;
                        // Cleared before the lookup, so a missing local event leaves no entry and
                        // the job ends below.
                        _eventEntry = null;
                        
                        TwitcalEvent ev = _cm.eventByUid(eventUid);
                        if (ev == null)
                            return;
                        _eventEntry = IcsSerializer.GDataEntryCalendarEventFromEvent(entry, ev);
                    }
                    finally
                    {
                        setFinished();
                    }
                }
            }.postAndWait();
        }
        
        // The local event has disappeared, so there is nothing to send and no reason to retry.
        if (_eventEntry == null)
        {
            isFinished = true;
            return;
        }

        doUpload(_eventEntry);
    }

    private void delete()
    {
        doDelete();
    }

    /**
     * A successful delete leaves needsRetry as it was. Errors follow the same retry rule as the
     * other calls.
     */
    private void doDelete()
    {
        try
        {
        	synchronized (HTTPRequester.httpMutex) {
        		GoogleServer.defaultServer().calendarService().events().delete(calendarGid, eventGid).execute();		
			}
        }
        catch (IOException ioe)
        {
        	if (ioe instanceof GoogleAuthIOException){
                ExecutionQueue.defaultQueue().addExecutionItem(ExecutionQueue.notifierWithName("GoogleServerBadAuthenticationNotification", ioe));
            }
        	Log.e(TAG, "Failed to delete the Event Entry: "+ eventGid + ", " + ioe);
            if (ioe instanceof GoogleJsonResponseException){
                int code = ((GoogleJsonResponseException)ioe).getStatusCode();
                needsRetry = (code < 400);
            }
            else
                needsRetry = true;
        }
        if (!needsRetry)
        	isFinished = true;
    }

    private void update()
    {
        new ExecutionQueue.UIOperation()
        {
            @Override public void run()
            {
                try
                {
                    // If the lookup finds no event, the entry stays null and update ends without a
                    // network call.
                    _eventEntry = null;
                    
                    TwitcalEvent ev = _cm.eventByUid(eventUid);
                    if (ev == null)
                        return;
                    
                    _eventEntry = IcsSerializer.GDataEntryCalendarEventFromEvent(null, ev);
                    _eventEntry.setEtag("*");
                }
                finally
                {
                    setFinished();
                }
            }
        }.postAndWait();
        
        if (_eventEntry == null)
        {
            isFinished = true;
            return;
        }
        
        doUpload(_eventEntry);
    }

    private void doUpload(Event entry)
    {
        try
        {
        	Event gEvent = null;
        	synchronized (HTTPRequester.httpMutex) {
        		// Only the create command inserts, and that includes a recurring instance built
        		// from the server's instance. Every other command updates by eventGid.
        		if (COMMAND_CREATE.equals(command))
            		gEvent = GoogleServer.defaultServer().calendarService().events().insert(calendarGid, entry).execute();		//< Performs task 'create'
            	else
            		gEvent = GoogleServer.defaultServer().calendarService().events().update(calendarGid, eventGid, entry).execute();	//< Performs task 'update'

			}

        	// Hands the server's reply to UploadOperation and waits until that post-processing is
        	// done.
        	new UploadOperation(gEvent).postAndWait();	//< Process one by one in main thread.
        }
        catch (IOException ioe)
        {
        	if (ioe instanceof GoogleAuthIOException)
                ExecutionQueue.defaultQueue().addExecutionItem(ExecutionQueue.notifierWithName("GoogleServerBadAuthenticationNotification", ioe));
        		
        	Log.e(TAG, "Failed to " + this.command + " the Event Entry: "+ eventGid + ", " + ioe);
            if (ioe instanceof GoogleJsonResponseException)
            {
                int code = ((GoogleJsonResponseException)ioe).getStatusCode();
                needsRetry = (code < 400);
            }
            else
                needsRetry = true;
        }
        if (!needsRetry)
        	isFinished = true;
    }
    
    /**
     * An unknown command, for example one read back from a bad line, just finishes the job.
     */
    @Override public void start() {
        if (COMMAND_CREATE.equals(command))
            create();
        else if(COMMAND_UPDATE.equals(command))
            update();
    	else if (COMMAND_DELETE.equals(command))
            delete();
    	else if(COMMAND_CANCEL_RECURRING_EVENT.equals(command)) {
    		cancelEventRecurrence();
    	}
    	else {
    		// unknown command
    		isFinished = true;
    	}
    }

    @SuppressLint("DefaultLocale") @Override public String expression() {
        // Writes six tab-separated fields: command, calendar gid, event gid, uid, retry count and
        // start time. A plain create looks like "create\tcal\t\tuid1\t0\tnull", with the empty gid
        // and a missing start time written as "null".
        return String.format("%s\t%s\t%s\t%s\t%d\t%s", command, calendarGid, eventGid, eventUid, retryCount, originalStartTime);
    }

    @Override public String toString() {
        return "command=" + command + ", calendarGid=" + calendarGid + ", eventGid=" + eventGid
        		+ ", uid=" + eventUid + ", startTime=" + originalStartTime;
    }

    @Override public boolean isSynchronizer() { return true; }
    @Override public boolean isSynchronizer(String syncId) { return false; }

    /**
     * retryCount is left out, so a job read back after retries still equals a new one for the same
     * event and command.
     */
    @Override public boolean equals(Object obj) {
    	if (obj instanceof EventSynchronizer){
            EventSynchronizer es = (EventSynchronizer)obj;
            return command.equals(es.command)
                    && Tools.equals(calendarGid, es.calendarGid)
                    && Tools.equals(eventGid, es.eventGid)
                    && Tools.equals(eventUid, es.eventUid)
                    && Tools.equals(originalStartTime, es.originalStartTime);
        }
        return false;
    }
    
    /**
     * Rebuilds a job from expression's output. Fewer than five fields throws
     * IllegalArgumentException, and a non-numeric retry count throws NumberFormatException. The
     * sixth field is optional.
     */
    EventSynchronizer(String expression) {
        // Empty fields, such as a create's event gid, keep their place.
        String[] st = expression.split("\t", -1);
        int len = st.length;
        if (len < 5)
            throw new IllegalArgumentException(expression);
        command = st[0];
        calendarGid = st[1];
        eventGid = st[2];
        eventUid = st[3];
        retryCount = Integer.parseInt(st[4]);
        // String.format writes a missing start time as "null".
        if(len >= 6 && !"null".equals(st[5])) {
        	this.originalStartTime = st[5];
        }
        _cm = CalendarManager.defaultCalendarManager();
    }
}
