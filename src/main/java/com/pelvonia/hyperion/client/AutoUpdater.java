/*
 * Runs the subclass's doUpdate every few minutes while the updater is active, by posting
 * UpdateTask runnables through TwitcalMain.scheduleUIOperation for a set time. activate and
 * setAutoUpdateInterval start a chain. Each task that fires checks that it is still the current
 * one, updates if a full interval has passed since _lastUpdate, and posts the next task.
 * _nextUpdate marks the one live task, so tasks from an older chain drop out. Most reads and
 * writes of the shared fields happen under the updater's own monitor.
 */
package com.pelvonia.hyperion.client;

import android.content.res.Resources;
import android.util.Log;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarProfile;

public abstract class AutoUpdater
{
    private int _autoUpdateInterval;
    private long _lastUpdate;
    private long _nextUpdate;
    private boolean _active;      // set by activate/deactivate
    private boolean _scheduled;

    private static final int FIRST_DELAY_IN_MILLIS = 3000;
    
    // marks the last update as done now, so the next one is one interval away
    public void setUpdated() {
        synchronized (this) {
        	_lastUpdate = System.currentTimeMillis();
        }
    }

    // forgets the last update, so the next schedule starts after the first delay
    public void resetUpdated(){
    	synchronized (this){
    		_lastUpdate = 0;
    	}
    }
    
    /**
     * Called only from synchronized methods, so the fields are read under the lock. With no
     * recorded update, the first run is FIRST_DELAY_IN_MILLIS from now. Otherwise it is one
     * interval after the last update: last update at t with an interval of 15 gives t + 15 *
     * MINUTE_IN_MILLIS.
     */
    private void startSchedule()
    {
        long nextTime;
        if (_lastUpdate == 0)
            nextTime = System.currentTimeMillis() + FIRST_DELAY_IN_MILLIS;
        else
            nextTime = _lastUpdate + _autoUpdateInterval * CalendarProfile.MINUTE_IN_MILLIS;
        
        // A chain already aimed at the same time is kept, so repeated calls post no duplicate
        // task.
        if (_scheduled && _nextUpdate == nextTime)
            return;

        _scheduled = true;
        _nextUpdate = nextTime;
        TwitcalMain.scheduleUIOperation(new UpdateTask(nextTime), nextTime);
    }

    private class UpdateTask implements Runnable
    {
        private long _atTime;

        UpdateTask(long atTime)
        {
            _atTime = atTime;
        }

        public void run()
        {
            synchronized(AutoUpdater.this)
            {
                // Clearing _scheduled here lets a later activate or interval change start a new
                // chain.
                if (!_active || _autoUpdateInterval == 0) {
                    _scheduled = false;
                    return;
                }
                // A task whose time no longer matches _nextUpdate was replaced by a later
                // startSchedule and ends quietly.
                if (_atTime != _nextUpdate)
                    return;
    
                try {                
                    long intervalInMillis = _autoUpdateInterval * CalendarProfile.MINUTE_IN_MILLIS;
                    long now = System.currentTimeMillis();
                    
                    // If setUpdated ran in the meantime, the update is skipped and the next task
                    // is aimed one interval after that update.
                    if (_lastUpdate + intervalInMillis <= now) {
                        doUpdate();
                        _lastUpdate = now;
                    }
                    
                    _nextUpdate = _lastUpdate + intervalInMillis;
                    TwitcalMain.scheduleUIOperation(new UpdateTask(_nextUpdate), _nextUpdate);
                } catch (Exception e) {
                    Log.d("SnapCal.AutoUpdater", "unexpected exception", e);
                    // After a failure the chain stops until activate or a new interval schedules
                    // again.
                    _scheduled = false;
                }
            }
        }
    }

    public abstract void doUpdate();

    public static String updateIntervalLabel(Resources resources, int intervalInMinutes)
    {
        if (intervalInMinutes == 0)
            return resources.getString(R.string.None);
        if (intervalInMinutes < 60)
            return resources.getString(R.string.every__minutes, intervalInMinutes);
        
        // Hours are counted by integer division: 90 minutes shows as every 1 hours.
        return resources.getString(R.string.every__hours, intervalInMinutes / 60 );
    }

    public int autoUpdateInterval() { return _autoUpdateInterval; }
    public synchronized void setAutoUpdateInterval(int newInterval)
    {
        if (_autoUpdateInterval == newInterval)
            return;
        _autoUpdateInterval = newInterval;
        if (_active && newInterval > 0)
            startSchedule();
    }

    public synchronized void activate()
    {
        if (_active)
            return;
        _active = true;
        if (_autoUpdateInterval > 0)
            startSchedule();
    }
    public synchronized void deactivate() { _active = false; }
}
