/*
 * Loads an image, lets the user scale it in a ResizableImageView and returns the result as a PNG
 * file. The source is the file path in EXTRAS_IMAGE_FILEPATH or, if that is absent or fails to
 * load, the intent's data URI; with neither it finishes with RESULT_CANCELED. endEdit writes the
 * resized bitmap to a new temp file in the image folder and sends its path back under the same
 * extra in the incoming intent.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ZoomControls;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.view.ResizableImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageResizeActivity extends Activity {

	/**
	 * Same key carries the input path in and the written file's path out.
	 */
	public static final String EXTRAS_IMAGE_FILEPATH = "com.pelvonia.hyperion.imageFile";
	
	private static final String TAG = "SnapCal.ResizeImage";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_resize);
		Bitmap proto = null;
		String bitmapFile = getIntent().getStringExtra(EXTRAS_IMAGE_FILEPATH);
		if (bitmapFile != null) {
			Log.d(TAG, "bitmap file is " + bitmapFile + " (length=" + new File(bitmapFile).length() + ")");
			proto = TwitcalEvent.loadBitmap(bitmapFile);
		}
		if (proto == null) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				try {
					proto = TwitcalEvent.loadBitmap(uri, getContentResolver());
				} catch (IOException e) {
					Log.e(TAG, "failed to load bitmap", e);
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
			}
		}
		if (proto == null) {
			Log.e(TAG, "failed to load bitmap");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		ResizableImageView imageView = (ResizableImageView)findViewById(R.id.ImageResizeView);
		ZoomControls controls = (ZoomControls)findViewById(R.id.ImageResizeZoomControls);

		// On API 8 and later the zoom controls are removed from the layout; older versions hand
		// them to the view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			((ViewGroup)controls.getParent()).removeView(controls);
		} else {
			imageView.setZoomControls(controls);
		}
		imageView.setBitmap(proto);
	}
	
	@Override
	protected void onDestroy() {
		ResizableImageView imageView = (ResizableImageView)findViewById(R.id.ImageResizeView);
		// Releases the view's bitmap when the screen goes away.
		imageView.clearBitmap();
		super.onDestroy();
	}

	public void cancelEdit(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void endEdit(View v) {
		// Stops a repeated press from writing a second file.
		if (isFinishing()) {
			return;
		}
		ResizableImageView imageView = (ResizableImageView)findViewById(R.id.ImageResizeView);
		Bitmap bitmap = imageView.getResizedBitmap();
		File bitmapFile = null;
		try {
			// Unique "tmp…png" name in the image folder; the file is not deleted here, the caller
			// receives its path.
			bitmapFile = File.createTempFile("tmp", ".png", CalendarManager.imageFolder());
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(bitmapFile));
			// PNG is lossless, so Android ignores the quality value of 50.
			bitmap.compress(Bitmap.CompressFormat.PNG, 50, bos);
			bos.close();
			Log.d(TAG, "image written to " + bitmapFile.getAbsolutePath() + " (size=" + bitmapFile.length() + ")");
		} catch (IOException e) {
			Log.e(TAG, (bitmapFile == null ? "fail to create bitmap file" : "fail to write bitmap file, " + bitmapFile.getAbsolutePath()), e);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The incoming intent is reused, so the caller's extras come back along with the new path.
		Intent intent = getIntent();
		intent.putExtra(EXTRAS_IMAGE_FILEPATH, bitmapFile.getAbsolutePath());
		setResult(RESULT_OK, intent);
		finish();
	}
}
