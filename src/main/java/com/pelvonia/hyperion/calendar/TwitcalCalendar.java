/*
 * Holds one calendar's identity and display fields, plus an optional sync record whose integer
 * sync info is a bit set read by the is... methods. Each setter that writes a sync field creates
 * that record on first use. Until then, the sync getters return 0, 0L, null or false. The flag
 * setters change one bit and leave the others alone, while setSyncInfo overwrites them all.
 * readOnly and colorInitials combine several of these bit tests.
 */
package com.pelvonia.hyperion.calendar;

import java.util.Collection;
import java.util.List;

/**
 * Twitcal Calendar Vo
 */
public class TwitcalCalendar {
	private String _uid;
	private int _index;
	private int _color;
	private String _title;
	private long _dtstamp;
	private boolean _modified;
	/**
	 * Null until a sync setter or setSyncData runs, and every sync getter checks for null before
	 * reading it.
	 */
	private CalendarSyncData _syncData;
	
	/**
	 * Key names for the fields; no method in this class reads them.
	 */
	public static final String UID="uid";
	public static final String INDEX="_index";
	public static final String COLOR="color";
	public static final String TITLE="title";
	public static final String DTSTAMP="dtstamp";
	public static final String SYNC_DATA="sycndata";
	public static final String RECIPIENTS="recipients";
	
	
	/**
	 * True when bit 4 is set, whether or not bit 1 (sync enabled) is also set.
	 */
	public boolean isOutboundSync() {
		return _syncData!=null && (_syncData._syncInfo & 4)!=0;
	}

	public void setModified(boolean modified) {
		this._modified = modified;
	}

	/**
	 * Read-modify-write of bit 1 only: for example, sync info 6 becomes 7 when enabled and returns
	 * to 6 when disabled.
	 */
	public void setSyncEnabled(boolean enabled) {
		if (null == _syncData) _syncData = new CalendarSyncData();
		int syncInfo = _syncData._syncInfo;
		if (enabled)
			syncInfo |= 1;
		else syncInfo &= ~1;
		_syncData._syncInfo = syncInfo;
	}

	/**
	 * Starts with G when bit 1 is set. It then adds F if either bit in 0x60 is set, or else E for
	 * bit 0x100. The Facebook check comes first, so info 0x121 gives GF, not GE.
	 */
	public String colorInitials() {
		if (isSyncEnabled()) {
			if (isFacebookCalendar()) {
				return "GF";
			} else if (isEvernoteCalendar())
				return "GE";
			else return "G";
		} else {
			if (isFacebookCalendar()) {
				return "F";
			} else if (isEvernoteCalendar())
				return "E";
			else return "";
		}
	}

	public String description() {
		return _title;
	}

	public long dtstamp() {
		return _dtstamp;
	}

	public boolean isAndroidCalendar() {
		return _syncData!=null && _syncData._androidId!=0L;
	}

	public boolean isEvernoteCalendar() {
		return _syncData!=null && (_syncData._syncInfo & 0x100)==0x100;
	}
	
	/**
	 * Tests the same 0x100 bit as isEvernoteCalendar, so the two always return the same value.
	 */
	public boolean isEvernoteFoodCalendar() {
		return _syncData!=null && (_syncData._syncInfo & 0x100)==0x100;
	}
	
	public boolean isGoogleCalendar() {
		return _syncData !=null && (_syncData._syncInfo & 0x10)==0x10;
	}
	
	public boolean isInboundSync() {
		return _syncData!=null && (_syncData._syncInfo & 2)!=0;
	}

	/**
	 * Returns true on the first rule that matches, and otherwise falls through to the Android id
	 * test. For example, info 0x03 masks to 1 and is read-only, while info 0x09 masks to 0x09, so
	 * the first rule does not apply to it.
	 */
	public boolean readOnly() {
		if (null == _syncData) return false;
		int si = _syncData._syncInfo;
		if ((si & 0x89)==1) // Sync enabled with bits 0x08 and 0x80 clear
			return true;
		if ((si & 0x60)!=0) 
			return true;
		if ((si & 0x100)!=0) 
			return true;
		return _syncData._androidId!=0L;	// Android calendars are read-only
	}
	
	public void setLast_enusn(int last_enusn) {
		if (null== _syncData) _syncData = new CalendarSyncData();
		_syncData._lastEnUsn = last_enusn;
	}
	
	public void setRecipients(Collection<String> recipients) {
		if (null== _syncData) _syncData = new CalendarSyncData();
		_syncData.setRecipients(recipients);
	}

	public boolean isModified() {
		return _modified;
	}

	public boolean isSyncEnabled() {
		return _syncData !=null && (_syncData._syncInfo & 1)!=0;
	}

	public long lastSync() {
		return _syncData == null ? 0L : _syncData._lastSync;
	}

