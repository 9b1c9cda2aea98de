package com.pelvonia.hyperion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to another position while a drop listener is set. The
 * listener gets the row's old and new positions when the finger lifts.
 */
public class DraggableListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener _dropListener;
	private int _dragFrom = INVALID_POSITION;
	private View _draggedRow;

	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * null turns dragging off.
	 */
	public void setDropListener(DropListener listener) {
		_dropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (_dropListener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			_dragFrom = pointToPosition((int) event.getX(), (int) event.getY());
			if (_dragFrom != INVALID_POSITION) {
				_draggedRow = getChildAt(_dragFrom - getFirstVisiblePosition());
				_draggedRow.setAlpha(0.5f);
				return true;
			}
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (_dragFrom == INVALID_POSITION)
			return super.onTouchEvent(event);
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int from = _dragFrom;
			_dragFrom = INVALID_POSITION;
			_draggedRow.setAlpha(1f);
			int to = pointToPosition((int) event.getX(), (int) event.getY());
			// Above the first row or below the last one drops at that end.
			if (to == INVALID_POSITION)
				to = event.getY() < 0 ? 0 : getCount() - 1;
			if (action == MotionEvent.ACTION_UP && to != from && _dropListener != null)
				_dropListener.drop(from, to);
		}
		return true;
	}
}
