/*
 * Shows the Google calendar colour palette as a numbered list, ticks the colour that came in with
 * the launching intent, and returns the tapped colour. The layout's custom-colour row and
 * separator are removed when present, so only palette entries can be picked. The result goes back
 * in the same "com.pelvonia.hyperion.colorValue" extra that supplied the initial selection.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.ColorManager;

public class GoogleColorSelectActivity extends Activity {
	private GoogleColorListAdapter _colorListAdapter;
	private ListView _colorListView;
	private int _selectedColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_color);

		_colorListView = (ListView) findViewById(R.id.ColorListView);
		View customColorLayout = findViewById(R.id.CustomColorLayout);
		if (customColorLayout != null) {
			ViewGroup parent = (ViewGroup) customColorLayout.getParent();
			parent.removeView(customColorLayout);
		}
		View customColorSeparator = findViewById(R.id.CustomColorSeparator);
		if (customColorSeparator != null) {
			ViewGroup parent = (ViewGroup) customColorSeparator.getParent();
			parent.removeView(customColorSeparator);
		}

		Intent intent = getIntent();
		
		// With no extra this is 0, so a tick appears only on a palette entry whose value equals 0.
		_selectedColor = intent.getIntExtra("com.pelvonia.hyperion.colorValue", 0);
		_colorListAdapter = new GoogleColorListAdapter(this);
		
		// The list order follows ColorManager.googleColors(), and that order sets the row numbers.
		for (int color : ColorManager.googleColors()) {
			_colorListAdapter.add(color);
		}
		
		_colorListView.setAdapter(_colorListAdapter);
	}
	
	private void colorClicked(Integer color) {
		// Reuses the launching intent, so any other extras it carried are returned along with the
		// new colour.
		Intent intent = getIntent();
		intent.putExtra("com.pelvonia.hyperion.colorValue", color.intValue());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Builds one row per palette colour; the rows share the activity's _selectedColor and call
	 * colorClicked on the enclosing activity.
	 */
	private class GoogleColorListAdapter extends ArrayAdapter<Integer> {
		private LayoutInflater _inflator;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;

			// The row is inflated new on each call, and convertView is not used.
			view = _inflator.inflate(R.layout.color_row, null);
			final Integer item = getItem(position);
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tapped row view is passed in; if it is a LinearLayout, any ImageButton
					// children are marked selected just before the activity finishes.
					if (v instanceof LinearLayout) {
						LinearLayout container = (LinearLayout) v;
						for (int i = 0; i < container.getChildCount(); ++i) {
							View child = container.getChildAt(i);
							if (child instanceof ImageButton) {
								ImageButton button = (ImageButton) child;
								button.setSelected(true);
							}
						}
					}
					
					colorClicked(item);
				}
			};
			
			View colorView = view.findViewById(R.id.ColorRowColor);
			colorView.setBackgroundColor(item);
			TextView colorText = (TextView) view.findViewById(R.id.ColorRowText);
			// Rows are numbered from 1, so position 0 shows "1".
			colorText.setText(String.valueOf(position + 1));
			
			view.setClickable(true);
			view.setOnClickListener(listener);
			
			ImageButton button = (ImageButton) view.findViewById(R.id.ColorRowButton);
			// The Integer item is unboxed, so this compares colour values; rows that don't match
			// keep the layout's default button image.
			if (item == _selectedColor) {
				button.setImageResource(R.drawable.icon_tick);
			}
			return view;
		}

		public GoogleColorListAdapter(Context context) {
			// Resource id 0 is never inflated by ArrayAdapter because getView is overridden.
			super(context, 0);
			_inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}
}