	public int recipientCount() {
		return _syncData == null ? 0 : _syncData.recipientCount();
	}
	
	public void setEvernoteFoodCalendar(boolean enable) {
		if(null== _syncData) _syncData = new CalendarSyncData();
		int syncinfo = _syncData._syncInfo;
		syncinfo = enable ? syncinfo | 0x100 : (syncinfo & ~0x100);
		_syncData._syncInfo = syncinfo;
		
	}

	public boolean isOwned() {
		return _syncData != null && (_syncData._syncInfo & 8)!=0;
	}
	
	/**
	 * Replaces the whole bit set, so it wipes any flag that the single-bit setters set earlier.
	 */
	public void setSyncInfo(int info) {
		if (null== _syncData) _syncData = new CalendarSyncData();
		_syncData._syncInfo = info;
	}

	public List<String> recipients() {
		// Returns null, not an empty list, when there is no sync record.
		return _syncData==null ? null : _syncData.recipients();
	}

	public void setDtstamp(long dtstamp) {
		this._dtstamp = dtstamp;
	}

	public int last_enusn() {
		return _syncData !=null ? _syncData._lastEnUsn : 0;
	}

	public void setLastSync(long sync) {
		if (null== _syncData) _syncData = new CalendarSyncData();
		_syncData._lastSync = sync;
	}

	public void setTitle(String title) {
		// Stores an empty title as null, so title() and description() never return an empty
		// string.
		this._title = title == null || title.length()==0 ? null : title;
	}

	public boolean isFacebookCalendar() {
		return _syncData != null && (_syncData._syncInfo & 0x60)!=0;
	}
	
	public void setSyncToken(String token) {
		if (null== _syncData) _syncData = new CalendarSyncData();
		_syncData._syncToken = token;
	}
	
	public boolean isFacebookEventCalendar() {
		return _syncData != null && (_syncData._syncInfo & 0x20)!=0;
	}
	
	/**
	 * Needs bits 1 and 2 together, whereas isInboundSync tests bit 2 alone: info 2 gives false
	 * here but true there.
	 */
	public boolean isInboundSyncEnabled() {
		return _syncData != null && (_syncData._syncInfo & 3)==3;
	}

	public void setLast_fbsync(long sync) {
		if (null== _syncData) _syncData = new CalendarSyncData();
		_syncData._lastFbSync = sync;
	}

	public String syncToken() {
		return _syncData==null ? null : _syncData._syncToken;
	}

	public long androidId() {
		return _syncData == null ? 0L : _syncData._androidId;
	}
	
	/**
	 * Needs bits 1 and 4 together, so info 4 counts as outbound sync but not as enabled.
	 */
	public boolean isOutboundSyncEnabled() {
		return _syncData != null && (_syncData._syncInfo & 5)==5;
	}

	public long last_fbsync() {
		return _syncData != null ? _syncData._lastFbSync : 0L;
	}

	public void setAndroidId(long androidId) {
		if (null== _syncData) _syncData = new CalendarSyncData();
		_syncData._androidId = androidId;
	}

	public void setFacebookEventCalendar(boolean enable) {
		if(null== _syncData) _syncData = new CalendarSyncData();
		int syncinfo = _syncData._syncInfo;
		syncinfo = enable ? syncinfo | 0x20 : (syncinfo & ~0x20);
		_syncData._syncInfo = syncinfo;
	}

	public void setUid(String uid) {
		this._uid = uid;
	}

	public String syncId() {
		return _syncData == null ? null : _syncData._syncId;
	}

	public void setFacebookBirthdayCalendar(boolean enable) {
		if(null== _syncData) _syncData = new CalendarSyncData();
		int syncinfo = _syncData._syncInfo;
		syncinfo = enable ? syncinfo | 0x40 : (syncinfo & ~0x40);
		_syncData._syncInfo = syncinfo;
	}

	public void setSyncId(String syncId) {
		if (null== _syncData) _syncData = new CalendarSyncData();
		_syncData._syncId = syncId;
	}

	public void setColor(int color) {
		this._color = color;
	}

	public void setIndex(int index) {
		this._index = index;
	}

	public int syncInfo() {
		return _syncData==null ? 0 : _syncData._syncInfo;
	}

	public String title() {
		return _title;
	}

	public boolean isFacebookBirthdayCalendar() {
		return _syncData != null && (_syncData._syncInfo & 0x40)!=0;
	}

	/**
	 * Passing null drops the record, and every sync getter then goes back to its default.
	 */
	public void setSyncData(CalendarSyncData syncData) {
		this._syncData = syncData;
	}

	public int color() {
		return _color;
	}

	public String uid() {
		return _uid;
	}

	public int index() {
		return _index;
	}

	/**
	 * Returns the held record itself, so changes made through it show up in this calendar's
	 * getters.
	 */
	public CalendarSyncData syncData() {
		return _syncData;
	}
}
