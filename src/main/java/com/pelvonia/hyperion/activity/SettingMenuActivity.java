/*
 * Shows the settings menu, where each row opens a separate settings screen. Each row's handler
 * presses the row's button, highlights the row and starts that row's activity. onResume clears
 * those highlights on return, and it adds or removes the system-calendar row depending on whether
 * AndroidServer reports any calendars. Four screens are started for a result, with request codes
 * 28 to 31, and a RESULT_OK from any of them closes this menu. onCreate finishes straight away
 * when no CalendarManager exists.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.client.AndroidServer;
import com.pelvonia.hyperion.client.GoogleServer;

import java.util.Locale;

public class SettingMenuActivity extends Activity {

	/**
	 * Help-page addresses; startGuideView uses the second one when the device language is Japanese
	 * and the first otherwise.
	 */
	private static final String GUIDE_URL = "http://www.product.example/support-android/";
	private static final String GUIDE_URL_JP = "http://www.product-jp.example/support-android/";
	
	/**
	 * The Evernote row is the anchor for placing the system-calendar row. The calendar row and its
	 * separator stay in these fields while detached, so a later resume can put them back.
	 */
	private View _evernoteSettingLayout;
	private View _androidCalendarLayout;
	private View _androidCalendarLayoutSeparator;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// When onCreate finished early, setContentView never ran and these fields are unset, so
		// this return keeps onResume from touching missing views.
		if (isFinishing())
			return;
		
		// Clears the selected background that a start handler set before leaving, so every row
		// looks unselected when the user comes back.
		findViewById(R.id.SettingMenuGeneralLayout).setBackgroundResource(0);
        findViewById(R.id.SettingMenuViewLayout).setBackgroundResource(0);
        findViewById(R.id.SettingMenuCalendarLayout).setBackgroundResource(0);
        findViewById(R.id.SettingMenuGoogleLayout).setBackgroundResource(0);
        findViewById(R.id.SettingMenuNewsLayout).setBackgroundResource(0);
        _evernoteSettingLayout.setBackgroundResource(0);
        
        AndroidServer as = AndroidServer.defaultServer();
        if (as != null && as.calendars() != null && as.calendars().size() > 0) {
        	// show the system calendar row right after the Evernote row
        	if (_androidCalendarLayout != null) {
        		// The row is inserted only while it is detached, because addView throws for a view
        		// that already has a parent. Inserting at idx + 1 and then idx + 2 puts the row
        		// directly under the Evernote row, with its separator under it.
        		if (_androidCalendarLayout.getParent() == null) {
        			ViewGroup vg = (ViewGroup)_evernoteSettingLayout.getParent();
        			int idx = vg.indexOfChild(_evernoteSettingLayout);
        			vg.addView(_androidCalendarLayout, idx + 1);
        			vg.addView(_androidCalendarLayoutSeparator, idx + 2);
        		}
        		_androidCalendarLayout.setBackgroundResource(0);
        	}
        } else if (_androidCalendarLayout.getParent() != null) {
        	ViewGroup vg = (ViewGroup)_androidCalendarLayout.getParent();
        	vg.removeView(_androidCalendarLayout);
        	vg.removeView(_androidCalendarLayoutSeparator);
        }
        findViewById(R.id.SettingMenuInfoLayout).setBackgroundResource(0);
	}

	public void startCalendarSetting(View v) {
		if (isFinishing())
			return;
		
		View button = findViewById(R.id.SettingMenuCalendarMoreButton);
		button.setPressed(true);
		findViewById(R.id.SettingMenuCalendarLayout).setBackgroundResource(R.color.menu_selected_background);
		Intent i = new Intent(SettingMenuActivity.this, ListCalendarActivity.class);
		// Tells ListCalendarActivity to run with its containable option turned off.
		i.putExtra("com.pelvonia.hyperion.calendar.containable", false);
		startActivity(i);
	}

	public void startNewsView(View v) {
		if (isFinishing())
			return;
		
		View button = findViewById(R.id.SettingMenuNewsMoreButton);
		button.setPressed(true);
		findViewById(R.id.SettingMenuNewsLayout).setBackgroundResource(R.color.menu_selected_background);
		startActivity(new Intent(SettingMenuActivity.this, NewsPageActivity.class));
	}

	public void startGeneralSetting(View v) {
		if (isFinishing())
			return;
		
		View button = findViewById(R.id.SettingMenuGeneralMoreButton);
		button.setPressed(true);
		findViewById(R.id.SettingMenuGeneralLayout).setBackgroundResource(R.color.menu_selected_background);
		// Request code 31; a RESULT_OK reply makes onActivityResult close this menu.
		startActivityForResult(new Intent(SettingMenuActivity.this, GeneralSettingActivity.class), 31);
	}
	
	public void startInfoView(View v) {
		if (isFinishing())
			return;		
		
		View button = findViewById(R.id.SettingMenuInfoMoreButton);
		button.setPressed(true);
		findViewById(R.id.SettingMenuInfoLayout).setBackgroundResource(R.color.menu_selected_background);
		startActivity(new Intent(SettingMenuActivity.this, InfoViewActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a CalendarManager there is nothing to configure, so the activity closes before
		// it loads any layout.
		if (CalendarManager.defaultCalendarManager() == null) {
			finish();
			return;
		}		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_menu);
		
		_evernoteSettingLayout = findViewById(R.id.SettingMenuEvernoteLayout);
		_androidCalendarLayout = findViewById(R.id.SettingMenuAndroidCalendarLayout);
		_androidCalendarLayoutSeparator = findViewById(R.id.SettingMenuAndroidCalendarSeparator);
	}

	public void startGoogleCalendarSetting(View v) {
		if (isFinishing())
			return;
		
		View button = findViewById(R.id.SettingMenuGoogleMoreButton);
		button.setPressed(true);
		findViewById(R.id.SettingMenuGoogleLayout).setBackgroundResource(R.color.menu_selected_background);
		// A signed-in Google account goes straight to its settings; otherwise the account screen
		// opens first. Either way the request code is 29.
		Class<?> dest  = GoogleServer.defaultServer().isSignedIn() ? GoogleSettingActivity.class : GoogleAccountActivity.class;
		startActivityForResult(new Intent(SettingMenuActivity.this, dest), 29);
	}
	
	public void startEvernoteSetting(View v) {
		if (isFinishing())
			return;
		
		View button = findViewById(R.id.SettingMenuEvernoteMoreButton);
		button.setPressed(true);
		findViewById(R.id.SettingMenuEvernoteLayout).setBackgroundResource(R.color.menu_selected_background);
		startActivityForResult(new Intent(SettingMenuActivity.this, EvernoteSettingActivity.class), 30);
	}
	public void startAndroidCalendarSetting(View v) {
		if (isFinishing())
			return;
		View button = findViewById(R.id.SettingMenuAndroidCalendarMoreButton);
		button.setPressed(true);
		_androidCalendarLayout.setBackgroundResource(R.color.menu_selected_background);
		startActivity(new Intent(SettingMenuActivity.this, AndroidCalendarsActivity.class));
			
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// close the menu when one of the settings screens reports a change
		if (resultCode == RESULT_OK && (requestCode == 29
				|| requestCode == 30
				|| requestCode == 31
				|| requestCode == 28)) {
			finish();
		} else
			super.onActivityResult(requestCode, resultCode, intent);
	}
	public void startViewSetting(View v)
	{
		if (isFinishing())
			return;
		View button = findViewById(R.id.SettingMenuViewMoreButton);
		button.setPressed(true);
		findViewById(R.id.SettingMenuViewLayout).setBackgroundResource(R.color.menu_selected_background);
		startActivityForResult(new Intent(SettingMenuActivity.this, ViewSettingActivity.class), 28);
	}

	public void startGuideView(View v)
	{
		if (isFinishing())
			return;

		String guideUrl;
		// Only the language codes are compared, so a Japanese locale with any country setting gets
		// the Japanese guide.
		if (Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage()))
		{
			guideUrl = GUIDE_URL_JP;
		}
		else guideUrl = GUIDE_URL;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(guideUrl));
		startActivity(i);
	}

}
