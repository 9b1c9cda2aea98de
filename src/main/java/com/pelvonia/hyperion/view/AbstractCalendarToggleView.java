/*
 * Shows a vertical list of calendar rows, each with a colour badge, a title and a switch, and lets
 * a subclass decide what a tap on a row means. add and getCalendarView hand out rows from a cache
 * of inflated rows, and getSeparatorView does the same for separator views; a cursor over each
 * cache counts the views in use. clear detaches the views and rewinds both cursors, so the next
 * round of add calls reuses the same view objects in the same order. Taps on a row or on its
 * switch reach onClick, which toggles that position through the abstract isSelected and
 * setSelected and records that a change was made.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonia.hyperion.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCalendarToggleView extends LinearLayout implements
		View.OnClickListener {
	/**
	 * One LayoutParams instance is shared by every separator: full width and one pixel high.
	 */
	private static final ViewGroup.LayoutParams _separatorLayoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, 1);

	/**
	 * Rows in display order; a row's index in this list is the position passed to isSelected and
	 * setSelected.
	 */
	protected List<View> _calendarViews = new ArrayList<View>();
	/**
	 * Set by every click that toggles a row; clear does not reset it.
	 */
	private boolean _modified;
	/**
	 * Number of cached rows handed out since the last clear; cached rows at or past this index are
	 * free for reuse.
	 */
	private int _calendarCacheIndex = 0;
	private List<View> _calendarCache = new ArrayList<View>();
	private LayoutInflater _inflator;
	private int _separatorCacheIndex = 0;
	private List<View> _separatorCache = new ArrayList<View>();

	public AbstractCalendarToggleView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);

		_inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected abstract boolean isSelected(int position);

	protected abstract void setSelected(int position, boolean selected);

	/**
	 * Reuses the next free cached row or inflates a new one; both branches advance the cursor, so
	 * it always equals the number of rows in use. A null account shows an empty badge, and a null
	 * listener leaves the row unclickable.
	 */
	protected View getCalendarView(String calendarTitle,
			String calendarAccount, int calendarColor, boolean isReadOnly,
			boolean isChecked, OnClickListener listener) {
		View view;
		if (_calendarCacheIndex < _calendarCache.size()) {
			view = _calendarCache.get(_calendarCacheIndex++);
		} else {
			// Inflated with no parent; add attaches it to this layout.
			view = _inflator.inflate(R.layout.google_calendar_row, null);
			_calendarCache.add(view);
			_calendarCacheIndex++;
		}
		TextView icon = (TextView) view.findViewById(R.id.CalendarRowColor);
		icon.setBackgroundColor(calendarColor);
		icon.setText(calendarAccount != null ? calendarAccount : "");
		icon.setGravity(Gravity.CENTER);
		// The row and its switch share one listener, so onClick can be reached from either view.
		view.setClickable(listener != null);
		view.setOnClickListener(listener);
		TextView text = (TextView) view.findViewById(R.id.CalendarRowText);
		text.setTextColor(isReadOnly ? Color.GRAY : Color.BLACK);
		text.setText(calendarTitle);

		SwitchButton button = (SwitchButton) view
				.findViewById(R.id.CalendarRowButton);
		button.setSelected(isChecked);
		button.setOnClickListener(listener);
		return view;
	}

	/******************** Implementation of OnClickListener **********************/

	public void onClick(View view) {
		// A tap on the switch is mapped to its parent, which must be the row view stored in
		// _calendarViews.
		if (view instanceof SwitchButton)
			view = (View) view.getParent();
		// indexOf returns -1 for a view that is not a current row, such as a cached row left over
		// from before a clear.
		int position = _calendarViews.indexOf(view);
		if (position < 0 || position >= _calendarViews.size())
			return;

		SwitchButton button = (SwitchButton) view
				.findViewById(R.id.CalendarRowButton);
		if (button == null)
			return;

		// The new state is read back through isSelected instead of being assumed from the toggle.
		setSelected(position, !isSelected(position));
		// The switch shows what the selection now is, which setSelected may have kept.
		button.setSelected(isSelected(position));
		_modified = true;
	}

	/******************** Adding and Removing Calendars **********************/

	public void add(String calendarTitle, String calendarAccount,
			int calendarColor, boolean isReadOnly, boolean isChecked) {
		// Only an empty layout gets the leading pair of separators; for example, three add calls
		// give the children separator 1, separator 2, row, row, row.
		if (getChildCount() == 0) {
			addView(getSeparator1View());
			addView(getSeparator2View());
		}
		View calendarView = getCalendarView(calendarTitle, calendarAccount,
				calendarColor, isReadOnly, isChecked, this);
		_calendarViews.add(calendarView);
		addView(calendarView);
	}

	/**
	 * Takes a view from the shared separator pool and gives it the first separator colour.
	 */
	protected View getSeparator1View() {
		View separator = getSeparatorView();
		separator.setBackgroundResource(R.color.light_blue_separator1);
		return separator;
	}

	/**
	 * Same as getSeparator1View, but with the second separator colour.
	 */
	protected View getSeparator2View() {
		View separator = getSeparatorView();
		separator.setBackgroundResource(R.color.light_blue_separator2);
		return separator;
	}

	/**
	 * Uses the same cache-and-cursor scheme as getCalendarView; new views get the shared one-pixel
	 * layout params.
	 */
	private View getSeparatorView() {
		View view;
		if (_separatorCacheIndex < _separatorCache.size()) {
			view = _separatorCache.get(_separatorCacheIndex++);
		} else {
			view = new View(getContext());
			view.setLayoutParams(_separatorLayoutParams);
			_separatorCache.add(view);
			_separatorCacheIndex++;
		}
		return view;
	}

	/**
	 * Only cached views whose parent is this layout are removed; the caches keep every view, and
	 * rewinding the cursors lets later add calls reuse them.
	 */
	public void clear() {
		_calendarViews.clear();
		for (View view : _calendarCache) {
			if (view.getParent() == this)
				removeView(view);
		}
		_calendarCacheIndex = 0;
		for (View view : _separatorCache) {
			if (view.getParent() == this)
				removeView(view);
		}
		_separatorCacheIndex = 0;
	}

	public boolean isModified() {
		return _modified;
	}

}
