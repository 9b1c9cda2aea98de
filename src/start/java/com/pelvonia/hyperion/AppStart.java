package com.pelvonia.hyperion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host: starts the app under Robolectric, as a device would. It opens the launcher activity
 * (or -Dactivity), runs the -Dsteps a user would take, then writes a PNG of the screen
 * (-Dpng) and prints the texts of the visible views. Activities the app starts are opened in
 * turn, and their results go back to their callers.
 *
 * Steps, separated by ';': click:TEXT, longclick:TEXT, type:TEXT=VALUE (TEXT is a view's text,
 * hint, content description or id name), tap:X,Y, doubletap:X,Y, swipe:X1,Y1,X2,Y2, menu:TITLE,
 * date:YYYY-MM-DD and time:HH:MM (set the open picker dialog and press OK), answer:URI (what an
 * activity outside the app returns to its caller: a URI, or extras as NAME=VALUE,...), http:METHOD
 * URL [JSON] (a web client's request), server:stop|start (the Google replacement),
 * evernote:food|TITLE|yyyy-MM-dd HH:mm, evernote:note|TITLE|TEXT|TAGS (another Evernote client saves a
 * note), evernote:notes (what the Evernote replacement holds), tapi:FROM|TO|SUMMARY|yyyy-MM-dd HH:mm
 * (another account shares an event), view:URI (a calendar file opened with the app), inbox:NAME (the events waiting in an
 * inbox of the app's server), mails (the mails it has sent), widget (the home-screen widget), query:URI[|COLUMNS] (another app
 * reads a provider), alarms (list the armed alarms), fire (the
 * system fires the next alarm), notification (tap the newest notification), back, wait:MILLIS,
 * show (print the screen at that point).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = { ShadowWidgetHost.class, AppStart.ShadowCaller.class })
public class AppStart {
	private final List<ActivityController<? extends Activity>> _stack = new ArrayList<>();
	private final List<Integer> _requestCodes = new ArrayList<>();
	// The activity that asked for each one's result; results wait until their caller resumes.
	private final List<Activity> _callers = new ArrayList<>();
	private final List<Object[]> _results = new ArrayList<>();
	private final java.util.Set<Activity> _createdOnly = new java.util.HashSet<>();
	// The last request the app made of an activity outside it, which answer: replies to.
	private Activity _outsideCaller;
	private int _outsideRequestCode = -1;

	/** The system's record of which activity asked for a result, in the order they asked. */
	@org.robolectric.annotation.Implements(android.app.Instrumentation.class)
	public static class ShadowCaller extends org.robolectric.shadows.ShadowInstrumentation {
		static final List<Object[]> callers = new ArrayList<>();

		/** Takes the activity that started an intent like this one, first come first. */
		static Activity callerOf(Intent intent) {
			for (Object[] call : callers)
				if (((Intent) call[0]).filterEquals(intent) && callers.remove(call))
					return (Activity) call[1];
			return null;
		}

		@Override
		@org.robolectric.annotation.Implementation
		protected android.app.Instrumentation.ActivityResult execStartActivity(android.content.Context who,
				android.os.IBinder contextThread, android.os.IBinder token, Activity target, Intent intent,
				int requestCode, android.os.Bundle options) {
			callers.add(new Object[] { intent, target });
			return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
		}
	}

