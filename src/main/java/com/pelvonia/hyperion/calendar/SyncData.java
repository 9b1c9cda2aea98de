package com.pelvonia.hyperion.calendar;

import com.pelvonia.hyperion.util.SerializeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sync state kept as a string-keyed map. Subclasses extend writeToDict and readFromDict.
 */
public abstract class SyncData implements Cloneable {
    protected static final String DictKeyForLastSync = "lastSync"; // Long
    protected static final String DictKeyForSyncId = "syncId";
    protected static final String DictKeyForRecipients = "recipients"; // ArrayList<String>

    public static final int SyncInfoEnabled = 1; //!< A flag which indicates whether the synchronization is enabled or not (disabled).
    public static final int SyncInfoInbound = 2; //!< A flag which indicates whether inbound update is allowed or not.
    public static final int SyncInfoOutbound = 4; //!< A flag which indicates whether outbound update is allowed or not.
    public static final int SyncInfoOwner = 8;
    public static final int SyncInfoGoogleMask = 159; //!< A mask for Google account flags.
    public static final int SyncInfoGoogleCalendar = 16; //!< A flag for Google Calendar.
    public static final int SyncInfoFacebookMask = 32; //!< A mask for Facebook flags.
    public static final int SyncInfoFacebookEvent = 32; //!< A flag for Facebook event.
    public static final int SyncInfoFacebookBirthday = 64;  //!< A flag for Facebook birthday.
    public static final int SyncInfoEditor = 128;
    public static final int SyncInfoEvernoteMask = 256; //!< A mask for Evernote flags.
    public static final int SyncInfoEvernoteFood = 256; //!< A flag for Evernote Food.

    long _lastSync;
    String _syncId;
    private List<String> _recipients;

    /**
     * recipients is copied so a clone never shares the list.
     */
    public Object clone()
    {
        SyncData syncData = null;
        try {
            syncData = (SyncData)super.clone();
        }
        catch (CloneNotSupportedException e) {

        }
        if (_recipients != null) {
            syncData._recipients = new ArrayList<>(_recipients);
        }
        return syncData;
    }

    protected Map<String, Object> writeToDict(Map<String, Object> m)
    {
        // The map holds the internal list, not a copy.
        if (_recipients != null) m.put(DictKeyForRecipients, _recipients);
        if (null != _syncId) m.put(DictKeyForSyncId, _syncId);

        // Always written, because readFromDict unboxes it and needs the key present.
        m.put(DictKeyForLastSync, _lastSync);
        return m;
    }

    protected void readFromDict(Map<String,Object> m)
    {
        // A missing key still leaves an empty list, which isEmpty treats like none.
        setRecipients((List<String>) m.get(DictKeyForRecipients));
        _syncId = (String)m.get(DictKeyForSyncId);
        _lastSync = (Long)m.get(DictKeyForLastSync);
    }

    public boolean isEmpty()
    {
        return ((_recipients == null)||(_recipients.size() == 0))&&(_syncId == null)&&(_lastSync == 0);
    }

    public byte[] serialize()
    {
        return SerializeUtil.serializeStringObjectMap(writeToDict(new HashMap<String, Object>()));
    }

    public void deserialize(byte[] data)
    {
        Map<String, Object> m = SerializeUtil.deserializeStringObjectMap(data);
        readFromDict(m);
    }

    /**
     * Returns a copy; changing it does not affect this object.
     */
    public List<String> recipients()
    {
        return _recipients == null ? null : new ArrayList<>(_recipients);
    }

    public int recipientCount()
    {
        return _recipients == null ? 0 : _recipients.size();
    }

    /**
     * Replaces the contents; null clears them. The list is never null afterwards.
     */
    public void setRecipients(Collection<String> emailAddresses)
    {
        if (_recipients == null) {
            _recipients = new ArrayList<>();
        }
        else {
            _recipients.clear();
        }
        if (emailAddresses != null)
            _recipients.addAll(emailAddresses);
    }
}
