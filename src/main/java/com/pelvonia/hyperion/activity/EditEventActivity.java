/*
 * Loads everything the form edits into one map, _dict, and treats it as the single source. Each
 * dialog writes into the map and then calls updateViews, which redraws the fields from it. The
 * three text boxes are read back only in endEdit, while dates, calendar, repeat, alarms and image
 * change in the map as they are chosen. Sub-screens for calendar, until date and image return
 * through onActivityResult under the request codes, and a picked image passes through a resize
 * screen before it is loaded. Saving hands _event, the map and a save option to
 * CalendarManager.updateEvent.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.RecurrenceRule;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.EvernoteServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Adds or edits an event through the editor dictionary of CalendarManager.eventDictWithEvent. It
 * is started with "com.pelvonia.hyperion.event.uid" and "startDate" to edit that occurrence,
 * with "evernote.note.id" and "calendar.uid" for a searched Evernote note, and otherwise adds an
 * event on the selected date at "com.pelvonia.hyperion.startHour". Saving returns RESULT_OK.
 */
public class EditEventActivity extends Activity {
	/**
	 * Request codes that onActivityResult uses to tell the four sub-screens apart.
	 */
	private static final int REQUEST_CALENDAR = 40;
	private static final int REQUEST_UNTIL = 41;
	private static final int REQUEST_PICK_IMAGE = 42;
	private static final int REQUEST_RESIZE_IMAGE = 43;
	/** Alarm choices in seconds before the start. */
	private static final int[] ALARMS = { 0, 5 * 60, 10 * 60, 15 * 60, 30 * 60, 60 * 60, 24 * 60 * 60 };