	@Test
	public void start() throws Exception {
		RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "w360dp-h640dp-mdpi"));
		String name = System.getProperty("activity", "");
		Intent intent;
		if (name.isEmpty()) {
			intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		} else {
			intent = new Intent();
			intent.setClassName(RuntimeEnvironment.getApplication(), name.contains(".") ? name
					: "com.pelvonia.hyperion.activity." + name);
		}
		deviceCalendars();
		startServers();
		open(intent, -1, null);
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.trim().isEmpty())
				continue;
			System.out.println("> " + step.trim());
			run(step.trim());
			settle();
		}
		show();
	}

	/**
	 * The device's own calendars: -Ddevice.calendars="Home;Work" and
	 * -Ddevice.events="Home|Dinner|2026-12-19 19:00;..." (one hour each).
	 */
	private static void deviceCalendars() throws Exception {
		Robolectric.setupContentProvider(devicehost.CalendarProvider.class, devicehost.CalendarProvider.AUTHORITY);
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		List<String> names = new ArrayList<>();
		int[] colors = { 0xFF2E7DD8, 0xFFD83A2E, 0xFF2E9E3E, 0xFFF08C00 };
		for (String name : System.getProperty("device.calendars", "").split(";")) {
			if (name.isEmpty())
				continue;
			android.content.ContentValues values = new android.content.ContentValues();
			values.put("calendar_displayName", name);
			values.put("calendar_color", colors[names.size() % colors.length]);
			values.put("account_type", "LOCAL");
			resolver.insert(android.net.Uri.parse("content://com.android.calendar/calendars"), values);
			names.add(name);
		}
		// And its contacts: -Ddevice.contacts="Ann|ann@example.com;...", ids from 1.
		Robolectric.setupContentProvider(devicehost.ContactsProvider.class, devicehost.ContactsProvider.AUTHORITY);
		for (String contact : System.getProperty("device.contacts", "").split(";")) {
			if (contact.isEmpty())
				continue;
			String[] p = contact.split("\\|");
			android.content.ContentValues values = new android.content.ContentValues();
			values.put("display_name", p[0]);
			android.net.Uri uri = resolver.insert(android.net.Uri.parse("content://com.android.contacts/contacts"), values);
			values = new android.content.ContentValues();
			values.put("contact_id", uri.getLastPathSegment());
			values.put("data1", p[1]);
			resolver.insert(android.net.Uri.parse("content://com.android.contacts/data/emails"), values);
		}
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (String event : System.getProperty("device.events", "").split(";")) {
			if (event.isEmpty())
				continue;
			String[] p = event.split("\\|");
			long start = format.parse(p[2]).getTime();
			android.content.ContentValues values = new android.content.ContentValues();
			values.put("calendar_id", names.indexOf(p[0]) + 1);
			values.put("_sync_id", "device-" + start);
			values.put("title", p[1]);
			values.put("dtstart", start);
			values.put("dtend", start + 3600000L);
			resolver.insert(android.net.Uri.parse("content://com.android.calendar/events"), values);
		}
	}

	private servers.GoogleCalendarServer _google;
	private servers.EvernoteService _evernote;
	private servers.TapiServer _tapi;
	private servers.NewsFeedServer _news;
	private int _widgetId;
	// The widget on the home screen: after widget, click: and longclick: find its views first.
	private View _widget;
	private boolean _onHome;

	/**
	 * Another Evernote client saves a note: evernote:food|TITLE|yyyy-MM-dd HH:mm for a meal, or
	 * evernote:note|TITLE|TEXT|TAG,TAG.
	 */
	private void evernoteNote(String arg) throws Exception {
		String[] p = arg.split("\\|");
		com.evernote.edam.type.Note note = new com.evernote.edam.type.Note();
		note.setTitle(p[1]);
		note.setAttributes(new com.evernote.edam.type.NoteAttributes());
		if (p[0].equals("food")) {
			note.getAttributes().setContentClass("evernote.food.meal");
			note.setCreated(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(p[2]).getTime());
			note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><en-note><div>" + p[1] + "</div></en-note>");
		} else {
			note.setCreated(System.currentTimeMillis());
			note.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><en-note><div>" + p[2] + "</div></en-note>");
			note.setTagNames(java.util.Arrays.asList(p[3].split(",")));
		}
		_evernote.save(note);
	}

	/** What the Evernote replacement holds. */
	private void evernoteNotes() {
		for (com.evernote.edam.type.Note note : _evernote.notes())
			System.out.println("note: " + note.getTitle() + " tags=" + note.getTagNames() + " notebook=" + note.getNotebookGuid());
	}

	/**
	 * The replacements for the outside servers, on 127.0.0.1, with the settings that point the
	 * app at them; and the device's Google accounts (-Daccounts=a@example.com,...).
	 */
	private void startServers() throws Exception {
		_google = new servers.GoogleCalendarServer().start(Integer.getInteger("google.port", 18081));
		System.setProperty("google.calendar.rootUrl", _google.rootUrl());
		_evernote = new servers.EvernoteService().start(Integer.getInteger("evernote.port", 18082));
		System.setProperty("evernote.host", _evernote.host());
		_tapi = new servers.TapiServer().start(Integer.getInteger("twitcal.port", 18083));
		System.setProperty("twitcal.server", _tapi.base());
		_news = new servers.NewsFeedServer(new java.io.File("stubs/servers/news")).start(Integer.getInteger("news.port", 18084));
		System.setProperty("news.feed", _news.feedUrl());
		for (String name : System.getProperty("accounts", "").split(","))
			if (!name.isEmpty())
				shadowOf(android.accounts.AccountManager.get(RuntimeEnvironment.getApplication()))
						.addAccount(new android.accounts.Account(name, "com.google"));
	}

	/** A web client's request: http:METHOD URL [JSON body]; it prints the reply. */
	private static void http(String arg) throws Exception {
		String[] p = arg.split(" ", 3);
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(p[1]).openConnection();
		c.setRequestProperty("Authorization", "Bearer web");
		c.setRequestProperty("Content-Type", "application/json");
		if (p[0].equals("PATCH")) {
			c.setRequestMethod("POST");
			c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
		} else {
			c.setRequestMethod(p[0]);
		}
		if (p.length > 2) {
			c.setDoOutput(true);
			c.getOutputStream().write(p[2].getBytes("UTF-8"));
		}
		int status = c.getResponseCode();
		java.io.InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		System.out.println(status + " " + (in == null ? "" : new String(in.readAllBytes(), "UTF-8")));
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode, Activity caller) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
		// Only the first activity of the task is its root.
		shadowOf(controller.get()).setIsTaskRoot(_stack.isEmpty());
		// One that finishes in onCreate is not started or resumed, as on a device.
		controller.create();
		if (!controller.get().isFinishing())
			controller.start().postCreate(null).resume().visible();
		else
			_createdOnly.add(controller.get());
		_stack.add(controller);
		_requestCodes.add(requestCode);
		_callers.add(caller);
		settle();
	}

	private Activity top() {
		return _stack.get(_stack.size() - 1).get();
	}

	/** Lets the main looper and background work run, then follows started and finished activities. */
	private void settle() throws Exception {
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// A device draws a frame, not of a finishing activity; views that lay out their touch
		// areas while drawing need it.
		if (!_stack.isEmpty() && !top().isFinishing()) {
			View root = top().getWindow().getDecorView();
			if (root.getWidth() > 0)
				root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		while (!_stack.isEmpty()) {
			Activity activity = top();
			ShadowActivity shadow = shadowOf(activity);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				int requestCode = -1;
				Activity caller = null;
				ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
				if (forResult != null && forResult.intent.filterEquals(next)) {
					shadow.getNextStartedActivityForResult();
					requestCode = forResult.requestCode;
					caller = ShadowCaller.callerOf(next);
				}
				ComponentName component = next.getComponent();
				if (component != null && component.getPackageName().equals(activity.getPackageName())) {
					// A singleTop activity on top gets the intent itself.
					if (activity.getClass().getName().equals(component.getClassName()) && activity.getPackageManager()
							.getActivityInfo(component, 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP)
					{
						_stack.get(_stack.size() - 1).newIntent(next);
						settle();
					} else
						open(next, requestCode, caller);
				} else {
					System.out.println("(started outside the app: " + next + (next.getExtras() != null ? " " + next.getExtras() : "") + ")");
					_outsideCaller = caller;
					_outsideRequestCode = requestCode;
				}
				continue;
			}
			if (activity.isFinishing()) {
				int requestCode = _requestCodes.remove(_requestCodes.size() - 1);
				Activity caller = _callers.remove(_callers.size() - 1);
				if (requestCode >= 0)
					_results.add(new Object[] { caller, requestCode, shadow.getResultCode(), shadow.getResultIntent() });
				ActivityController<? extends Activity> done = _stack.remove(_stack.size() - 1);
				if (!_createdOnly.remove(activity))
					done.pause().stop();
				done.destroy();
				System.out.println("(" + activity.getClass().getSimpleName() + " finished)");
				if (_stack.isEmpty())
					break;
				ActivityController<? extends Activity> previous = _stack.get(_stack.size() - 1);
				for (Object[] result : new ArrayList<>(_results))
					if (result[0] == previous.get() && _results.remove(result))
						callOnActivityResult(previous.get(), (Integer) result[1], (Integer) result[2], (Intent) result[3]);
				previous.resume();
				shadowOf(Looper.getMainLooper()).idle();
				continue;
			}
			break;
		}
	}

	private static void callOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
			throws Exception {
		java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class,
				Intent.class);
		m.setAccessible(true);
		m.invoke(activity, requestCode, resultCode, data);
	}

	private void run(String step) throws Exception {
		String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
		String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
		Activity activity = _stack.isEmpty() ? null : top();
		switch (verb) {
		case "click":
		case "longclick": {
			View view = _onHome ? find(_widget, arg) : null;
			// A tap on the widget sends its pending intent, which opens the app.
			_onHome = false;
			clickOn(view != null ? view : find(arg), verb.equals("longclick"));
			break;
		}
		case "type": {
			int eq = arg.indexOf('=');
			((TextView) find(arg.substring(0, eq))).setText(arg.substring(eq + 1));
			break;
		}
		case "tap":
		case "doubletap": {
			String[] p = arg.split(",");
			float x = Float.parseFloat(p[0]), y = Float.parseFloat(p[1]);
			touch(x, y, x, y);
			if (verb.equals("doubletap")) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				touch(x, y, x, y);
			} else {
				// A single tap is confirmed once the double-tap timeout has passed.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getDoubleTapTimeout()));
			}
			break;
		}
		case "swipe": {
			String[] p = arg.split(",");
			touch(Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]));
			break;
		}
		case "menu": {
			RoboMenu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			activity.onPrepareOptionsMenu(menu);
			MenuItem chosen = null;
			for (int i = 0; i < menu.size(); i++)
				if (arg.contentEquals(menu.getItem(i).getTitle()))
					chosen = menu.getItem(i);
			if (chosen == null)
				throw new IllegalArgumentException("no menu item " + arg);
			activity.onOptionsItemSelected(chosen);
			break;
		}
		case "back": {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
				dialog.onBackPressed();
			else
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		}
		case "date":
		case "time": {
			// Sets the picker of the open dialog and presses its OK, or else the screen's picker.
			Dialog shown = ShadowDialog.getLatestDialog();
			boolean inDialog = shown != null && shown.isShowing();
			View root = inDialog ? shown.getWindow().getDecorView() : activity.getWindow().getDecorView();
			String[] p = arg.split("[-:]");
			if (verb.equals("date"))
				((android.widget.DatePicker) findType(root, android.widget.DatePicker.class))
						.updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
			else {
				android.widget.TimePicker picker = (android.widget.TimePicker) findType(root, android.widget.TimePicker.class);
				picker.setHour(Integer.parseInt(p[0]));
				picker.setMinute(Integer.parseInt(p[1]));
			}
			if (inDialog)
				((android.app.AlertDialog) shown).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			break;
		}
		case "view": {
			// The user opens a calendar file with the app (view:URI); settle opens it as the system would.
			Intent view = new Intent(Intent.ACTION_VIEW);
			view.setDataAndType(android.net.Uri.parse(arg), "text/calendar");
			view.setClassName(activity, "com.pelvonia.hyperion.activity.TwitcalMain");
			RuntimeEnvironment.getApplication().startActivity(view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			break;
		}
		case "tapi": {
			// Another account shares an event: tapi:FROM|TO|SUMMARY|yyyy-MM-dd HH:mm (one hour).
			String[] p = arg.split("\\|");
			java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			long start = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(p[3]).getTime();
			_tapi.deliver(p[0], p[1], "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:" + java.util.UUID.randomUUID()
					+ "\r\nDTSTART:" + utc.format(new java.util.Date(start)) + "\r\nDTEND:"
					+ utc.format(new java.util.Date(start + 3600000L)) + "\r\nSUMMARY:" + p[2]
					+ "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
			break;
		}
		case "mails":
			// The mails the app's server has sent.
			for (String mail : _tapi.mails())
				System.out.println("mail to " + mail);
			break;
		case "inbox":
			// What waits in an inbox of the app's server.
			for (String ics : _tapi.inboxEvents(arg))
				System.out.println(ics.replaceAll("(?s).*?(SUMMARY:[^\r\n]*).*?(X-INFT-FROM:[^\r\n]*).*", "$1 $2")
						.replaceAll("(?s).*?(X-INFT-FROM:[^\r\n]*).*?(SUMMARY:[^\r\n]*).*", "$2 $1"));
			break;
		case "evernote":
			if (arg.equals("notes"))
				evernoteNotes();
			else
				evernoteNote(arg);
			break;
		case "http":
			http(arg);
			break;
		case "server":
			// server:stop or server:start, for the Google Calendar replacement.
			if (arg.equals("stop"))
				_google.stop();
			else
				_google.start(Integer.getInteger("google.port", 18081));
			break;
		case "answer": {
			// What the outside activity gives back: RESULT_OK with the given URI, or with extras
			// given as name=value,...
			Intent data = new Intent();
			if (arg.contains("://"))
				data.setData(android.net.Uri.parse(arg));
			else
				for (String pair : arg.split(","))
					data.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			callOnActivityResult(_outsideCaller, _outsideRequestCode, Activity.RESULT_OK, data);
			break;
		}
		case "widget": {
			// The home screen: the widget is added the first time, the services the app started
			// run, and the widget's texts print and its picture goes to target/widget.png.
			org.robolectric.shadows.ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager
					.getInstance(activity));
			if (_widgetId == 0)
				_widgetId = widgets.createWidget(com.pelvonia.hyperion.appwidget.SnapCalWidget.class, R.layout.appwidget);
			ShadowWidgetHost.runStartedServices();
			View widget = _widget = widgets.getViewFor(_widgetId);
			_onHome = true;
			widget.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY));
			widget.layout(0, 0, 360, 96);
			System.out.println("== widget");
			printWidget(widget);
			Bitmap bitmap = Bitmap.createBitmap(360, 96, Bitmap.Config.ARGB_8888);
			widget.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			break;
		}
		case "query": {
			// Another app reads a provider: query:URI or query:URI|COLUMN,COLUMN.
			String[] p = arg.split("\\|");
			try (android.database.Cursor c = activity.getContentResolver().query(android.net.Uri.parse(p[0]),
					p.length > 1 ? p[1].split(",") : null, null, null, null)) {
				System.out.println(String.join(" | ", c.getColumnNames()));
				while (c.moveToNext()) {
					List<String> row = new ArrayList<>();
					for (int i = 0; i < c.getColumnCount(); i++)
						row.add(c.getString(i));
					System.out.println(String.join(" | ", row));
				}
			}
			break;
		}
		case "alarms":
			for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms())
				System.out.println("alarm at " + new java.util.Date(alarm.triggerAtTime) + " -> "
						+ shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
			break;
		case "fire": {
			// The system fires the next alarm and starts what it holds.
			org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = alarmManager().getNextScheduledAlarm();
			open(shadowOf(alarm.operation).getSavedIntent(), -1, null);
			break;
		}
		case "notification": {
			// The user taps the newest notification.
			List<android.app.Notification> all = shadowOf((android.app.NotificationManager) activity
					.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
			open(shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent(), -1, null);
			break;
		}
		case "wait":
			// The main looper's clock moves on by the whole time (posted and delayed work on the main
			// thread runs); the wall clock is the machine's, and background threads get up to 2 s.
			Thread.sleep(Math.min(2000, Long.parseLong(arg)));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
			break;
		case "show":
			show();
			break;
		default:
			throw new IllegalArgumentException("unknown step " + step);
		}
	}

	private static org.robolectric.shadows.ShadowAlarmManager alarmManager() {
		return shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.ALARM_SERVICE));
	}

	private void touch(float x1, float y1, float x2, float y2) {
		View root = top().getWindow().getDecorView();
		long t = android.os.SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 5; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 8, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5,
					y1 + (y2 - y1) * i / 5, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	private static void clickOn(View view, boolean longClick) {
		if (longClick) {
			view.performLongClick();
			return;
		}
		// The nearest view that takes clicks gets it; a list row without one goes through its list.
		View target = view;
		while (target != null && !target.hasOnClickListeners() && !(parentOf(target) instanceof AdapterView<?>))
			target = parentOf(target);
		if (target == null) {
			view.performClick();
		} else if (target.hasOnClickListeners()) {
			target.performClick();
		} else {
			AdapterView<?> list = (AdapterView<?>) parentOf(target);
			int position = list.getPositionForView(target);
			list.performItemClick(target, position, list.getItemIdAtPosition(position));
		}
	}

	private static View findType(View view, Class<?> type) {
		if (type.isInstance(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findType(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static View parentOf(View view) {
		return view.getParent() instanceof View ? (View) view.getParent() : null;
	}

	private View find(String text) {
		List<View> roots = new ArrayList<>();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			roots.add(dialog.getWindow().getDecorView());
		roots.add(top().getWindow().getDecorView());
		for (View root : roots) {
			View found = root.isShown() ? find(root, text) : null;
			if (found != null)
				return found;
		}
		throw new IllegalArgumentException("nothing shows " + text);
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (matches(view, text))
			return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static boolean matches(View view, String text) {
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			if (text.contentEquals(tv.getText()) || (tv.getHint() != null && text.contentEquals(tv.getHint())))
				return true;
		}
		if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription()))
			return true;
		if (view.getId() > 0) {
			try {
				return text.equals(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
			}
		}
		return false;
	}

	private void show() throws Exception {
		if (_stack.isEmpty()) {
			System.out.println("== the app has closed");
			return;
		}
		Activity activity = top();
		System.out.println("== " + activity.getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		print(root, "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		boolean dialogShown = dialog != null && dialog.isShowing();
		if (dialogShown) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView(), "");
		}
		for (android.app.Notification n : shadowOf((android.app.NotificationManager) activity
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications())
			System.out.println("== notification: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null)
			System.out.println("== toast: " + toast);

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		if (dialogShown) {
			View d = dialog.getWindow().getDecorView();
			canvas.drawColor(0x80000000);
			canvas.save();
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		String png = System.getProperty("png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to " + png);
	}

	private static void printWidget(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		else if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null)
			System.out.println("<" + view.getResources().getResourceEntryName(view.getId()) + " picture>");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			printWidget(((ViewGroup) view).getChildAt(i));
	}

	private static void print(View view, String indent) {
		// Views scrolled out of sight, such as the neighbouring calendar pages, are left out;
		// Robolectric's WebView has no size.
		if (!view.isShown() || !(view instanceof android.webkit.WebView || view.getGlobalVisibleRect(new android.graphics.Rect())))
			return;
		String line = null;
		if (view instanceof EditText) {
			line = "[" + ((EditText) view).getText() + "]";
		} else if (view instanceof CompoundButton) {
			line = (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + ((TextView) view).getText();
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line = ((TextView) view).getText().toString();
		} else if (view instanceof android.webkit.WebView) {
			// A page in Robolectric's WebView is loaded but not drawn: its address and the title show.
			line = "web page: " + shadowOf((android.webkit.WebView) view).getLastLoadedUrl() + " \""
					+ ((Activity) view.getContext()).getTitle() + "\"";
		} else if (view.getContentDescription() != null) {
			line = "<" + view.getContentDescription() + ">";
		}
		if (line != null)
			System.out.println(indent + line.replace("\n", "\n" + indent) + (view.isSelected() ? "  *" : ""));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), indent + (line != null ? "  " : ""));
		}
	}
}
