package com.pelvonia.hyperion.activity;

import android.app.Activity;

/**
 * Opened by the alarms that CalendarManager arms.
 */
public class AlarmActivity extends Activity {
}
