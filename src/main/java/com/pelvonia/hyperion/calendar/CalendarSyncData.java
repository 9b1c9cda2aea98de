/*
 * Adds calendar sync fields to the SyncData record and carries them through the base class's
 * string-keyed map form. writeToDict and readFromDict each call the base version first and then
 * handle their own keys. Fields left at zero or null are omitted from the map, and isEmpty mirrors
 * that rule.
 */
package com.pelvonia.hyperion.calendar;

import java.util.Date;
import java.util.Map;

public class CalendarSyncData extends SyncData {
    
    protected static final String DictKeyForSyncInfo = "syncInfo";
    protected static final String DictKeyForSyncOption = "syncOption";
    protected static final String DictKeyForSyncToken = "syncToken";
    protected static final String DictKeyForLastFbSync = "lastFbSync";
    protected static final String DictKeyForLastEnUsn = "lastEnUsn";
    protected static final String DictKeyForAndroidId = "androidId";
    
    /**
     * Debug string that accepts null; lastSync is shown as a Date built from the base class's
     * millis.
     */
    public static String toString(CalendarSyncData data) {
        if (data == null) {
            return "(null)";
        }
        return "(syncId=" + data._syncId + ", lastSync=" + new Date(data._lastSync) + ", syncInfo=" + data._syncInfo + ", syncOption=" + data._syncOption + ", syncToken=" + data._syncToken + ", lastFbSync=" + data._lastFbSync + ", lastEnUsn=" + data._lastEnUsn + ", androidId=" + data._androidId + ")"; 
    }
    
    /**
     * Zero and null mean unset: writeToDict omits these fields, except _syncInfo, and isEmpty
     * treats them as empty.
     */
    int _syncInfo = 0;
    String _syncOption = null;
    String _syncToken = null;
    long _lastFbSync = 0;
    int _lastEnUsn = 0;
    long _androidId = 0;
    
    /**
     * _syncInfo is written even when it is 0, so maps produced here always carry it for
     * readFromDict.
     */
    protected Map<String, Object> writeToDict(Map<String, Object> dict) {
        super.writeToDict(dict);
        dict.put(DictKeyForSyncInfo, _syncInfo);
        if (_syncOption != null) {
            dict.put(DictKeyForSyncOption, _syncOption);
        }
        if (_syncToken != null) {
            dict.put(DictKeyForSyncToken, _syncToken);
        }
        if (_lastFbSync != 0) {
            dict.put(DictKeyForLastFbSync,  _lastFbSync);
        }
        if (_lastEnUsn != 0) {
            dict.put(DictKeyForLastEnUsn,  _lastEnUsn);
        }
        if (_androidId != 0) {
            dict.put(DictKeyForAndroidId,  _androidId);
        }
        return dict;
    }
    /**
     * True only when the base reports empty and every field here holds its unset value, i.e. when
     * writeToDict would add nothing beyond a syncInfo of 0.
     */
    public boolean isEmpty() {
        return super.isEmpty() && _syncInfo == 0 && _syncOption == null && _syncToken == null && _lastFbSync == 0 && _lastEnUsn == 0 && _androidId == 0;
    }
    /**
     * Fields whose key is absent keep their current value, except syncInfo and the two strings,
     * which are always overwritten. syncInfo must be present as an Integer, since unboxing a
     * missing value throws NullPointerException.
     */
    protected void readFromDict(Map<String, Object> dict) {
        super.readFromDict(dict);
        _syncInfo = (Integer)dict.get(DictKeyForSyncInfo);
        _syncOption = (String)dict.get(DictKeyForSyncOption);
        _syncToken = (String)dict.get(DictKeyForSyncToken);
        Long lastFbSync = (Long)dict.get(DictKeyForLastFbSync);
        if (lastFbSync != null) {
            _lastFbSync = lastFbSync.longValue();
        }
        Integer lastEnUsn = (Integer)dict.get(DictKeyForLastEnUsn);
        if (lastEnUsn != null) {
            _lastEnUsn = lastEnUsn.intValue();
        }
        Long androidId = (Long)dict.get(DictKeyForAndroidId);
        if (androidId != null) {
            _androidId = androidId.longValue();
        }
    }
}
