package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.appwidget.SnapCalWidget;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.ColorManager;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.RecurrenceRule;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.AndroidServer;
import com.pelvonia.hyperion.client.EvernoteServer;
import com.pelvonia.hyperion.client.ExecutionQueue;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.client.HTTPRequester;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.client.TwitterServer;
import com.pelvonia.hyperion.news.NewsManager;
import com.pelvonia.hyperion.view.CalendarScrollView;
import com.pelvonia.hyperion.view.CalendarToggleView;
import com.pelvonia.hyperion.view.MonthScrollView;
import com.pelvonia.hyperion.view.ViewEventDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The main screen. Its static part starts the app's layers and runs work on the UI thread for
 * every other class.
 */
public class TwitcalMain extends Activity implements CalendarManager.CalendarChangeListener,
		ExecutionQueue.ServerEventListener, ExecutionQueue.ServerProgressListener, TwitcalServer.DownloadListener {
	private static final int REQUEST_DOWNLOAD_CALENDAR = 50;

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
		TwitterServer.initialize(prefs);
		TwitcalServer.initialize(context, prefs);
		NewsManager.initialize(context);
		// An event change in the coming month refreshes the home-screen widget.
		final Context appContext = context.getApplicationContext();
		CalendarManager.defaultCalendarManager().addEventChangeListener(new CalendarManager.EventChangeListener() {
			public void eventChanged(CalendarManager.EventChangeEvent event) {
				if (SnapCalWidget.updateRequired(event))
					SnapCalWidget.doUpdate(appContext);
			}

			public void allEventsInCalendarRemoved(CalendarManager.EventChangeEvent event) {
				SnapCalWidget.doUpdate(appContext);
			}
		});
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

	public static void startViewEventActivity(Context context, TwitcalEvent event, long startDate) {
		context.startActivity(eventIntent(context, ViewEventActivity.class, event, startDate));
	}

	public static void startEditEventActivity(Context context, TwitcalEvent event, long startDate) {
		context.startActivity(eventIntent(context, EditEventActivity.class, event, startDate));
	}

	private static Intent eventIntent(Context context, Class<?> activity, TwitcalEvent event, long startDate) {
		Intent intent = new Intent(context, activity);
		intent.putExtra("com.pelvonia.hyperion.event.uid", event.uid());
		intent.putExtra("com.pelvonia.hyperion.startDate", startDate);
		return intent;
	}

	/**
	 * A new event on the selected date: startHour 0..23 at that hour, -2 all day, -1 the next hour.
	 */
	public static void startAddEventActivity(Context context, int startHour) {
		Intent intent = new Intent(context, EditEventActivity.class);
		intent.putExtra("com.pelvonia.hyperion.startHour", startHour);
		context.startActivity(intent);
	}

	/**
	 * Makes the main screen show a sync progress dialog until the running sync ends.
	 */
	public static void setSyncProgressDialogDisplayed() {
		_syncProgressDialogDisplayed = true;
		if (_instance != null)
			_instance.showSyncProgress();
	}

	private static final int MONTH_MODE = 0;
	private static final int WEEK_MODE = 1;
	private static final int DAY_MODE = 2;
	private static final int HOME_MODE = MONTH_MODE;

	private static boolean _syncProgressDialogDisplayed;
	private static TwitcalMain _instance;

	private CalendarManager _cm;
	private ViewFlipper _flipper;
	private CalendarScrollView[] _modeViews;
	private Button[] _modeButtons;
	private int _mode = -1;
	private List<Integer> _previousModes = new ArrayList<Integer>();
	private CalendarToggleView _toggleView;
	private ProgressDialog _syncProgressDialog;
	private ViewEventDialog _eventDialog;
	// A calendar picker for a sender is open; the import goes on when it returns.
	private boolean _askingCalendar;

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

		_flipper = (ViewFlipper) findViewById(R.id.MainFlipper);
		_modeViews = new CalendarScrollView[] { (CalendarScrollView) findViewById(R.id.MainMonthView),
				(CalendarScrollView) findViewById(R.id.MainWeekView), (CalendarScrollView) findViewById(R.id.MainDayView) };
		_modeButtons = new Button[] { (Button) findViewById(R.id.MainMonthButton),
				(Button) findViewById(R.id.MainWeekButton), (Button) findViewById(R.id.MainDayButton) };
		// In landscape the month view shows the profile's number of weeks.
		((MonthScrollView) _modeViews[MONTH_MODE]).setFolded(isLandscape());
		_toggleView = new CalendarToggleView(this);
		showMode(HOME_MODE);

		_cm.addChangeListener(this);
		ExecutionQueue.defaultQueue().addEventListener(this);
		ExecutionQueue.defaultQueue().addProgressListener(this);
		TwitcalServer.defaultServer().addDownloadListener(this);
		_instance = this;
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * The widget's intents select a date, and an event's intent shows that event over the screen.
	 */
	private void handleIntent(Intent intent) {
		// An .ics file opened with the app goes through the inbox like a downloaded event.
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			TwitcalServer.defaultServer().importEventFromIntent(intent, getContentResolver());
			return;
		}
		if (intent == null || intent.getAction() == null || !intent.getAction().startsWith("com.pelvonia.hyperion.VIEW."))
			return;
		long date = intent.getLongExtra("com.pelvonia.hyperion.date", 0);
		if (date != 0)
			_cm.setSelectedDate(CalendarProfile.date(date));
		String uid = intent.getStringExtra("com.pelvonia.hyperion.event.uid");
		TwitcalEvent event = uid == null ? null : _cm.eventByUid(uid);
		if (event != null) {
			_eventDialog = new ViewEventDialog(this);
			_eventDialog.setEvent(event, intent.getLongExtra("com.pelvonia.hyperion.startDate", date));
			_eventDialog.show();
		}
	}

	/**
	 * Imports the events waiting in the inbox. A sender with no calendar yet is asked for one
	 * first; the import goes on when the choice comes back.
	 */
	private void importInbox() {
		TwitcalServer ts = TwitcalServer.defaultServer();
		if (_askingCalendar)
			return;
		for (Map<String, Object> dict = ts.nextInboxEventDict(); dict != null; dict = ts.nextInboxEventDict()) {
			String from = (String) dict.get("X-INFT-FROM");
			// A file opened with no account signed in goes into the current calendar.
			TwitcalCalendar calendar = from == null && ts.account() == null ? _cm.currentCalendar() : ts
					.calendarForEventDict(dict);
			if (calendar == null) {
				Intent intent = new Intent(this, ListCalendarActivity.class);
				// A file has no sender: it goes by the account's own name, as calendarForEventDict does.
				intent.putExtra("com.pelvonia.hyperion.event.from", from != null ? from : ts.account().username());
				intent.putExtra("com.pelvonia.hyperion.event.summary", (String) dict.get("SUMMARY"));
				startActivityForResult(intent, REQUEST_DOWNLOAD_CALENDAR);
				_askingCalendar = true;
				return;
			}
			_cm.importEventFromDictionary(dict, calendar);
			ts.removeInboxEventFile(dict);
		}
	}

	public void willDownload(TwitcalServer.DownloadEvent event) {
	}

	/**
	 * Called on the downloading thread, or on the UI thread for an opened file.
	 */
	public void didDownload(TwitcalServer.DownloadEvent event) {
		postUIOperation(new Runnable() {
			public void run() {
				importInbox();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_DOWNLOAD_CALENDAR) {
			_askingCalendar = false;
			String uid = data == null ? null : data.getStringExtra("com.pelvonia.hyperion.calendar.uid");
			if (resultCode == RESULT_OK && uid != null) {
				TwitcalServer.defaultServer().setCalendar(_cm.calendarByUid(uid),
						data.getStringExtra("com.pelvonia.hyperion.event.from"));
				importInbox();
			}
			return;
		}
		if (_eventDialog != null)
			ViewEventDialog.processViewEventActivityResult(this, _eventDialog.getEvent(), _eventDialog.getStartDate(),
					requestCode, resultCode, data);
	}

	public void addEvent(View view) {
		startAddEventActivity(this, CalendarManager.START_HOUR_BASED_ON_NOW);
	}

	public void openSettings(View view) {
		startActivity(new Intent(this, SettingMenuActivity.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requests that failed while away are tried again, and shared events are fetched.
		ExecutionQueue.retry();
		TwitcalServer.defaultServer().asynchronousDownloadEvents();
		if (_syncProgressDialogDisplayed)
			showSyncProgress();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
		CalendarManager.savePreferences(editor);
		AndroidServer.savePreferences(editor);
		editor.commit();
		// The queue, with the failed requests folded in, is kept on disk while the app is away.
		ExecutionQueue.prepareSleep();
	}

	@Override
	protected void onDestroy() {
		_cm.removeChangeListener(this);
		ExecutionQueue.defaultQueue().removeEventListener(this);
		ExecutionQueue.defaultQueue().removeProgressListener(this);
		TwitcalServer.defaultServer().removeDownloadListener(this);
		if (_instance == this)
			_instance = null;
		super.onDestroy();
	}

	/**
	 * Shows a calendar view; the others stop loading until they are shown again.
	 */
	private void showMode(int mode) {
		if (_toggleView.showing())
			_toggleView.hide();
		if (mode == _mode)
			return;
		if (_mode >= 0) {
			_previousModes.add(_mode);
			_modeViews[_mode].deactivate();
			_modeButtons[_mode].setSelected(false);
		}
		_mode = mode;
		_flipper.setInAnimation(null);
		_flipper.setOutAnimation(null);
		_flipper.setDisplayedChild(mode);
		_modeViews[mode].activate();
		_modeButtons[mode].setSelected(true);
		updateTitle();
	}

	private void updateTitle() {
		long date = _cm.selectedDate();
		String title;
		if (_mode == MONTH_MODE) {
			title = CalendarProfile.monthStringFromDate(date);
		} else if (_mode == WEEK_MODE) {
			Calendar calendar = CalendarProfile.calendar();
			calendar.setTimeInMillis(date);
			while (calendar.get(Calendar.DAY_OF_WEEK) != CalendarProfile.firstDayOfWeekInWeekView())
				calendar.add(Calendar.DATE, -1);
			title = CalendarProfile.weekStringFromDate(calendar.getTimeInMillis());
		} else {
			title = CalendarProfile.longDayStringFromDate(date);
		}
		((TextView) findViewById(R.id.MainTitleText)).setText(title);
	}

	public void setMonthMode(View view) {
		showMode(MONTH_MODE);
	}

	public void setWeekMode(View view) {
		showMode(WEEK_MODE);
	}

	/**
	 * Shows the day view of the selected date; a double tap on a date calls it too.
	 */
	public void setDayMode(View view) {
		showMode(DAY_MODE);
	}

	public void goToToday(View view) {
		_cm.setSelectedDate(_cm.today());
	}

	public void toggleCalendars(View view) {
		if (_toggleView.showing()) {
			_toggleView.hide();
		} else {
			ViewGroup titleBar = (ViewGroup) findViewById(R.id.MainTitleBar);
			_toggleView.show(titleBar, titleBar.indexOfChild(findViewById(R.id.MainCalendarsButton)) + 1, _flipper);
		}
	}

	/**
	 * An open calendar panel closes first; then the back-key setting decides.
	 */
	@Override
	public void onBackPressed() {
		if (_toggleView.showing()) {
			_toggleView.hide();
			return;
		}
		int behavior = getBackKeyBehavior();
		if (behavior == 0 && !_previousModes.isEmpty()) {
			int mode = _previousModes.remove(_previousModes.size() - 1);
			showMode(mode);
			// Going back is not itself a step to go back to.
			_previousModes.remove(_previousModes.size() - 1);
		} else if (behavior == 1 && _mode != HOME_MODE) {
			showMode(HOME_MODE);
		} else {
			finish();
		}
	}

	private void showSyncProgress() {
		if (_syncProgressDialog == null || !_syncProgressDialog.isShowing())
			_syncProgressDialog = ProgressDialog.show(this, null, getString(R.string.Syncing___), true, true);
	}

	private void endSyncProgress() {
		_syncProgressDialogDisplayed = false;
		if (_syncProgressDialog != null)
			_syncProgressDialog.dismiss();
		_syncProgressDialog = null;
	}

	/******************** ExecutionQueue listeners, called on its worker ********************/

	public void progressUpdated(final ExecutionQueue.ServerEvent event) {
		postUIOperation(new Runnable() {
			public void run() {
				if (_syncProgressDialog != null)
					_syncProgressDialog.setMessage(event.getServerName() + "\n" + event.getResourceName() + " ("
							+ event.getReadCount() + "/" + event.getTotalCount() + ")");
			}
		});
	}

	public void willSyncCalendar(ExecutionQueue.ServerEvent event) {
	}

	public void didSyncCalendar(ExecutionQueue.ServerEvent event) {
		postUIOperation(new Runnable() {
			public void run() {
				endSyncProgress();
			}
		});
	}

	public void authenticationFailed(ExecutionQueue.ServerEvent event) {
		postUIOperation(new Runnable() {
			public void run() {
				endSyncProgress();
				new AlertDialog.Builder(TwitcalMain.this).setMessage(R.string.Authenticationfailed_)
						.setPositiveButton(R.string.OK, null).show();
			}
		});
	}

	/******************** CalendarChangeListener ********************/

	public void dateChanged(CalendarManager.DateChangeEvent event) {
		updateTitle();
	}

	public void todayChanged(CalendarManager.DateChangeEvent event) {
	}

	public void initialized(CalendarManager.CalendarChangeEvent event) {
	}

	public void calendarUpdated(CalendarManager.CalendarChangeEvent event) {
	}

	public void calendarRemoved(CalendarManager.CalendarChangeEvent event) {
	}

	public void calendarChanged(CalendarManager.CalendarChangeEvent event) {
	}
}
