/*
 * An app widget provider whose update work runs in a nested IntentService. The service queries the
 * event content provider, draws today's date onto a bitmap, fills up to three event rows plus a
 * summary line into RemoteViews, and pushes them to every instance of the widget. Each tappable
 * part gets a PendingIntent that opens TwitcalMain with its own action and date extras.
 * updateRequired tells callers whether an event change touches the coming month, and doUpdate
 * starts the service.
 */
package com.pelvonia.hyperion.appwidget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.contentprovider.EventProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SnapCalWidget extends AppWidgetProvider
{
	/**
	 * Size in pixels of the solid colour swatch drawn for each event row.
	 */
	private final static int ICON_WIDTH  = 8;
	private final static int ICON_HEIGHT = 8;
	/**
	 * Pixel buffer for the swatch, allocated on first use and refilled with the event's colour on
	 * every call; being static, it is shared by all service instances.
	 */
	private static int[] _colors;

	public static class UpdateService extends IntentService
	{
		/**
		 * One row from the content provider; color is the integer from the "color" column, used as
		 * an ARGB pixel value.
		 */
		private static class EventInfo
		{
			String uid;
			long startDate;
			String title;
			String time;
			String location;
			int color;
		}

		/**
		 * Returning null means the service is only started, never bound.
		 */
		@Override public IBinder onBind(Intent intent)
		{
			return null;
		}

		/**
		 * Draws the month and day of date onto a copy of the date background, puts the bitmap into
		 * viewId and makes it open TwitcalMain at that date; the PendingIntent is returned so
		 * buildUpdate can reuse it for other tap targets.
		 */
		private PendingIntent setDateText(Context context, RemoteViews views, int viewId, String action, long date)
		{
	        Resources res = context.getResources();

	        Calendar c = CalendarProfile.calendar();
	        c.setTimeInMillis(date);
	        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
	        String dayStr = String.valueOf(c.get(Calendar.DATE));
	        String monthStr = CalendarProfile.shortMonthStringFromDate(date);
	        int dateColor;

	        // Holiday colour, when holidays are shown, wins over Sunday colour, which wins over the
	        // default blue.
	        if (CalendarProfile.getShowHolidays() && CalendarProfile.holidayNameForDate(date) != null)
	        	dateColor = getResources().getColor(R.color.color_holiday);
	        else
	        	if (dayOfWeek == Calendar.SUNDAY)
	        		dateColor = getResources().getColor(R.color.color_sunday);
	        	else
	        		dateColor = 0xFF285FB7;

	        Bitmap bitmap = ((BitmapDrawable) res.getDrawable(R.drawable.widget_date_bg)).getBitmap();
	        // A bitmap decoded from resources is immutable and Canvas needs a mutable one, so
	        // drawing goes onto an ARGB_8888 copy.
	        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
	        int imageWidth = bitmap.getWidth(), imageHeight = bitmap.getHeight();
	        Canvas canvas = new Canvas(bitmap);

	        Paint paint = new Paint();
	        paint.setAntiAlias(true);
	        paint.setTypeface(Typeface.DEFAULT_BOLD);
	        paint.setStrokeWidth(1);
	        paint.setStyle(Paint.Style.FILL);
	        paint.setColor(Color.BLACK);

	        // The month text is 14% of the background's height, with its baseline at the text size
	        // minus the (negative) ascent; for a 100-pixel-high background, that is size 14 and a
	        // baseline 14 pixels plus the ascent's magnitude below the top.
	        paint.setTextSize(0.14f * imageHeight);
	        canvas.drawText(monthStr, 0.19f * imageWidth, paint.getTextSize() - paint.ascent(), paint);

	        paint.setColor(dateColor);
	        paint.setTextAlign(Paint.Align.CENTER);
	        paint.setTextSize(0.43f * imageHeight);
	        paint.setShadowLayer(1.0f, 1.0f, 1.0f, res.getColor(R.color.half_transparent));
	        // Since ascent is negative, a baseline at (height - (descent + ascent)) / 2 puts the
	        // middle of the glyphs on the bitmap's vertical centre.
	        canvas.drawText(dayStr, imageWidth / 2.0f, (imageHeight - (paint.descent() + paint.ascent())) / 2.0f, paint);

	        views.setImageViewBitmap(viewId, bitmap);

	        Intent intent = new Intent(context, TwitcalMain.class);
	        intent.setAction(action);
	        intent.putExtra("com.pelvonia.hyperion.date", date);
	        // PendingIntents are matched on their action and component but not on extras, so each
	        // distinct action keeps its own intent, and FLAG_UPDATE_CURRENT replaces the stored
	        // extras with this date.
	        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        views.setOnClickPendingIntent(viewId, pending);

	        return pending;
		}

		/**
		 * Shows one event row: a swatch in the event's colour, its time text, and the title with
		 * an optional location; tapping the row opens TwitcalMain for that event.
		 */
		private void setEventText(Context context, RemoteViews views, int eventIconId, int eventColorId, int eventTimeId, int eventDescId, String action, long date, EventInfo event)
		{
			views.setViewVisibility(eventIconId, View.VISIBLE);

			if (_colors == null)
				_colors = new int[ICON_WIDTH * ICON_HEIGHT];
			Arrays.fill(_colors, event.color);
			views.setImageViewBitmap(eventColorId, Bitmap.createBitmap(_colors, ICON_WIDTH, ICON_HEIGHT, Bitmap.Config.RGB_565));

			views.setTextViewText(eventTimeId, event.time);

			// A location is appended only when present, giving a title such as "Lunch - Cafe", or
			// just "Lunch" when it is absent.
			String desc = new StringBuilder(event.title).toString();
			if (event.location != null)
				desc += " - " + event.location;
			views.setTextViewText(eventDescId, desc);

	        Intent intent = new Intent(context, TwitcalMain.class);
	        intent.setAction(action);
	        // The date passed on is the later of today and the event's start: an event starting in
	        // three days opens on its own day, and one that began earlier opens on today.
	        if (date < event.startDate)
	        	date = event.startDate;
	        intent.putExtra("com.pelvonia.hyperion.date", date);
	        intent.putExtra("com.pelvonia.hyperion.event.uid", event.uid);
	        intent.putExtra("com.pelvonia.hyperion.startDate", event.startDate);
	        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        views.setOnClickPendingIntent(eventIconId, pending);
		}
		
		/**
		 * Reads every event row in provider order and returns the widget content, or null if the
		 * query fails so that the caller skips the push. The first three events fill the three
		 * rows, and any further events are summed up in the "more" text.
		 */
		public RemoteViews buildUpdate(Context context)
		{
			List<EventInfo> events = new ArrayList<EventInfo>();
			Cursor cursor = context.getContentResolver().query(EventProvider.CONTENT_URI, null, null, null, null);

			if (cursor == null)
			{
				Log.e("SnapCalWidget.UpdateService", "request to content provider failed");
				return null;
			}
			if (cursor.moveToFirst())
			{
				int uidIndex = cursor.getColumnIndex("uid");
				int startDateIndex = cursor.getColumnIndex("start_date");
				int titleIndex = cursor.getColumnIndex("title");
				int timeIndex = cursor.getColumnIndex("time");
				int locationIndex = cursor.getColumnIndex("location");
				int colorIndex = cursor.getColumnIndex("color");

				do
				{
					EventInfo event = new EventInfo();

					event.uid = cursor.getString(uidIndex);
					event.startDate = cursor.getLong(startDateIndex);
					event.title = cursor.getString(titleIndex);
					event.time = cursor.getString(timeIndex);
					event.location = cursor.getString(locationIndex);
					event.color = cursor.getInt(colorIndex);
					events.add(event);
				}
				while (cursor.moveToNext());
			}

			cursor.close();

			Context appContext = context.getApplicationContext();
			// The profile is initialized with the application context and no preferences object
			// before today() and the date formatting below use it.
			CalendarProfile.initialize(appContext, null);
	        long today = CalendarProfile.today();
	        Resources res = context.getResources();
	        String packageName = context.getPackageName();
	        RemoteViews views = new RemoteViews(packageName, R.layout.appwidget);

	        // With no events, all rows and the summary are hidden, and a tap anywhere on the
	        // widget opens today.
	        if (events.size() <= 0)
	        {
				PendingIntent pending = setDateText(appContext, views, R.id.AppWidgetToday,
													  "com.pelvonia.hyperion.VIEW.TODAY",
													  today);
				views.setViewVisibility(R.id.AppWidgetEvent1, View.INVISIBLE);
				views.setViewVisibility(R.id.AppWidgetEvent2, View.INVISIBLE);
				views.setViewVisibility(R.id.AppWidgetEvent3, View.INVISIBLE);
				views.setViewVisibility(R.id.AppWidgetMoreText,  View.INVISIBLE);
				views.setOnClickPendingIntent(R.id.AppWidget, pending);
			}
			else
			{
				// eventsCount counts every event, including the ones shown in rows, and i is used
				// later by the loop over events beyond the third.
				int eventsCount = events.size(), i;

				PendingIntent pending = setDateText(appContext, views, R.id.AppWidgetToday,
	  					     "com.pelvonia.hyperion.VIEW.TODAY",
	  					     today);
				setEventText(appContext, views, R.id.AppWidgetEvent1,
					                          R.id.AppWidgetEvent1Color,
					                          R.id.AppWidgetEvent1Time,
				                              R.id.AppWidgetEvent1Desc,
				                              "com.pelvonia.hyperion.VIEW.EVENT1",
				                              today,
				                              events.get(0));
				// Rows two and three are filled only when enough events exist; a missing event
				// leaves its row invisible rather than showing stale content.
				if (eventsCount < 2)
				{
					views.setViewVisibility(R.id.AppWidgetEvent2, View.INVISIBLE);
				}
				else
				{
					setEventText(appContext, views, R.id.AppWidgetEvent2,
		                                          R.id.AppWidgetEvent2Color,
		                                          R.id.AppWidgetEvent2Time,
		                                          R.id.AppWidgetEvent2Desc,
		                                          "com.pelvonia.hyperion.VIEW.EVENT2",
		                                          today,
		                                          events.get(1));
				}
				if (eventsCount < 3)
				{
					views.setViewVisibility(R.id.AppWidgetEvent3, View.INVISIBLE);
				}
				else
				{
					setEventText(appContext, views, R.id.AppWidgetEvent3,
                                                  R.id.AppWidgetEvent3Color,
                                                  R.id.AppWidgetEvent3Time,
                                                  R.id.AppWidgetEvent3Desc,
                                                  "com.pelvonia.hyperion.VIEW.EVENT3",
                                                  today,
                                                  events.get(2));
				}
				// With exactly three events or fewer, every event has a row, so the summary stays
				// hidden.
				if (eventsCount <= 3)
				{
					views.setViewVisibility(R.id.AppWidgetMoreText, View.INVISIBLE);
				}
				else
				{
					views.setViewVisibility(R.id.AppWidgetMoreText,  View.VISIBLE);

		        	// latest start date among the events not shown individually
		        	long date = today;
		        	for (i = 3; i < eventsCount; i++)
		        		if (date < events.get(i).startDate)
		        			date = events.get(i).startDate;

			    	views.setTextViewText(R.id.AppWidgetMoreText, res.getString(R.string.__eventsuntil__, eventsCount, CalendarProfile.mediumDayStringFromDate(date)));
			    	// Tapping the summary reuses today's intent from setDateText.
			    	views.setOnClickPendingIntent(R.id.AppWidgetMoreText, pending);
				}
			}
			
	        return views;
		}

	    public UpdateService()
	    {
	    	// IntentService uses this name for its worker thread.
	    	super("SnapCalWidget$UpdateService");
	    }

	    @Override
	    public void onHandleIntent(Intent intent)
	    {
	        // Build the widget update for today
	        RemoteViews updateViews = buildUpdate(this);
	        if (updateViews == null)
	        	return;

	        // Push update for this widget to the home screen
	        ComponentName thisWidget = new ComponentName(this, SnapCalWidget.class);
	        AppWidgetManager manager = AppWidgetManager.getInstance(this);
	        // Updating by ComponentName applies the same views to every placed instance of this
	        // widget.
	        manager.updateAppWidget(thisWidget, updateViews);
	    }
	}

	public static boolean updateRequired(CalendarManager.EventChangeEvent event)
	{
		// The window runs from today to the same time one calendar month later; when the next
		// month is shorter, Calendar.add clamps the day, so starting from the 31st ends on that
		// month's last day.
		long fromDate = CalendarProfile.today();
		Calendar c = CalendarProfile.calendar();
		c.setTimeInMillis(fromDate);
		c.add(Calendar.MONTH, 1);
		long toDate = c.getTimeInMillis();
		return event.hasEventBetween(fromDate, toDate);
	}

    public static void doUpdate(Context context)
    {
        // Each call queues one intent, and the IntentService handles queued intents one at a time.
        context.startService(new Intent(context, UpdateService.class));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // The given widget ids are not used, because the service updates all instances through the
        // provider's ComponentName.
        doUpdate(context);
    }
}