	private CalendarManager _cm;
	private TwitcalEvent _event;
	/**
	 * Keys read here: summary, location, desc, image, image_type, allday, dtstart, dtend,
	 * calendar, recurrence_rule, alarms and start_date. allday, dtstart and dtend are unboxed with
	 * no null check, so the map must hold them.
	 */
	private Map<String, Object> _dict;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_event);

		_cm = CalendarManager.defaultCalendarManager();
		Intent intent = getIntent();
		String noteGuid = intent.getStringExtra("com.pelvonia.hyperion.evernote.note.id");
		String uid = intent.getStringExtra("com.pelvonia.hyperion.event.uid");
		// A note id wins over an event uid when both are given. For an existing event the
		// startDate extra picks the occurrence, and 0 is passed when it is missing.
		if (noteGuid != null) {
			_dict = EvernoteServer.defaultServer().eventDictWithNote(noteGuid,
					intent.getStringExtra("com.pelvonia.hyperion.calendar.uid"));
		} else if (uid != null) {
			_event = _cm.eventByUid(uid);
			if (_event != null)
				_dict = _cm.eventDictWithEvent(_event, intent.getLongExtra("com.pelvonia.hyperion.startDate", 0), 0);
		} else {
			_dict = _cm.eventDictWithEvent(null, _cm.selectedDate(),
					intent.getIntExtra("com.pelvonia.hyperion.startHour", CalendarManager.START_HOUR_BASED_ON_NOW));
		}
		// A uid with no event behind it, or a builder returning null, leaves no map. The screen
		// then ends as cancelled before any view is filled.
		if (_dict == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		((TextView) findViewById(R.id.EditEventTitle)).setText(_event == null ? R.string.NewEvent : R.string.Edit);
		((EditText) findViewById(R.id.EditEventSummaryText)).setText((String) _dict.get("summary"));
		((EditText) findViewById(R.id.EditEventLocationText)).setText((String) _dict.get("location"));
		((EditText) findViewById(R.id.EditEventDescText)).setText((String) _dict.get("desc"));
		Bitmap image = (Bitmap) _dict.get("image");
		// An image that is not in the map is loaded from the stored event when that event has an
		// image type; a new event starts with none.
		if (image == null && _event != null && _event.imageType() != null)
			image = _event.loadImage();
		((ImageView) findViewById(R.id.EditEventImage)).setImageBitmap(image);
		updateViews();
	}

	/**
	 * Unboxing helpers; each one throws if its key is absent.
	 */
	private boolean allday() {
		return (Boolean) _dict.get("allday");
	}

	private long dtstart() {
		return (Long) _dict.get("dtstart");
	}

	private long dtend() {
		return (Long) _dict.get("dtend");
	}

	private RecurrenceRule rule() {
		return (RecurrenceRule) _dict.get("recurrence_rule");
	}

	/**
	 * Redraws every field except the three text boxes and the image, so it can run after any
	 * change without losing typed text. An all-day end is shown through dayStringFromAlldayDTEND,
	 * because dtend then holds the midnight after the last day.
	 */
	private void updateViews() {
		((CheckBox) findViewById(R.id.EditEventAlldayCheck)).setChecked(allday());
		((TextView) findViewById(R.id.EditEventStartText)).setText(allday() ? CalendarProfile
				.dayStringFromDate(dtstart()) : CalendarProfile.dateTimeStringFromDate(dtstart()));
		((TextView) findViewById(R.id.EditEventEndText)).setText(allday() ? CalendarProfile
				.dayStringFromAlldayDTEND(dtend()) : CalendarProfile.dateTimeStringFromDate(dtend()));

		// calendar must name a calendar the manager knows, since the result is used with no null
		// check.
		TwitcalCalendar calendar = _cm.calendarByUid((String) _dict.get("calendar"));
		TextView color = (TextView) findViewById(R.id.EditEventCalendarColor);
		color.setBackgroundColor(calendar.color());
		color.setText(calendar.colorInitials());
		((TextView) findViewById(R.id.EditEventCalendarText)).setText(calendar.title());

		RecurrenceRule rule = rule();
		// A rule that is present but not recurrent displays like no rule and hides the interval
		// and until rows.
		boolean recurrent = rule != null && rule.isRecurrent();
		String repeat = CalendarManager.labelStringForRecurFreq(recurrent ? rule.frequency() : RecurrenceRule.FREQ_NONE)
				.toString();
		if (recurrent && rule.localizedBYDAYString() != null)
			repeat += " " + rule.localizedBYDAYString();
		((TextView) findViewById(R.id.EditEventRepeatText)).setText(repeat);
		findViewById(R.id.EditEventRepeatLayout).setVisibility(recurrent ? View.VISIBLE : View.GONE);
		// An until of 0 is shown as Endless.
		if (recurrent) {
			((TextView) findViewById(R.id.EditEventIntervalText)).setText(CalendarManager
					.labelStringForRecurInterval(rule.frequency(), rule.interval()));
			((TextView) findViewById(R.id.EditEventUntilText)).setText(rule.until() == 0 ? getString(R.string.Endless)
					: CalendarProfile.dayStringFromDate(rule.until()));
		}

		// A missing list shows None; editAlarms removes the key rather than storing an empty list.
		@SuppressWarnings("unchecked")
		List<Integer> alarms = (List<Integer>) _dict.get("alarms");
		((TextView) findViewById(R.id.EditEventAlarmText)).setText(alarms == null ? getString(R.string.None)
				: TwitcalEvent.localizedAlarmsDescription(alarms));
	}

	/**
	 * Turning all day on snaps the start to its day's midnight and the end to the midnight after
	 * the day that holds dtend - 1, at least one day after the start. The -1 keeps an end exactly
	 * at midnight in the previous day: for example, 22:00 to 00:00 becomes one day, not two.
	 * Turning it off moves the start through nextHourlyAdjustedDate and gives a one-hour length.
	 */
	public void alldayClicked(View view) {
		boolean allday = ((CheckBox) view).isChecked();
		long start = CalendarProfile.date(dtstart());
		if (allday) {
			long end = CalendarProfile.nextDate(CalendarProfile.date(dtend() - 1));
			_dict.put("dtstart", start);
			_dict.put("dtend", Math.max(end, CalendarProfile.nextDate(start)));
		} else {
			start = CalendarProfile.nextHourlyAdjustedDate(start);
			_dict.put("dtstart", start);
			_dict.put("dtend", start + CalendarProfile.HOUR_IN_MILLIS);
		}
		_dict.put("allday", allday);
		updateViews();
	}

	/**
	 * Moving the start keeps the length of the event.
	 */
	public void editStart(View view) {
		pickDateTime(dtstart(), new DateTimeListener() {
			public void dateTimeSet(long time) {
				// dtend is shifted before dtstart is replaced, because dtend() - dtstart() must
				// still read the old start. Example: 10:00 to 11:30 moved to 14:00 ends at 15:30.
				_dict.put("dtend", dtend() + time - dtstart());
				_dict.put("dtstart", time);
				updateViews();
			}
		});
	}

	/**
	 * An all-day event ends at the midnight after its last day, which is what is picked.
	 */
	public void editEnd(View view) {
		final boolean allday = allday();
		// Example: an all-day event on the 5th has dtend at midnight starting the 6th, so the
		// picker opens on the 5th. Picking the 7th then stores midnight starting the 8th.
		pickDateTime(allday ? dtend() - CalendarProfile.DAY_IN_MILLIS : dtend(), new DateTimeListener() {
			public void dateTimeSet(long time) {
				long end = allday ? CalendarProfile.nextDate(time) : time;
				// An end not after the start is dropped silently, and the old end stays.
				if (end > dtstart()) {
					_dict.put("dtend", end);
					updateViews();
				}
			}
		});
	}

	private interface DateTimeListener {
		void dateTimeSet(long time);
	}

	private void pickDateTime(long time, final DateTimeListener listener) {
		// One Calendar carries the chosen date into the time picker. Setting year, month and day
		// keeps the old hour and minute, which the time picker then starts from. allday() is read
		// when the date is set; an all-day form asks no time and is snapped to midnight.
		final Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(time);
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				calendar.set(year, month, day);
				if (allday()) {
					listener.dateTimeSet(CalendarProfile.date(calendar.getTimeInMillis()));
					return;
				}
				new TimePickerDialog(EditEventActivity.this, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker picker, int hour, int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						// Seconds and milliseconds are cleared so the stored time is on the
						// minute.
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						listener.dateTimeSet(calendar.getTimeInMillis());
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	public void selectCalendar(View view) {
		Intent intent = new Intent(this, ListCalendarActivity.class);
		// The chosen calendar's uid comes back in onActivityResult under this same extra key.
		intent.putExtra("com.pelvonia.hyperion.calendar.uid", (String) _dict.get("calendar"));
		intent.putExtra("com.pelvonia.hyperion.calendar.containable", true);
		startActivityForResult(intent, REQUEST_CALENDAR);
	}

	/**
	 * A weekly repeat then asks for its weekdays, and a monthly one for the day of the month or
	 * the weekday of the month.
	 */
	public void editRepeat(View view) {
		RecurrenceRule old = rule();
		// Item 0 is no repeat, as the click handler treats it; other items map to frequencies
		// through freqIndex and freqAt.
		int current = old == null ? 0 : RecurrenceRule.freqIndex(old.frequency());
		new AlertDialog.Builder(this).setTitle(R.string.Repeat)
				.setSingleChoiceItems(CalendarManager.recurFreqLabels(), current, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						RecurrenceRule old = rule();
						if (which == 0) {
							_dict.remove("recurrence_rule");
						} else {
							// A fresh rule replaces the old one and only its until is carried
							// over, so the interval and day settings start anew.
							RecurrenceRule rule = new RecurrenceRule(RecurrenceRule.freqAt(which));
							if (old != null)
								rule.setUntil(old.until());
							_dict.put("recurrence_rule", rule);
							// These dialogs open after the updateViews below, and each calls
							// updateViews again when answered.
							if (RecurrenceRule.FREQ_WEEKLY.equals(rule.frequency()))
								editWeekdays(rule);
							else if (RecurrenceRule.FREQ_MONTHLY.equals(rule.frequency()))
								editMonthlyDay(rule);
						}
						updateViews();
					}
				}).show();
	}

	private void editWeekdays(final RecurrenceRule rule) {
		final int[] days = rule.daysOfTheWeekResIdArray();
		String[] labels = new String[days.length];
		final boolean[] checked = new boolean[days.length];
		// Only the start date's weekday starts ticked; leaving the dialog without OK leaves the
		// rule's days unchanged.
		int startDay = RecurrenceRule.dayOfTheWeekResId(dtstart());
		for (int i = 0; i < days.length; i++) {
			labels[i] = getString(days[i]);
			checked[i] = days[i] == startDay;
		}
		new AlertDialog.Builder(this).setTitle(R.string.WEEKLY)
				.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				}).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						List<Integer> selected = new ArrayList<Integer>();
						for (int i = 0; i < days.length; i++)
							if (checked[i])
								selected.add(days[i]);
						// An OK with nothing ticked passes an empty list.
						rule.setDaysOfTheWeeks(selected);
						updateViews();
					}
				}).show();
	}

	private static final int[] WEEKDAY_NAMES = { R.string.Sunday, R.string.Monday, R.string.Tuesday,
			R.string.Wednesday, R.string.Thursday, R.string.Friday, R.string.Saturday };
	private static final int[] ORDINALS = { R.string.Thelast, R.string.The1st, R.string.The2nd, R.string.The3rd,
			R.string.The4th };

	private void editMonthlyDay(final RecurrenceRule rule) {
		Calendar calendar = CalendarProfile.calendar();
		calendar.setTimeInMillis(dtstart());
		// Counts from 0 for Sunday, matching the order of WEEKDAY_NAMES.
		final int weekday = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// The fifth week of a month is its last.
		final int ordinal = day > 28 ? -1 : (day - 1) / 7 + 1;
		String[] labels = { getString(R.string.Dayofthemonth__, day),
				getString(ORDINALS[ordinal < 0 ? 0 : ordinal]) + " " + getString(WEEKDAY_NAMES[weekday]) };
		new AlertDialog.Builder(this).setTitle(R.string.MONTHLY).setItems(labels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 stores a null BYDAY; item 1 stores the start's weekday and ordinal.
				rule.setByDay(which == 0 ? null : new RecurrenceRule.ByDay(weekday, ordinal));
				updateViews();
			}
		}).show();
	}

	public void editInterval(View view) {
		final RecurrenceRule rule = rule();
		// Needs a rule, as rule() is dereferenced unchecked. The labels cover intervals 1 to
		// MAX_INTERVAL, so interval n is item n - 1.
		String[] labels = new String[RecurrenceRule.MAX_INTERVAL];
		for (int i = 0; i < labels.length; i++)
			labels[i] = CalendarManager.labelStringForRecurInterval(rule.frequency(), i + 1).toString();
		new AlertDialog.Builder(this).setTitle(R.string.Interval)
				.setSingleChoiceItems(labels, rule.interval() - 1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						rule.setInterval(which + 1);
						updateViews();
					}
				}).show();
	}

	public void editUntil(View view) {
		Intent intent = new Intent(this, EditUntilActivity.class);
		intent.putExtra("com.pelvonia.hyperion.date", rule().until());
		startActivityForResult(intent, REQUEST_UNTIL);
	}

	public void editAlarms(View view) {
		@SuppressWarnings("unchecked")
		List<Integer> alarms = (List<Integer>) _dict.get("alarms");
		String[] labels = new String[ALARMS.length];
		final boolean[] checked = new boolean[ALARMS.length];
		for (int i = 0; i < ALARMS.length; i++) {
			labels[i] = TwitcalEvent.localizedAlarmDescription(ALARMS[i]);
			// Alarms are Integer seconds matched against ALARMS by equals. A stored offset that is
			// not in ALARMS is not shown, and it is dropped on OK because the new list is built
			// from the ticks alone.
			checked[i] = alarms != null && alarms.contains(ALARMS[i]);
		}
		new AlertDialog.Builder(this).setTitle(R.string.Alarm)
				.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				}).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						List<Integer> selected = new ArrayList<Integer>();
						for (int i = 0; i < ALARMS.length; i++)
							if (checked[i])
								selected.add(ALARMS[i]);
						// With nothing ticked the key is removed, so updateViews shows None.
						if (selected.isEmpty())
							_dict.remove("alarms");
						else
							_dict.put("alarms", selected);
						updateViews();
					}
				}).show();
	}

	public void editImage(View view) {
		// With no image loaded and no stored image type, the picker opens directly; otherwise a
		// menu offers to replace or to remove.
		if (_dict.get("image") == null && _dict.get("image_type") == null) {
			pickImage();
			return;
		}
		new AlertDialog.Builder(this).setItems(new String[] { getString(R.string.ChooseImage),
				getString(R.string.RemoveImage) }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					pickImage();
				} else {
					_dict.remove("image");
					_dict.put("image_type", null);
					((ImageView) findViewById(R.id.EditEventImage)).setImageBitmap(null);
				}
			}
		}).show();
	}

	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result changes nothing and skips updateViews.
		if (resultCode != RESULT_OK || data == null)
			return;
		switch (requestCode) {
		case REQUEST_CALENDAR:
			_dict.put("calendar", data.getStringExtra("com.pelvonia.hyperion.calendar.uid"));
			break;
		case REQUEST_UNTIL:
			// A missing date extra stores 0, which updateViews shows as Endless.
			rule().setUntil(data.getLongExtra("com.pelvonia.hyperion.date", 0));
			break;
		case REQUEST_PICK_IMAGE:
			// The picked image is not loaded here. Its uri goes to ImageResizeActivity, whose
			// result comes back under REQUEST_RESIZE_IMAGE.
			Intent resize = new Intent(this, ImageResizeActivity.class);
			resize.setData(data.getData());
			startActivityForResult(resize, REQUEST_RESIZE_IMAGE);
			break;
		case REQUEST_RESIZE_IMAGE:
			File file = new File(data.getStringExtra(ImageResizeActivity.EXTRAS_IMAGE_FILEPATH));
			Bitmap image = TwitcalEvent.loadBitmap(file.getAbsolutePath());
			// The resized file is deleted once it is read. A failed load leaves the previous image
			// in place.
			file.delete();
			if (image != null) {
				_dict.put("image", image);
				((ImageView) findViewById(R.id.EditEventImage)).setImageBitmap(image);
			}
			break;
		}
		updateViews();
	}

	public void cancelEdit(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * An empty title is saved as the manager's default title. A changed occurrence of a
	 * recurring event asks whether only it or all future ones change.
	 */
	public void endEdit(View view) {
		putText("summary", R.id.EditEventSummaryText);
		putText("location", R.id.EditEventLocationText);
		putText("desc", R.id.EditEventDescText);
		// Save options are asked for only when the map has start_date. Zero options saves at once
		// with option 0.
		int options = _dict.containsKey("start_date") ? _cm.eventSaveOptionsFor(_event, _dict) : 0;
		if (options == 0) {
			save(0);
			return;
		}
		// choices and labels grow in step, so a tapped index picks the matching option; Cancel
		// closes the dialog without saving.
		final List<Integer> choices = new ArrayList<Integer>();
		List<String> labels = new ArrayList<String>();
		if ((options & CalendarManager.EventSaveOptionOnlyThis) != 0) {
			choices.add(CalendarManager.EventSaveOptionOnlyThis);
			labels.add(getString(R.string.Savethiseventonly));
		}
		if ((options & CalendarManager.EventSaveOptionAllFuture) != 0) {
			choices.add(CalendarManager.EventSaveOptionAllFuture);
			labels.add(getString(R.string.Saveallfutureevents));
		}
		new AlertDialog.Builder(this).setItems(labels.toArray(new String[labels.size()]),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						save(choices.get(which));
					}
				}).setNegativeButton(R.string.Cancel, null).show();
	}

	private void putText(String key, int id) {
		// Trimmed, so a field holding only spaces counts as empty and its key is removed.
		String text = ((EditText) findViewById(id)).getText().toString().trim();
		if (text.length() == 0)
			_dict.remove(key);
		else
			_dict.put(key, text);
	}

	private void save(int option) {
		// _event is null for a new event and for one built from a note, because only the uid
		// branch sets it.
		_cm.updateEvent(_event, _dict, option);
		setResult(RESULT_OK);
		finish();
	}
}
