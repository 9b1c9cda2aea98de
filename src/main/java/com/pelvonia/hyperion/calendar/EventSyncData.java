/*
 * Adds per-event sync fields to SyncData and converts them to and from a string-keyed map.
 * readFromDict and writeToDict each call the superclass first, then handle their own keys. Zero,
 * null, empty and the alarm default of 3 are left out when writing, and absent keys leave most
 * fields at their current values when reading, so an all-default record writes only the superclass
 * entries; isEmpty mirrors most of those checks.
 */
package com.pelvonia.hyperion.calendar;

import com.pelvonia.hyperion.util.SerializeUtil;

import java.util.List;
import java.util.Map;

public class EventSyncData extends SyncData {
	static protected final String DictKeyForLastShared = "lastShared";
	static protected final String DictKeyForLastTwittered = "lastTwittered";
	static protected final String DictKeyForTweet = "tweet";
	static protected final String DictKeyForLastSaved = "lastSaved";
	static protected final String DictKeyForFbId = "fbId";
	static protected final String DictKeyForLastUpdated = "lastUpdated";
	static protected final String DictKeyForAndroidId = "androidId";
	static protected final String DictKeyForReminders = "reminders";
	static protected final String DictKeyForRecurringEvent = "recurringEvent";
	static protected final String DictKeyForOriginalStart = "originalStart";
	static protected final String DictKeyForAlarms = "alarms";
	static protected final String DictKeyForAlarmDefaults = "alarmDefaults";

	long _lastShared;
	long _lastTwittered;
	String _tweet;
	long _lastSaved;
	String _fbId;
	long _lastUpdated;
	long _androidId;
	List<String> _reminders;
	List<Integer> _alarms;
	/**
	 * 3 is the default: writeToDict omits it and readFromDict keeps it when the key is missing.
	 */
	int _alarmDefaults = 3;
	String _recurringEvent;
	long _originalStart;
	
	/**
	 * Static so it can take a null record, which prints as "(null)".
	 */
	public static String toString(EventSyncData s) {
		if (s == null) {
			return "(null)";
		}
		return "(syncId=" + s._syncId + 
				", lastShared=" + s._lastShared + 
				", lastTwittered=" + s._lastTwittered + 
				", tweet=" + s._tweet +
				", lastSaved=" + s._lastSaved +
				", fbId=" + s._fbId +
				", lastUpdated=" + s._lastUpdated +
				", recurringEvent=" + s._recurringEvent +
				", originalStart=" + s._originalStart +
				", alarms=" + s._alarms + 
				", androidId=" + s._androidId +
				")";
	}
	
	@Override
	protected void readFromDict(Map<String, Object> dict) {
		super.readFromDict(dict);
		
		// Each cast assumes the stored type; a number stored under this key as an Integer instead
		// of a Long would throw ClassCastException.
		Long lastShared = (Long)dict.get(DictKeyForLastShared);
		if (lastShared != null) {
			_lastShared = lastShared;
		}
		
		Long lastTwittered = (Long)dict.get(DictKeyForLastTwittered);
		if (lastTwittered != null) {
			_lastTwittered = lastTwittered;
		}
		
		// Unlike the numeric fields, tweet and fbId are overwritten with null when their keys are
		// absent.
		_tweet = (String)dict.get(DictKeyForTweet);
		
		Long lastSaved = (Long)dict.get(DictKeyForLastSaved);
		if (lastSaved != null) {
			_lastSaved = lastSaved;
		}
		
		_fbId = (String)dict.get(DictKeyForFbId);
		
		Long lastUpdated = (Long)dict.get(DictKeyForLastUpdated);
		if (lastUpdated != null) {
			_lastUpdated = lastUpdated;
		}
		
		Long androidId = (Long)dict.get(DictKeyForAndroidId);
		if (androidId != null) {
			_androidId = androidId;
		}
		
		// The list object from the map is kept as is, so later changes to that list are seen
		// through this field.
		@SuppressWarnings("unchecked")
		List<String> reminders = (List<String>)dict.get(DictKeyForReminders);
		if (reminders != null) {
			_reminders = reminders;
		}
		
		String recurringEvent = (String)dict.get(DictKeyForRecurringEvent);
		if (recurringEvent != null) {
			_recurringEvent = recurringEvent;
		}
		
		Long originalStart = (Long)dict.get(DictKeyForOriginalStart);
		if (originalStart != null) {
			_originalStart = originalStart;
		}
		
		// Alarms are stored as one string made by SerializeUtil rather than as a list; writeToDict
		// produces it with serializeIntegerArray.
		String serializedAlarms = (String)dict.get(DictKeyForAlarms);
		if (serializedAlarms != null) {
			_alarms = SerializeUtil.deserializeIntegerArray(serializedAlarms);
		}
		
		Integer alarmDefaults = (Integer)dict.get(DictKeyForAlarmDefaults);
		if (alarmDefaults != null) {
			_alarmDefaults = alarmDefaults;
		}
	} 
	
	@Override
	protected Map<String, Object> writeToDict(Map<String, Object> dict) {
		super.writeToDict(dict);
		
		if (_lastShared != 0) {
			dict.put(DictKeyForLastShared, _lastShared);
		}
		
		if (_lastTwittered != 0) {
			dict.put(DictKeyForLastTwittered, _lastTwittered);
		}
		
		if (_tweet != null) {
			dict.put(DictKeyForTweet, _tweet);
		}
		
		if (_lastSaved != 0) {
			dict.put(DictKeyForLastSaved, _lastSaved);
		}
		
		if (_fbId != null) {
			dict.put(DictKeyForFbId, _fbId);
		}
		
		if (_lastUpdated != 0) {
			dict.put(DictKeyForLastUpdated, _lastUpdated);
		}
		
		if (_androidId != 0) {
			dict.put(DictKeyForAndroidId, _androidId);
		}
		
		// An empty reminder list is written like a null one, by leaving the key out.
		if (_reminders != null && _reminders.size() != 0) {
			dict.put(DictKeyForReminders, _reminders);
		}
		
		if (_recurringEvent != null) {
			dict.put(DictKeyForRecurringEvent, _recurringEvent);
		}
		
		if (_originalStart != 0) {
			dict.put(DictKeyForOriginalStart, _originalStart);
		}
		
		if (_alarms != null && _alarms.size() != 0) {
			dict.put(DictKeyForAlarms, SerializeUtil.serializeIntegerArray(_alarms));
		}
		
		if (_alarmDefaults != 3) {
			dict.put(DictKeyForAlarmDefaults, _alarmDefaults);
		}
		
		return dict;
	}

	@Override
	public boolean isEmpty() {
		// True only when the superclass is empty and every listed field holds its default zero,
		// null or empty value.
		return super.isEmpty() &&
			   _lastShared == 0 &&
			   _lastTwittered == 0 &&
			   _tweet == null &&
			   _lastSaved == 0 &&
			   _fbId == null &&
			   _lastUpdated == 0 &&
			   (_alarms == null || _alarms.size() == 0) &&
			   _recurringEvent == null &&
			   _originalStart == 0 &&
			   _androidId == 0;
	}
}
