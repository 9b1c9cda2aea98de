/*
 * AlarmInfo holds one scheduled alarm for a calendar event: its fire time, a request id, the
 * calendar and event uids, the occurrence start time, whether the event recurs, and a typed
 * payload. It can be built from an event, from stored fields plus serialized content bytes, or
 * from an Intent. setIntentExtras writes the same fields under the string keys that the Intent
 * constructor reads back. Content subclasses turn themselves into a string-to-object map, which
 * SerializeUtil converts to and from bytes. Only the notification content type is accepted; every
 * constructor throws IllegalArgumentException for any other.
 */
package com.pelvonia.hyperion.calendar;

import android.content.Intent;

import com.pelvonia.hyperion.util.SerializeUtil;

import java.util.HashMap;
import java.util.Map;

public class AlarmInfo {
	private long fireDate;
	private int requestId;
	private String calendarUid;
	private String eventUid;
	private long eventStartDate;
	private boolean eventRecurrent;
	private int contentType;

	/**
	 * Subclasses extend writeToDict and readFromDict, calling super first; serialize and
	 * deserialize are private, so only the enclosing AlarmInfo drives the byte round trip.
	 */
	public abstract static class Content {
		protected Map<String,Object> writeToDict(Map<String,Object> dict) {
			return dict;
		}

		protected void readFromDict(Map<String,Object> dict) {
		}

		private void deserialize(byte[] data) {
			readFromDict(SerializeUtil.deserializeStringObjectMap(data));
		}

		private byte[] serialize() {
			return SerializeUtil.serializeStringObjectMap(writeToDict(new HashMap<String,Object>()));
		}
	}

	private Content content;

	public static class NotificationContent extends Content {
		public String content() {
			return content;
		}
		public String ticker() {
			return ticker;
		}
		public String title()  {
			return title;
		}
		public int defaults() {
			return defaults;
		}

		protected static final String DictKeyForTicker = "ticker";
		protected static final String DictKeyForTitle = "title";
		protected static final String DictKeyForContent = "content";
		protected static final String DictKeyForDefaults = "defaults";
		
		/**
		 * 0xffffffff (-1 as an int) marks defaults as unset: writeToDict then omits the key, and
		 * readFromDict leaves this value when the key is missing, so an unset value survives a
		 * round trip.
		 */
		private int defaults = 0xffffffff;
		private String ticker;
		private String title;
		private String content;
		
		@Override
		protected Map<String, Object> writeToDict(Map<String, Object> dict) {
			super.writeToDict(dict);
			if (this.defaults != 0xffffffff) {
				dict.put(DictKeyForDefaults, Integer.valueOf(this.defaults));
			}
			// ticker must be non-null, since equals is called on it next.
			dict.put(DictKeyForTicker, this.ticker);
			// The title is stored only when it differs from the ticker; readFromDict falls back to
			// the ticker when the title is missing, so a title equal to the ticker round-trips
			// without its own entry.
			if (!this.ticker.equals(this.title)) {
				dict.put(DictKeyForTitle, this.title);
			}
			dict.put(DictKeyForContent, this.content);
			return dict;
		}
		@Override
		protected void readFromDict(Map<String, Object> dict) {
			super.readFromDict(dict);
			// Missing keys yield null, so an absent defaults entry keeps the field's initial
			// sentinel value.
			Integer v = (Integer) dict.get(DictKeyForDefaults);
			if (v != null) {
				this.defaults = v.intValue();
			}
			this.ticker = (String) dict.get(DictKeyForTicker);
			this.title = (String) dict.get(DictKeyForTitle);
			if (this.title == null) {
				this.title = this.ticker;
			}
			this.content = (String) dict.get(DictKeyForContent);
		}
		@Override
		public String toString()  {
			return "[" + this.ticker + ", " + this.title + ", " + this.content + "]";
		}
		
		NotificationContent(int defaults, String ticker, String title, String content) {
			this.defaults = defaults;
			this.ticker = ticker;
			this.title = title;
			this.content = content;
		}

		/**
		 * Used by the decoding AlarmInfo constructors, which fill the fields right after through
		 * deserialize.
		 */
		private NotificationContent() {
		}
	}

	public Content content() {
		return content;
	}

