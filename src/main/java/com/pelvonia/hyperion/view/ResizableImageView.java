/*
 * Lets the user pick a crop of a bitmap at the event image aspect ratio. _matrix fits the bitmap
 * into the view, and _imageRect holds the bitmap's on-screen bounds. _frame uses the same view
 * coordinates and is kept inside _imageRect by move, which zoom also calls. Touches go to the
 * pinch detector first and drag only while no pinch is in progress. getResizedBitmap maps the
 * frame back through the inverted matrix to cut the bitmap.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ZoomControls;

import com.pelvonia.hyperion.calendar.TwitcalEvent;

/**
 * Shows a bitmap under a crop frame of the event image's aspect ratio. Pinching (or the zoom
 * controls) resizes the frame and dragging moves it; getResizedBitmap returns what the frame
 * covers.
 */
public class ResizableImageView extends View {
	/**
	 * Each zoom-in press makes the frame a quarter wider, and each zoom-out press multiplies its
	 * width by 1/1.25 = 0.8.
	 */
	private static final float ZOOM_STEP = 1.25f;

	private Bitmap _bitmap;
	private final Matrix _matrix = new Matrix();
	private final RectF _imageRect = new RectF();
	// The frame in view coordinates.
	private final RectF _frame = new RectF();
	private final Paint _framePaint = new Paint();
	private final ScaleGestureDetector _scaleDetector;
	private float _lastX, _lastY;

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_framePaint.setStyle(Paint.Style.STROKE);
		_framePaint.setStrokeWidth(3);
		_framePaint.setColor(0xFFF0C040);
		_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor());
				return true;
			}
		});
	}

	public void setZoomControls(ZoomControls controls) {
		controls.setOnZoomInClickListener(new OnClickListener() {
			public void onClick(View v) {
				zoom(ZOOM_STEP);
			}
		});
		controls.setOnZoomOutClickListener(new OnClickListener() {
			public void onClick(View v) {
				zoom(1 / ZOOM_STEP);
			}
		});
	}

	public void setBitmap(Bitmap bitmap) {
		_bitmap = bitmap;
		// Emptying the frame makes layoutImage size and centre a fresh one for the new bitmap.
		_frame.setEmpty();
		layoutImage();
		invalidate();
	}

	/**
	 * Recycling frees the pixels, and the null makes onDraw skip drawing afterwards.
	 */
	public void clearBitmap() {
		if (_bitmap != null)
			_bitmap.recycle();
		_bitmap = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		_frame.setEmpty();
		layoutImage();
	}

	/**
	 * Fits the bitmap into the view, and the frame, as large as it can be, into the bitmap.
	 */
	private void layoutImage() {
		// Before the first layout the view has no size, so fitting waits for onSizeChanged.
		if (_bitmap == null || getWidth() == 0 || getHeight() == 0)
			return;
		_imageRect.set(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
		// CENTER scales uniformly and centres: a 1000x500 bitmap in a 400x400 view becomes 400x200
		// with its top at 100.
		_matrix.setRectToRect(_imageRect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		_matrix.mapRect(_imageRect);
		if (_frame.isEmpty()) {
			// In that 400x200 image, an aspect ratio above 2 gives a frame 400 wide, and a lower
			// one gives a frame 200 high.
			float width = Math.min(_imageRect.width(), _imageRect.height() * TwitcalEvent.IMAGE_ASPECTS);
			_frame.set(0, 0, width, width / TwitcalEvent.IMAGE_ASPECTS);
			_frame.offset(_imageRect.centerX() - _frame.centerX(), _imageRect.centerY() - _frame.centerY());
		}
	}

	private void zoom(float factor) {
		float width = _frame.width() * factor;
		float maxWidth = Math.min(_imageRect.width(), _imageRect.height() * TwitcalEvent.IMAGE_ASPECTS);
		// The width is capped at what fits in the image and kept at 48 or more, unless the image
		// is narrower: a 100-wide frame zoomed by 0.4 gives 40, which is raised to 48.
		width = Math.max(Math.min(width, maxWidth), Math.min(48, maxWidth));
		float cx = _frame.centerX(), cy = _frame.centerY();
		_frame.set(cx - width / 2, cy - width / TwitcalEvent.IMAGE_ASPECTS / 2, cx + width / 2,
				cy + width / TwitcalEvent.IMAGE_ASPECTS / 2);
		// Resizing about the centre can push an edge outside the image, and a zero move shifts it
		// back in.
		move(0, 0);
	}

	/**
	 * Moves the frame, keeping it inside the image.
	 */
	private void move(float dx, float dy) {
		_frame.offset(dx, dy);
		// On each axis, the shift is the overflow on the low side minus the overflow on the high
		// side: a frame left of 10 against an image left of 20 moves right by 10.
		_frame.offset(Math.max(0, _imageRect.left - _frame.left) - Math.max(0, _frame.right - _imageRect.right),
				Math.max(0, _imageRect.top - _frame.top) - Math.max(0, _frame.bottom - _imageRect.bottom));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_scaleDetector.onTouchEvent(event);
		// While a pinch runs, movement is left to the detector so two fingers do not also drag.
		if (event.getAction() == MotionEvent.ACTION_MOVE && !_scaleDetector.isInProgress())
			move(event.getX() - _lastX, event.getY() - _lastY);
		// The position is stored on every event, including DOWN, so the first MOVE measures from
		// where the finger landed.
		_lastX = event.getX();
		_lastY = event.getY();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_bitmap == null)
			return;
		canvas.drawBitmap(_bitmap, _matrix, null);
		canvas.drawRect(_frame, _framePaint);
	}

	/**
	 * The part of the bitmap under the frame, at the bitmap's own resolution.
	 */
	public Bitmap getResizedBitmap() {
		Matrix inverse = new Matrix();
		_matrix.invert(inverse);
		RectF source = new RectF(_frame);
		inverse.mapRect(source);
		// Rounding can land a pixel outside the bitmap, so the origin is clamped at 0 and the size
		// to what remains, with at least 1 pixel each way.
		int left = Math.max(0, Math.round(source.left));
		int top = Math.max(0, Math.round(source.top));
		int width = Math.max(1, Math.min(_bitmap.getWidth() - left, Math.round(source.width())));
		int height = Math.max(1, Math.min(_bitmap.getHeight() - top, Math.round(source.height())));
		return Bitmap.createBitmap(_bitmap, left, top, width, height);
	}
}
