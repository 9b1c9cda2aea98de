/*
 * Shows one event's title and image full-screen, finding the event by the uid in the launching
 * intent. onCreate looks up the event and sets the title. onResume loads the bitmap and onPause
 * recycles it, so the image is held only while the activity is in the foreground. The activity
 * closes itself in three cases: the uid is missing, no event matches the uid, or the event yields
 * no image.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

public class ViewImageActivity extends Activity
{
	private TwitcalEvent _event;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_image);

    	CalendarManager cm = CalendarManager.defaultCalendarManager();
    	Intent i = getIntent();

    	String uid = i.getStringExtra("com.pelvonia.hyperion.event.uid");
    	// An absent or empty uid leaves nothing to look up, so the activity closes before asking
    	// the calendar manager.
    	if (uid == null || uid.length() == 0)
    	{
    		finish();
    		return;
    	}
    	_event = cm.eventByUid(uid);
    	if (_event == null)
    	{
    		finish();
    		return;
    	}

    	TextView title = (TextView) findViewById(R.id.ViewImageTitleText);
    	title.setText(_event.summary());
    }
	
	@Override protected void onPause()
	{
		super.onPause();

		ImageView imageView = (ImageView) findViewById(R.id.ViewImageView);
		// Recycling frees the bitmap's pixel memory at once, and clearing the drawable afterwards
		// keeps the view from ever drawing a recycled bitmap; onResume loads a fresh one.
		if (imageView != null && imageView.getDrawable() != null)
		{
			((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
			imageView.setImageDrawable(null);
		}
	}

	@Override protected void onResume()
	{
		super.onResume();

		// A null bitmap means there is nothing to show, so the activity closes instead of
		// displaying an empty view.
		Bitmap imageBitmap = _event.loadImage();
		if (imageBitmap == null)
		{
			finish();
			return;
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.ViewImageView);

		imageView.setImageBitmap(imageBitmap);
	}
}