	public static final String CALENDAR = "calendar";
	public static final String EVENT = "event";
	public static final String FIRE_DATE = "frdt";
	public static final String REQUEST_ID = "reqid";
	public static final String START_DATE = "stdt";
	public static final String RECURRENT = "repeat";
	public static final String CONTENT = "content";
	public static final String CONTENT_TYPE = "ctype";

	public static final int NOTIFICATION = 1;
	public static final int EMAIL = 2;

	@Override
	public String toString() {
		// A request id of 0 is treated as not yet assigned and left out, e.g. "alarm (on 1000, for
		// uid/500, [t, t, c])".
		return "alarm (on " + this.fireDate + (this.requestId == 0 ? "" : (", id " + this.requestId)) + ", for " +
	    this.eventUid + "/" + this.eventStartDate + ", " + this.content + ")";
	}

	/**
	 * requestId stays 0 here until setRequestId is called, and the content must be a
	 * NotificationContent.
	 */
	AlarmInfo(long fireDate, TwitcalEvent event, long eventStartDate, Content content) {
		this.fireDate = fireDate;
		calendarUid = event.calendar().uid();
		eventUid = event.uid();
		this.eventStartDate = eventStartDate;
		eventRecurrent = event.isRecurrent();
		if (content instanceof NotificationContent) {
			contentType = NOTIFICATION;
			this.content = content;
		} else {
			throw new IllegalArgumentException();
		}
	}

	public String eventUid() {
		return eventUid;
	}

	/**
	 * Every field is written, with the content as serialized bytes, under the same keys the Intent
	 * constructor reads.
	 */
	void setIntentExtras(Intent intent) {
		intent.putExtra(FIRE_DATE, fireDate);
		intent.putExtra(REQUEST_ID, requestId);
		intent.putExtra(CALENDAR, calendarUid);
		intent.putExtra(EVENT, eventUid);
		intent.putExtra(START_DATE, eventStartDate);
		intent.putExtra(RECURRENT, eventRecurrent);
		intent.putExtra(CONTENT_TYPE, contentType);
		intent.putExtra(CONTENT, getContentData());
	}

	public void setEventRecurrent(boolean eventRecurrent) {
		this.eventRecurrent = eventRecurrent;
	}

	public long eventStartDate() {
		return eventStartDate;
	}

	public int requestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	byte[] getContentData() {
		return content.serialize();
	}

	/**
	 * Rebuilds an alarm from previously stored values; contentData must be the bytes produced by
	 * getContentData for the given content type.
	 */
	AlarmInfo(long fireDate, int requestId, String calendarUid, String eventUid, long eventStartDate,
			boolean eventRecurrent, int contentType, byte[] contentData) {
		this.fireDate = fireDate;
		this.requestId = requestId;
		this.calendarUid = calendarUid;
		this.eventUid = eventUid;
		this.eventStartDate = eventStartDate;
		this.eventRecurrent = eventRecurrent;
		this.contentType = contentType;
		if (contentType == NOTIFICATION) {
			this.content = new NotificationContent();
			this.content.deserialize(contentData);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Missing extras fall back to 0 for the dates and the id, false for recurrence, and
	 * NOTIFICATION for the type, so an Intent without a type extra is still decoded as a
	 * notification.
	 */
	AlarmInfo(Intent intent) {
		this.fireDate = intent.getLongExtra(FIRE_DATE, 0);
		this.requestId = intent.getIntExtra(REQUEST_ID, 0);
		this.calendarUid = intent.getStringExtra(CALENDAR);
		this.eventUid = intent.getStringExtra(EVENT);
		this.eventStartDate = intent.getLongExtra(START_DATE, 0);
		this.eventRecurrent = intent.getBooleanExtra(RECURRENT, false);
		this.contentType = intent.getIntExtra(CONTENT_TYPE, AlarmInfo.NOTIFICATION);
		if (this.contentType == AlarmInfo.NOTIFICATION) {
			this.content = new NotificationContent();
			this.content.deserialize(intent.getByteArrayExtra(CONTENT));
		} else {
			throw new IllegalArgumentException();
		}
	}
	
    public static AlarmInfo getAlarmInfoFromIntent(Intent intent) {
        return new AlarmInfo(intent);
    }

	public boolean eventRecurrent() {
		return eventRecurrent;
	}

	public String calendarUid() {
		return calendarUid;
	}

	public long fireDate() {
		return fireDate;
	}

	public int contentType() {
		return contentType;
	}
}
