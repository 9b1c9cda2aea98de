package com.pelvonia.hyperion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.pelvonia.hyperion.R;

/**
 * An on/off switch whose state is the selected state. A click does not change it; the click
 * listener sets it.
 */
public class SwitchButton extends TextView {
	private static final int ON_COLOR = 0xFF2E9E3E;
	private static final int OFF_COLOR = 0xFF9AA4AE;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setGravity(Gravity.CENTER);
		setTextColor(0xFFFFFFFF);
		setSelected(false);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		setText(selected ? R.string.On : R.string.Off);
		setBackgroundColor(selected ? ON_COLOR : OFF_COLOR);
	}
}
