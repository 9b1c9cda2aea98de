/*
 * Shows a "Calendars to display" panel as a page of a ViewFlipper, with an "All" row followed by
 * one switch row per calendar. show copies the calendars and their selection from the
 * CalendarManager, rebuilds the rows, inserts a triangle marker into the caller's view and slides
 * the panel in. hide writes the selection back when a switch was toggled, removes the marker and
 * slides back to the page that was displayed before. An empty selection list stands for "All", and
 * the row callbacks keep the switches consistent with that rule. hide and showing expect show to
 * have added the panel to a flipper first.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CalendarToggleView extends LinearLayout {
	/**
	 * Scaled by screen density; for example, a density of 1.5 gives 15 px of padding.
	 */
	private static final int TITLE_PADDING = 10;
	private AbstractCalendarToggleView _listView;
	/**
	 * Flipper child index of this panel; showing compares it with the displayed child.
	 */
	private int _myViewIndex;
	/**
	 * Flipper child displayed before show, which hide returns to.
	 */
	private int _previousViewIndex;
	private List<TwitcalCalendar> _calendars;
	/**
	 * An empty list means "All" is selected.
	 */
	private List<TwitcalCalendar> _selectedCalendars;
	private ImageView _triangleView;
	private Animation _showInAnimation;
	private Animation _showOutAnimation;
	private Animation _hideInAnimation;
	private Animation _hideOutAnimation;

	public CalendarToggleView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);

		_calendars = new ArrayList<TwitcalCalendar>();
		_selectedCalendars = new ArrayList<TwitcalCalendar>();

		// Created once here but attached only by show.
		_triangleView = createTriangleView(context);
		LayoutParams lp = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView titleText = createTitleText(context);
		titleText.setLayoutParams(lp);
		addView(titleText);

		ScrollView scrollView = new ScrollView(context);
		scrollView.setLayoutParams(lp);
		addView(scrollView);
		_listView = new AbstractCalendarToggleView(context) {
			// Position 0 is "All" and position i is _calendars[i - 1]. With only the "All" row
			// present, toggles are ignored.
			protected void setSelected(int position, boolean selected) {
				if (_calendarViews.size() == 1)
					return;

				if (position == 0) { // "All"
					// Turning "All" on clears the selection and turns off every calendar switch.
					if (selected) {
						_selectedCalendars.clear();
						for (int i = 1; i < _calendarViews.size(); i++) {
							SwitchButton button = (SwitchButton) _calendarViews
									.get(i).findViewById(R.id.CalendarRowButton);
							if (button != null) {
								button.setSelected(false);
							}
						}
					} else {
						// Turning "All" off selects the first calendar, so the selection is never
						// empty while "All" is off; the size check above guarantees that this row
						// exists.
						SwitchButton button = (SwitchButton) _calendarViews
								.get(1).findViewById(R.id.CalendarRowButton);
						if (button != null) {
							button.setSelected(true);
						}
						_selectedCalendars.add(_calendars.get(0));
					}
				} else {
					TwitcalCalendar calendar = _calendars.get(position - 1);
					if (selected) {
						_selectedCalendars.add(calendar);
					} else {
						_selectedCalendars.remove(calendar);
					}
					// "All" is on again once no calendar is left selected.
					SwitchButton button = (SwitchButton) _calendarViews.get(0)
							.findViewById(R.id.CalendarRowButton);
					if (button != null) {
						button.setSelected(_selectedCalendars.size() == 0);
					}
				}
			}

			// Mirrors setSelected's rule: "All" is on exactly when no calendar is selected.
			protected boolean isSelected(int position) {
				if (position == 0) { // "All"
					return _selectedCalendars.size() == 0;
				} else {
					TwitcalCalendar calendar = _calendars.get(position - 1);
					return _selectedCalendars.contains(calendar);
				}
			}
		};
		scrollView.addView(_listView);
	}

	private ImageView createTriangleView(Context context) {
		ImageView v = new ImageView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM;
		v.setLayoutParams(lp);
		v.setImageResource(R.drawable.bgd_triangle);
		return v;
	}

	private TextView createTitleText(Context context) {
		int padding = (int) (context.getResources().getDisplayMetrics().density * TITLE_PADDING);

		TextView text = new TextView(context);
		text.setPadding(padding, padding, padding, padding);
		text.setTextColor(Color.WHITE);
		text.setTextSize(18);
		text.setBackgroundResource(R.color.title_background);
		text.setText(R.string.Calendarstodisplay);
		return text;
	}

	/**
	 * The rows are rebuilt from the manager on every call, so changes made by hide or by other
	 * code are picked up. The triangle is inserted at the given index of calendarView.
	 */
	public void show(ViewGroup calendarView, int index, ViewFlipper flipper) {
		Resources res = getContext().getResources();
		CalendarManager cm = CalendarManager.defaultCalendarManager();
		_calendars.clear();
		_calendars.addAll(cm.calendarArray());
		_selectedCalendars.clear();
		_selectedCalendars.addAll(cm.selectedCalendars());

		_listView.clear();
		// "All" is checked only when the manager reports no selected calendars.
		_listView.add(res.getString(R.string.All), null, Color.GRAY, false,
				_selectedCalendars.size() == 0);
		for (TwitcalCalendar calendar : _calendars) {
			// Google calendars get a "G" badge; the others get an empty badge.
			_listView.add(calendar.title(), calendar.isGoogleCalendar() ? "G"
					: null, calendar.color(), calendar.readOnly(),
					_selectedCalendars.contains(calendar));
		}
		// Closing separators after the last row; add supplied the leading pair.
		_listView.addView(_listView.getSeparator1View());
		_listView.addView(_listView.getSeparator2View());

		calendarView.addView(_triangleView, index);

		_previousViewIndex = flipper.getDisplayedChild();
		if (_showInAnimation == null) {
			// Slides in from one panel height above and pushes the previous page down and out.
			_showInAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, -1,
					Animation.RELATIVE_TO_SELF, 0);
			_showInAnimation.setDuration(300);
		}
		flipper.setInAnimation(_showInAnimation);
		if (_showOutAnimation == null) {
			_showOutAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1);
			_showOutAnimation.setDuration(300);
		}
		flipper.setOutAnimation(_showOutAnimation);
		// The first show appends the panel to the flipper; later calls reuse its existing index.
		if (getParent() != flipper) {
			flipper.addView(this);
			_myViewIndex = flipper.getChildCount() - 1;
		} else {
			_myViewIndex = flipper.indexOfChild(this);
		}
		flipper.setDisplayedChild(_myViewIndex);
	}

	/**
	 * The selection is written back, sorted by calendar index, only after a toggle; for example,
	 * indices 3 and 1 are stored as 1 and 3.
	 */
	public void hide() {
		if (_listView.isModified()) {
			Collections.sort(_selectedCalendars,
					new Comparator<TwitcalCalendar>() {
						public int compare(TwitcalCalendar o1,
								TwitcalCalendar o2) {
							return o1.index() - o2.index();
						}
					});
			CalendarManager
					.defaultCalendarManager().setSelectedCalendar(
							_selectedCalendars);
		}

		ViewGroup parent = (ViewGroup) _triangleView.getParent();
		if (parent != null) {
			parent.removeView(_triangleView);
		}
		// The parent must be the flipper that show added this panel to.
		ViewFlipper flipper = (ViewFlipper) getParent();
		if (_hideInAnimation == null) {
			// The reverse of show: comes in from below, and the panel leaves upward.
			_hideInAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 1,
					Animation.RELATIVE_TO_SELF, 0);
			_hideInAnimation.setDuration(300);
		}
		flipper.setInAnimation(_hideInAnimation);
		if (_hideOutAnimation == null) {
			_hideOutAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1);
			_hideOutAnimation.setDuration(300);
		}
		flipper.setOutAnimation(_hideOutAnimation);
		flipper.setDisplayedChild(_previousViewIndex);
	}

	/**
	 * False when the panel has no parent or another flipper child is displayed.
	 */
	public boolean showing() {
		ViewFlipper flipper = (ViewFlipper) getParent();
		return flipper != null && flipper.getDisplayedChild() == _myViewIndex;
	}
}
