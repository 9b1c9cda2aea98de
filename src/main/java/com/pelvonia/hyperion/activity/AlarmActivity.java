package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.AlarmInfo;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

/**
 * Opened by an alarm that CalendarManager armed. It posts the reminder as a notification that
 * opens the event, arms the next occurrence's alarms of a recurring event, and closes.
 */
public class AlarmActivity extends Activity {
	private static final String CHANNEL = "reminders";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		// The alarm may start the process.
		if (cm == null) {
			TwitcalMain.initializeHandler();
			TwitcalMain.initialize(getApplicationContext());
			cm = CalendarManager.defaultCalendarManager();
			cm.initEventArray(false);
		}

		AlarmInfo alarm = AlarmInfo.getAlarmInfoFromIntent(getIntent());
		AlarmInfo.NotificationContent content = (AlarmInfo.NotificationContent) alarm.content();

		Intent view = new Intent(this, ViewEventActivity.class);
		view.putExtra("com.pelvonia.hyperion.event.uid", alarm.eventUid());
		view.putExtra("com.pelvonia.hyperion.startDate", alarm.eventStartDate());
		PendingIntent open = PendingIntent.getActivity(this, alarm.requestId(), view,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.Reminders),
					NotificationManager.IMPORTANCE_HIGH));
			builder.setChannelId(CHANNEL);
		}
		builder.setSmallIcon(R.drawable.icon_snapcal_s).setTicker(content.ticker()).setContentTitle(content.title())
				.setContentText(content.content()).setDefaults(content.defaults()).setAutoCancel(true)
				.setContentIntent(open).setWhen(alarm.fireDate());
		manager.notify(alarm.requestId(), builder.build());

		if (alarm.eventRecurrent()) {
			// Past rows go first, so an occurrence whose alarms have all fired gives way to the
			// next one.
			cm.refreshEventAlarms(false);
			TwitcalEvent event = cm.eventByUid(alarm.eventUid());
			if (event != null)
				cm.setAlarmsForRecurrentEvent(event);
		}
		SharedPreferences.Editor editor = getSharedPreferences(TwitcalMain.PREFERENCES, MODE_PRIVATE).edit();
		CalendarManager.savePreferences(editor);
		editor.commit();
		finish();
	}
}
