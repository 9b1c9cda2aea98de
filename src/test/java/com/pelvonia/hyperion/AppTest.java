package com.pelvonia.hyperion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Helpers the tests share: the app started as a device starts it, frames, touches. */
public final class AppTest {
	private AppTest() {
	}

	public static ActivityController<TwitcalMain> startMain() {
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-mdpi");
		forgetDatabase();
		ActivityController<TwitcalMain> main = Robolectric.buildActivity(TwitcalMain.class).setup();
		idle();
		return main;
	}

	/**
	 * Each test has its own files, but the manager keeps its database helper for the process;
	 * a test's start is a new process.
	 */
	public static void forgetDatabase() {
		try {
			java.lang.reflect.Field field = CalendarManager.class.getDeclaredField("_databaseHelper");
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work (AsyncTasks, the queue's worker) finish and post its results. */
	public static void settle() {
		for (int i = 0; i < 20; i++) {
			idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	/** Settles until the condition holds, for at most half a minute (a busy machine is slow). */
	public static void settleUntil(java.util.function.BooleanSupplier condition) {
		for (int i = 0; i < 30 && !condition.getAsBoolean(); i++)
			settle();
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Draws a frame, as the device does before the user can touch what it shows. */
	public static void draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Taps at screen coordinates; a second tap follows at once for a double tap. */
	public static void tap(Activity activity, float x, float y, boolean twice) {
		draw(activity);
		View root = activity.getWindow().getDecorView();
		for (int i = 0; i < (twice ? 2 : 1); i++) {
			if (i > 0)
				idleFor(100);
			long t = SystemClock.uptimeMillis();
			root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		idleFor(400);
	}

	public static TwitcalEvent addEvent(TwitcalCalendar calendar, String summary, long date, int hour) {
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		Map<String, Object> dict = cm.eventDictWithEvent(null, date, hour);
		dict.put("calendar", calendar.uid());
		dict.put("summary", summary);
		TwitcalEvent event = cm.updateEvent(null, dict, 0);
		idle();
		return event;
	}
}
