/*
 * Shows one calendar event in a borderless dialog and offers delete, edit, share, Evernote and
 * image actions for it. The constructor inflates the layout once and keeps the optional sections
 * together with their parents. setEvent then fills the dialog for one event and occurrence,
 * detaching or reattaching the image, alarm, description and last-action sections so one dialog
 * can be reused across events. The static helpers take the activity and event as arguments, so
 * they also work without a dialog instance. setEvent must run before any button is pressed,
 * because every listener reads _event and _startDate.
 */
package com.pelvonia.hyperion.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.EvernoteSaveEventActivity;
import com.pelvonia.hyperion.activity.EvernoteSettingActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.activity.ViewImageActivity;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.IcsType;
import com.pelvonia.hyperion.calendar.RecurrenceRule;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.util.DialogUtil;
import com.pelvonia.hyperion.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ViewEventDialog extends Dialog {
	// Fields
	private TwitcalEvent _event;
	/**
	 * Start of the occurrence being shown; passed to getTimeForStart, removal and editing so
	 * recurring events act on the right instance.
	 */
	private long _startDate;
	/**
	 * Owner activity; the button listeners use it to open follow-up dialogs and screens.
	 */
	private Activity _activity;

	private ImageView _imageView;
	/**
	 * Parent of the image view, captured while still attached; once the view is removed its
	 * getParent is null, so this is the only way to reinsert it.
	 */
	private ViewGroup _imageLayout;
	private LinearLayout _alarmLayout;
	private TextView _alarmText;
	/**
	 * Parent of the alarm row, kept for the same detach and reattach logic as the image.
	 */
	private ViewGroup _upperLayout;
	private View _descLayout;
	private TextView _descText;
	/**
	 * Parent of the description block, into which setEvent reinserts the description and
	 * last-action layouts.
	 */
	private ViewGroup _mainLayout;
	/**
	 * Holds the last-action rows at even child indexes, with one separator at each odd index
	 * between two rows.
	 */
	private LinearLayout _lastActionDateTimeLayout;
	/**
	 * Rows detached by setEvent when a later event has fewer actions; created lazily and handed
	 * out again by getLastActionRow.
	 */
	private List<LinearLayout> _lastActionRowCache;
	/**
	 * Detached separators, reused by getLastActionSeparator.
	 */
	private List<View> _lastActionSeparatorCache;

	// Constructors

	public ViewEventDialog(final Activity owner) {
		super(owner, R.style.borderless_dialog);
		_activity = owner;
		
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.view_dialog);
		
		_imageView = (ImageView) findViewById(R.id.ViewEventImage);
		// Parents are read here, while every view is still attached, because setEvent may later
		// detach the children.
		_imageLayout = (ViewGroup) _imageView.getParent();
		_alarmLayout = (LinearLayout) findViewById(R.id.ViewEventAlarmLayout);
		_alarmText = (TextView) findViewById(R.id.ViewEventAlarmText);
		_upperLayout = (ViewGroup) _alarmLayout.getParent();
		
		TextView locationText = (TextView) findViewById(R.id.ViewEventLocationText);
		// Without a movement method, the map link that setEvent puts in the location text would
		// not respond to taps.
		locationText.setMovementMethod(LinkMovementMethod.getInstance());
		
		_descLayout = findViewById(R.id.ViewEventDescLayout);
		_descText = (TextView) findViewById(R.id.ViewEventDescText);
		_mainLayout = (ViewGroup) _descLayout.getParent();
		
		_lastActionDateTimeLayout = (LinearLayout) findViewById(R.id.ViewEventLastActionLayout);

		((ImageButton) findViewById(R.id.EventDialogDeleteButton))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each listener dismisses first, which also recycles the shown bitmap, and then
				// starts the action for the event stored by setEvent.
				ViewEventDialog.this.dismiss();
				doRemoveEvent(_activity, _event, _startDate);
			}
		});

		((ImageButton) findViewById(R.id.EventDialogEditButton))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewEventDialog.this.dismiss();
				TwitcalMain.startEditEventActivity(getContext(), _event, _startDate);
			}
		});

		((ImageButton) findViewById(R.id.EventDialogShareButton))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewEventDialog.this.dismiss();
				doShareEvent(_activity, _event, _startDate);
			}
		});
		((ImageButton) findViewById(R.id.EventDialogEvernoteButton))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewEventDialog.this.dismiss();
				doSaveEventToEvernote(_activity, _event);
			}
		});
		_imageView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewEventDialog.this.dismiss();
				doViewImage(_activity, _event);
			}
		});
	}

	// Methods
	public static void doRemoveEvent(Activity activity, final TwitcalEvent event, final long startDate) {
		// Builds a confirmation dialog whose buttons depend on whether the event recurs and whose
		// note depends on its sync state.
		final Dialog dlg = new Dialog(activity);
		dlg.setContentView(R.layout.vertical_buttons);
		dlg.setTitle(event.summary());
		
		// Update text message
		TextView text = (TextView) dlg.findViewById(R.id.VerticalButtonsText);
		Resources res = activity.getResources();
		StringBuilder syncNotes = new StringBuilder();
		// The default message says the synced copy will be removed as well.
		int strId = R.string.Thesyncedeventon__willberemoved_;
		
		// The Google note appears only when the user is signed in, the calendar syncs and the
		// event has a sync id; if the calendar is not outbound, the remote copy is said to remain.
		if (GoogleServer.defaultServer().isSignedIn() && event.calendar().isSyncEnabled() && event.syncId() != null) {
			if (!event.calendar().isOutboundSync()) {
				strId = R.string.Thesyncedeventon__remains;
			}
			
			syncNotes.append(res.getString(strId, res.getString(R.string.GoogleCalendar)));
		}
		
		// strId is set again in both branches because the Google branch may already have changed
		// it.
		if (event.fbId() != null) {
			if (event.calendar().isFacebookCalendar()) {
				strId = R.string.Thesyncedeventon__remains;
			} else {
				strId = R.string.Thesyncedeventon__willberemoved_;
			}
			
			if (syncNotes.length() > 0)
				syncNotes.append('\n');
			syncNotes.append(res.getString(strId, res.getString(R.string.Facebook)));
		}
		
		// With no note to show, the text view is removed so the dialog shows no empty line.
		if (syncNotes.length() == 0) {
			ViewGroup parent = (ViewGroup) text.getParent();
			parent.removeView(text);
		} else {
			text.setText(syncNotes);
		}
		
		Button removeButton = (Button) dlg.findViewById(R.id.VerticalButton1);
		Button removeFutureButton = (Button) dlg.findViewById(R.id.VerticalButton2);
		Button removeAllButton = (Button) dlg.findViewById(R.id.VerticalButton3);
		Button cancelButton = (Button) dlg.findViewById(R.id.VerticalButton4);
		
		// Removal modes: 0 = all events, 1 = this event only, 2 = all future events
		if (!event.isRecurrent()) {
			// A single event gets one remove button using mode 0, and the two recurrence buttons
			// are taken out of the layout.
			removeButton.setText(R.string.RemoveEvent);
			removeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dlg.dismiss();
					CalendarManager.defaultCalendarManager().removeEvent(
								event, startDate, 0);
				}
			});
			
			ViewGroup parent = (ViewGroup) removeFutureButton.getParent();
			parent.removeView(removeFutureButton);
			parent = (ViewGroup) removeAllButton.getParent();
			parent.removeView(removeAllButton);
		} else {
			// For recurring events, the first button removes only the occurrence at startDate.
			removeButton.setText(R.string.Removethiseventonly);
			removeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dlg.dismiss();
					CalendarManager.defaultCalendarManager().removeEvent(
							event, startDate, CalendarManager.EventSaveOptionOnlyThis);
				}
			});
			
			removeFutureButton.setText(R.string.Removeallfutureevents);
			removeFutureButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dlg.dismiss();
					CalendarManager.defaultCalendarManager().removeEvent(
								event, startDate, CalendarManager.EventSaveOptionAllFuture);
				}
			});
			
			removeAllButton.setText(R.string.Removeallevents);
			removeAllButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					dlg.dismiss();
					// Removing the whole series uses mode 0, the same mode as a non-recurring
					// removal.
					CalendarManager.defaultCalendarManager().removeEvent(
								event, startDate, 0);
				}
			});
		}

		cancelButton.setText(R.string.Cancel);
		cancelButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dlg.cancel();
			}
		});
	
		// Back press or the Cancel button closes the dialog without removing anything.
		dlg.setCancelable(true);
		dlg.show();
	}

	public static void doViewImage(Activity activity, final TwitcalEvent event) {
		Intent i = new Intent(activity, ViewImageActivity.class);
		// Only the uid is passed, so the image screen must look up the event itself.
		i.putExtra("com.pelvonia.hyperion.event.uid", event.uid());
		activity.startActivity(i);
	}
	
	private LinearLayout getLastActionRow() {
		// A cached row is reused before a new one is built; rows are taken from the head of the
		// cache.
		if (_lastActionRowCache != null && _lastActionRowCache.size() > 0)
			return _lastActionRowCache.remove(0);
		
		Context context = getContext();
		float density = context.getResources().getDisplayMetrics().density;
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				FILL_PARENT, WRAP_CONTENT);
		// The margin is 5 dp in pixels; for example, a density of 2.0 gives 10 px on each side.
		int margin = (int) (5 * density);
		layoutParams.rightMargin = margin;
		layoutParams.leftMargin = margin;
		layoutParams.bottomMargin = margin;
		layoutParams.topMargin = margin;
		row.setLayoutParams(layoutParams);
		
		// The children are added in the order image, label, value, and updateLastActionRow relies
		// on that order through indexes 0, 1 and 2.
		ImageView img = new ImageView(context);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		imageParams.gravity = Gravity.CENTER_VERTICAL;
		imageParams.rightMargin = margin;
		img.setLayoutParams(imageParams);
		row.addView(img);
		
		TextView label = new TextView(context);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		// Weight 1 lets the label take the spare width, which pushes the value to the right edge.
		labelParams.weight = 1.0f;
		label.setLayoutParams(labelParams);
		label.setTextColor(Color.BLACK);
		label.setTextSize(14.0f);
		label.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(label);
		
		TextView value = new TextView(context);
		LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		value.setLayoutParams(valueParams);
		value.setTextColor(context.getResources().getColor(R.color.value_foreground));
		value.setTextSize(14.0f);
		value.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(value);
		
		return row;
	}
	
	/**
	 * Fills every view for the given event and occurrence; the value is stored first because the
	 * button listeners read the fields.
	 */
	public void setEvent(TwitcalEvent event, long startDate) {
		_startDate = startDate;
		_event = event;
		Context context = getContext();
		Resources res = context.getResources();
		
		TextView title = (TextView) findViewById(R.id.ViewEventTitleText);
		title.setText(_event.summary());
		if (_event.ennoteId() != null) {
			Drawable dw = context.getResources().getDrawable(R.drawable.icon_evernote_m);
			title.setCompoundDrawablesWithIntrinsicBounds(dw, null, null, null);
		} else {
			// The icon is cleared explicitly so a reused dialog does not keep the previous event's
			// Evernote mark.
			title.setCompoundDrawablesWithIntrinsicBounds((Drawable) null, null, null, null);
		}
		
		long startDTEND;
		long endDTEND;
		
		
		// For a recurring event, the bounds come from getTimeForStart, which returns the
		// occurrence start at [0] and its end at [1].
		if (_event.isRecurrent()) {
			long[] fromtos = _event.getTimeForStart(_startDate);
			startDTEND = fromtos[0];
			endDTEND = fromtos[1];
		} else {
			startDTEND = _event.dtstart();
			endDTEND = _event.dtend();
		}
		
		String dayString, startTime, endTime;
		boolean allday = _event.allday();
		boolean singleDay = _event.eventDayCount() <= 1;
		int titleId = allday ? R.string.Thedate : R.string.Thedateandtime;
		// Chooses one of four formats: date or time, and same day or different days.
		int stringId = allday ? (singleDay ? R.string.DateRange_Date_Same : R.string.DateRange_Date_Diff) :
			(singleDay ? R.string.DateRange_Time_Same : R.string.DateRange_Time_Diff);
		
		String dateTitle = res.getString(titleId);
		String dateFormat = res.getString(stringId);
		
		// All-day events put the start day and the day derived from DTEND into the first two
		// format arguments; the third argument is null in this case and in the multi-day timed
		// case.
		if (allday) {
			dayString = CalendarProfile.dayStringFromDate(startDTEND);
			startTime = CalendarProfile.dayStringFromAlldayDTEND(endDTEND);
			endTime = null;
		} else
		if (singleDay) {
			dayString = CalendarProfile.dayStringFromDate(startDTEND);
			startTime = CalendarProfile.startTimeStringFromDate(startDTEND);
			endTime = CalendarProfile.endTimeStringFromDate(endDTEND);
		} else {
			dayString = CalendarProfile.dateTimeStringFromDate(startDTEND);
			startTime = CalendarProfile.dateTimeStringFromDate(endDTEND);
			endTime = null;
		}
		
		// Adds a recurrence summary in parentheses to the date label, such as an interval label,
		// months, weekdays, a start date, and then an end date or a count.
		if (_event.isRecurrent()) {
			RecurrenceRule recurrenceRule = _event.recurrenceRule();
			StringBuilder builder = new StringBuilder(dateTitle);
			builder.append("   (");
			int interval = recurrenceRule.interval();
			// An interval of 1 shows only the plain frequency label; an interval of 2 or more uses
			// the label that includes the interval.
			if (interval > 1) {
				builder.append(CalendarManager.labelStringForRecurInterval(recurrenceRule.frequency(),
						interval));
			} else {
				builder.append(CalendarManager.labelStringForRecurFreq(recurrenceRule.frequency()));
			}
			
			List<Integer> byMonths = recurrenceRule.byMonths();
			if (byMonths != null && byMonths.size() > 0) {
				builder.append(' ');
				boolean first = true;
				for (int i : byMonths) {
					if (first) {
						first = false;
					} else {
						builder.append(',');
					}
					
					// BYMONTH values run from 1, so the index is shifted by one; for example,
					// [3,6] appends the short names at indexes 2 and 5, joined by a comma.
					builder.append(CalendarProfile.shortMonthStringFromIndex(i - 1));
				}
			}
			
			String byDay = recurrenceRule.localizedBYDAYString();
			if (byDay != null) {
				builder.append(' ');
				builder.append(byDay);
			}
			
			builder.append(" - ");
			builder.append(String.format(res.getString(R.string.from__), CalendarProfile.shortDayStringFromDate(_event.dtstart())));
			// An end date takes priority over a count, and a count is shown only when it is above
			// 1; yearly rules show the end date in the medium format.
			if (recurrenceRule.until() != 0) {
				builder.append(" ");
				String your = res.getString(R.string.until__);
				if ("YEARLY".equals(recurrenceRule.frequency())) {
					builder.append(String.format(your, CalendarProfile.mediumDayStringFromDate(recurrenceRule.until())));
				} else {
					builder.append(String.format(your, CalendarProfile.shortDayStringFromDate(recurrenceRule.until())));
				}
			} else if (recurrenceRule.count() > 1) {
				String my = res.getString(R.string.__times);
				builder.append(' ');
				builder.append(String.format(my, recurrenceRule.count()));
			}
			
			builder.append(")");
			dateTitle = builder.toString();
		}
		
		String loc = _event.location();
		CharSequence text = "";
		
		Bitmap bmp = null;
		// The location becomes an HTML link to a Google Maps query, with the location text
		// URL-encoded into the q parameter.
		if (loc != null) {
			StringBuilder build = new StringBuilder();
			String url = "http://maps.google.com/maps?q=" + Uri.encode(loc);
			IcsSerializer.AppendItemToHTML(build, null, loc, url);
			text = Html.fromHtml(build.toString());
		}
	
		((TextView) findViewById(R.id.ViewEventDateLabel)).setText(dateTitle);
		((TextView) findViewById(R.id.ViewEventDateText)).setText( String.format( dateFormat, dayString, startTime, endTime ) );
		((TextView) findViewById(R.id.ViewEventLocationText)).setText(text);
		((TextView) findViewById(R.id.ViewEventCalendarText)).setText(_event.calendar().title());
		
		TextView colorView = ((TextView) findViewById(R.id.ViewEventCalendarColor));
		colorView.setBackgroundColor(_event.calendar().color());
		colorView.setText(_event.calendar().colorInitials());
		
		// An image is loaded only when the event declares an image type; otherwise bmp stays null
		// and the image view is detached.
		if (_event.imageType() != null) {
			bmp = _event.loadImage();
		}
		if (bmp == null) {
			// Each section checks its current parent before removing or adding, so repeated
			// setEvent calls never remove a view twice or add a child that already has a parent.
			if (_imageView.getParent() == _imageLayout) {
				_imageLayout.removeView(_imageView);
			}
		} else {
			if (_imageView.getParent() == null) {
				_imageLayout.addView(_imageView);
			}
			_imageView.setImageBitmap(bmp);
		}

		if (_event.alarms() == null) {
			if (_alarmLayout.getParent() == _upperLayout) {
				_upperLayout.removeView(_alarmLayout);
			}
		} else {
			// The alarm row goes back in directly after the calendar row, at its index plus one.
			View calLayout = findViewById(R.id.ViewEventCalendarLayout);
			int index = _upperLayout.indexOfChild(calLayout);
			if (_alarmLayout.getParent() == null) {
				_upperLayout.addView(_alarmLayout, index + 1);
			}
			
			_alarmText.setText(TwitcalEvent.localizedAlarmsDescription(_event.alarms()));
		}
		
		String desc = _event.desc();
		// A description that holds only whitespace counts as empty.
		if (desc == null || desc.trim().length() == 0) {
			if (_descLayout.getParent() == _mainLayout) {
				_mainLayout.removeView(_descLayout);
			}
		} else {
			if (_descLayout.getParent() == null) {
				// The description is inserted before the last-action block when that block is
				// attached, and appended at the end otherwise.
				int index = _mainLayout.indexOfChild(_lastActionDateTimeLayout);
				if (index != -1) {
					_mainLayout.addView(_descLayout, index);
				} else {
					_mainLayout.addView(_descLayout);
				}
			}
			
			_descText.setText(desc);
		}
		
		// Rows for the last share, tweet, save and update actions
		int actionCount = 0;
		// There is one slot per action kind; present actions are packed from index 0 in the fixed
		// order shared, tweeted, saved, updated.
		long[] actionDateTime = new long[4];
		int[] actionIcon = new int[4];
		int[] actionText = new int[4]; 
		
		if (_event.lastShared() != 0) {
			actionDateTime[actionCount] = _event.lastShared();
			actionIcon[actionCount] = R.drawable.icon_snapcal_s;
			actionText[actionCount] = R.string.LastShared;
			++actionCount;
		}
		
		if (_event.lastTwittered() != 0) {
			actionDateTime[actionCount] = _event.lastTwittered();
			actionIcon[actionCount] = R.drawable.icon_twitter_s;
			actionText[actionCount] = R.string.LastTweet;
			++actionCount;
		}
		
		if (_event.lastSaved() != 0) {
			actionDateTime[actionCount] = _event.lastSaved();
			actionIcon[actionCount] = R.drawable.icon_evernote_s;
			actionText[actionCount] = R.string.LastSaved;
			++actionCount;
		}
		
		if (_event.lastUpdated() != 0) {
			actionDateTime[actionCount] = _event.lastUpdated();
			actionIcon[actionCount] = R.drawable.icon_facebook_s;
			actionText[actionCount] = R.string.LastUpdated;
			++actionCount;
		}
		
		if (actionCount != 0){
			if (_lastActionDateTimeLayout.getParent() == null) {
				_mainLayout.addView(_lastActionDateTimeLayout);
			}
			
			for(int i = 0; i < actionCount; ++i) {
				LinearLayout layout;
				// Row i sits at child 2i. An existing row is reused; otherwise a separator is
				// appended (except before the first row) and then a new row. For example, 3
				// actions with 1 existing child reuse child 0, then add children 1 to 4.
				if (i * 2 < _lastActionDateTimeLayout.getChildCount()) {
					layout = (LinearLayout) _lastActionDateTimeLayout.getChildAt(i * 2);
				} else {
					if (i != 0) {
						_lastActionDateTimeLayout.addView(getLastActionSeparator());
					}
					
					layout = getLastActionRow();
					_lastActionDateTimeLayout.addView(layout);
				}
				
				updateLastActionRow(layout, actionDateTime[i], actionIcon[i], actionText[i]);
			}

			// Views left over from an earlier event are detached and kept in the caches, so
			// getLastActionRow and getLastActionSeparator can hand them out again. Each surplus
			// row goes with the separator before it.
			while (actionCount * 2 < _lastActionDateTimeLayout.getChildCount()) {
				// For example, 1 action with 5 children: the loop removes the row at index 2 and
				// the separator at index 1, then repeats, leaving only child 0. actionCount is at
				// least 1 here, so the separator index never goes below 0.
				LinearLayout layout = (LinearLayout) _lastActionDateTimeLayout.getChildAt(actionCount * 2);
				_lastActionDateTimeLayout.removeViewAt(actionCount * 2);
				if (_lastActionRowCache == null)
					_lastActionRowCache = new ArrayList<LinearLayout>();
				_lastActionRowCache.add(layout);
				
				if (actionCount * 2 - 1 < _lastActionDateTimeLayout.getChildCount()) {
					View v = _lastActionDateTimeLayout.getChildAt(actionCount * 2 - 1);
					_lastActionDateTimeLayout.removeViewAt(actionCount * 2 - 1);
					
					if (_lastActionSeparatorCache == null)
						_lastActionSeparatorCache = new ArrayList<View>();
					_lastActionSeparatorCache.add(v);
				}
			}
		} else {
			// With no actions, the whole block is detached; its rows stay inside it for the next
			// event.
			if (_lastActionDateTimeLayout.getParent() == _mainLayout) {
				_mainLayout.removeView(_lastActionDateTimeLayout);
			}
		}
	}
	
	/**
	 * Writes the event as an .ics file and hands it to a share chooser; the file must stay
	 * readable for the receiving app, which is why it is not deleted here.
	 */
	public static void doShareEvent(Activity activity, final TwitcalEvent event, final long startDate) {
		// create a temp file
		File dir = CalendarManager.icsFolder();

		if (!dir.exists()) {
			dir.mkdirs();
		}
	
		// Files in the folder older than 24 hours (86,400,000 ms) are deleted before the new file
		// is written.
		File[] files = dir.listFiles();
		long nowTime = System.currentTimeMillis();
		
		for (File file : files) {
			long offsetTime = nowTime - file.lastModified();
			if (offsetTime > 24 * 60 * 60 * 1000) {
				file.delete();
			}
		}
		
		// The file is named after the event uid, so sharing the same event again overwrites the
		// earlier file.
		File file = new File(dir, event.uid() + ".ics");
		byte[] icsData = IcsSerializer.icsStringFromEvent(event, IcsType.IcsTypeNormal);
	
		try {
			FileUtil.writeContents(icsData, file);
		} catch (IOException e ) {
			Log.e("ViewEvent", "Failed to save the event to local file:" + event.uid(), e);
			DialogUtil.showAlertDialog(activity, R.string.Failedtoprocessrequest);
			return;
		}
		
		// Sends the file as a stream with the text/calendar MIME type, so any app that accepts
		// calendar files can receive it.
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("text/calendar");
		it.putExtra(Intent.EXTRA_STREAM , Uri.fromFile(file)); 
		activity.startActivity(it);
	}
	
	private View getLastActionSeparator() {
		if (_lastActionSeparatorCache != null && _lastActionSeparatorCache.size() > 0)
			return _lastActionSeparatorCache.remove(0);

		Context context = getContext();
		float density = context.getResources().getDisplayMetrics().density;
		
		View separator = new View(context);
		// The separator spans the full width and is 2 dp tall.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FILL_PARENT, (int) (2 * density));
		separator.setLayoutParams(params);
		
		separator.setBackgroundResource(R.color.light_gray_separator);
		return separator;
	}
	
	public static boolean processViewEventActivityResult(Activity activity, final TwitcalEvent event, 
			final long startDate, int requestCode, int resultCode, Intent data) {
		// Request code 23 is the one used by doSaveEventToEvernote for the sign-in screen; true
		// tells the caller the result was handled, and any other code or result gives false.
		switch (requestCode) {
		case 23:
			// After signing in, the settings screen opens the save screen itself.
			if (resultCode == Activity.RESULT_OK) {
				return true;
			}
		}
		
		return false;
	}
	
	public static void doSaveEventToEvernote(Activity activity, final TwitcalEvent event) {
		// Without an Evernote sign-in, the settings screen opens for a result under code 23; with
		// a sign-in, the save screen opens directly. Both get the event uid.
		if (!EvernoteServer.defaultServer().isSignedIn()) {
			Intent signin = new Intent(activity, EvernoteSettingActivity.class);
			signin.putExtra("com.pelvonia.hyperion.event.uid", event.uid());
			activity.startActivityForResult(signin, 23);
		} else {
			// Save it to Evernote
			Intent save = new Intent(activity, EvernoteSaveEventActivity.class);
			save.putExtra("com.pelvonia.hyperion.event.uid", event.uid());
			activity.startActivity(save);
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		
		// The bitmap is recycled on dismiss because setEvent loads a new one each time. The
		// drawable is then cleared so a second dismiss does not recycle it again; the cast assumes
		// the drawable was set through setImageBitmap.
		if (_imageView.getDrawable() != null) {
			// Recycle the displayed bitmap and clear the image view
			((BitmapDrawable) _imageView.getDrawable()).getBitmap().recycle();
			_imageView.setImageDrawable(null);
		}
	}
	
	/**
	 * These match the platform values for match-parent (-1) and wrap-content (-2) layout sizes.
	 */
	private static final int FILL_PARENT = -1;
	private static final int WRAP_CONTENT = -2;
	
	/**
	 * Writes icon, label and formatted time into children 0, 1 and 2, matching the layout built by
	 * getLastActionRow.
	 */
	private void updateLastActionRow(LinearLayout layout, long dateTime, int icon, int text) {
		((ImageView) layout.getChildAt(0)).setImageResource(icon);
		((TextView) layout.getChildAt(1)).setText(text);
		((TextView) layout.getChildAt(2)).setText(CalendarProfile.shortDateTimeStringFromDate(dateTime));
	}

	// Accessor Methods
	public TwitcalEvent getEvent() {
		// Returns the event from the last setEvent call, or null if none has been made.
		return _event;
	}

	/**
	 * Returns the occurrence start from the last setEvent call; it is 0 before any call.
	 */
	public long getStartDate() {
		return _startDate;
	}


	
}
