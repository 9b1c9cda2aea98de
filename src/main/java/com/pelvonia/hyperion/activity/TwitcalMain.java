package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.ColorManager;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.RecurrenceRule;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.AndroidServer;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.client.ExecutionQueue;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.client.HTTPRequester;
import com.pelvonia.hyperion.news.NewsManager;

/**
 * The main screen. Its static part starts the app's layers and runs work on the UI thread for
 * every other class.
 */
public class TwitcalMain extends Activity {
	static final String PREFERENCES = "Twitcal.preference";
	private static final String KeyBackKeyBehavior = "BackKeyBehavior";

	private static Handler _handler;
	private static Context _appContext;
	private static String _version = "";
	private static boolean _landscape;
	private static int _displayWidth;
	private static int _shortEdgeLength;

	/**
	 * Must run on the UI thread before post or schedule is used.
	 */
	public static void initializeHandler() {
		if (_handler == null)
			_handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Starts every layer in the order their constructors need: the profile, colours and labels
	 * first, then the calendar manager, the network, the servers that register with the
	 * manager, and the queue that the servers' requests run on.
	 */
	public static void initialize(Context context) {
		_appContext = context;
		try {
			_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		updateDisplay(context);
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);

		ColorManager.initialize();
		CalendarProfile.initialize(context, prefs);
		TwitcalEvent.initialize(context);
		RecurrenceRule.initialize(context);
		IcsSerializer.initialize(context);
		CalendarManager.initialize(context, prefs);

		HTTPRequester.initialize(context);
		HTTPRequester.start();
		// Before the queue, whose stored Evernote requests look the server up when they load.
		EvernoteServer.initialize(context, prefs);
		ExecutionQueue.initialize(context);
		ExecutionQueue.defaultQueue().start();
		GoogleServer.initialize(context, prefs);
		AndroidServer.initialize(context, prefs);
		NewsManager.initialize(context);
	}

	private static void updateDisplay(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		_landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		_displayWidth = metrics.widthPixels;
		_shortEdgeLength = Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	public static void postUIOperation(Runnable r) {
		_handler.post(r);
	}

	public static void postUIOperation(Runnable r, long delayMillis) {
		_handler.postDelayed(r, delayMillis);
	}

	/**
	 * atMillis is a wall-clock time; a time already past runs at once.
	 */
	public static void scheduleUIOperation(Runnable r, long atMillis) {
		_handler.postDelayed(r, Math.max(0, atMillis - System.currentTimeMillis()));
	}

	public static String getVersion() {
		return _version;
	}

	public static boolean isLandscape() {
		return _landscape;
	}

	public static int getDisplayWidth() {
		return _displayWidth;
	}

	public static int getShortEdgeLength() {
		return _shortEdgeLength;
	}

	/**
	 * 0 back to the previous view, 1 back to the home view, 2 exit.
	 */
	public static int getBackKeyBehavior() {
		return _appContext.getSharedPreferences(PREFERENCES, MODE_PRIVATE).getInt(KeyBackKeyBehavior, 0);
	}

	public static void setBackKeyBehavior(int behavior) {
		_appContext.getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putInt(KeyBackKeyBehavior, behavior).commit();
	}

	private CalendarManager _cm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initializeHandler();
		// Also when the application has changed, as a new process would give.
		if (CalendarManager.defaultCalendarManager() == null || _appContext != getApplicationContext()) {
			initialize(getApplicationContext());
			CalendarManager.defaultCalendarManager().initEventArray(true);
		}
		updateDisplay(this);
		_cm = CalendarManager.defaultCalendarManager();
		setContentView(R.layout.main);
		((TextView) findViewById(R.id.MainTitleText)).setText(CalendarProfile.monthStringFromDate(_cm.selectedDate()));
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
		CalendarManager.savePreferences(editor);
		AndroidServer.savePreferences(editor);
		editor.commit();
	}
}
