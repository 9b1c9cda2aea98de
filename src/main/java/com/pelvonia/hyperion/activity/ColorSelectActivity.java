/*
 * Shows the default named colors as a list and returns the picked color to the caller through the
 * "com.pelvonia.hyperion.colorValue" extra. onCreate reads the incoming color, fills the adapter,
 * and puts a tick either on the matching row or on the custom row when no default matches. Tapping
 * a list row ends the activity at once through colorClicked. Tapping the custom row opens
 * RGBColorActivity with request code 6, and an OK result from it is passed straight back to this
 * activity's caller.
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
import com.pelvonia.hyperion.calendar.ColorManager.NamedColor;

/**
 * Lists the default colors and sends the chosen one back under the
 * "com.pelvonia.hyperion.colorValue" extra. A color not in the list counts as custom and can be
 * edited in RGBColorActivity.
 */
public class ColorSelectActivity extends Activity {
	/**
	 * Builds each row from a NamedColor and reads the enclosing activity's _selectedColor to
	 * decide which row gets the tick.
	 */
	private class ColorListAdapter extends ArrayAdapter<NamedColor> {
		private LayoutInflater _inflator;

		public ColorListAdapter(Context context) {
			super(context, 0);
			_inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on each call, so no tick or selection state carries over from a
			// row shown earlier.
			View row = _inflator.inflate(R.layout.color_row, null);
			final NamedColor item = getItem(position);

			OnClickListener onClickListener = new OnClickListener() {
				@Override
				public void onClick(View view) {
					/* LinearLayout 에 해당하는 row 를 클릭한 경우 */
					if (view instanceof LinearLayout) {
						LinearLayout layout = (LinearLayout) view;

						for (int i = 0; i < layout.getChildCount(); i++) {
							View childView = layout.getChildAt(i);

							/* LinearLayout 안에 포함된 ImageButton */
							if (childView instanceof ImageButton)
								((ImageButton) childView).setSelected(true);
						}
					}

					// Ends the activity with this row's color; see colorClicked.
					colorClicked(item.color());
				}
			};

			row.findViewById(R.id.ColorRowColor).setBackgroundColor(
					item.color());

			((TextView) row.findViewById(R.id.ColorRowText))
					.setText(item.localizedNameId());

			row.setClickable(true);
			row.setOnClickListener(onClickListener);

			ImageButton button = (ImageButton) row
					.findViewById(R.id.ColorRowButton);

			/* 선택이 이루어진 색 */
			if (item.color() == _selectedColor)
				button.setImageResource(R.drawable.icon_tick);

			return row;
		}
	}

	private ListView _colorListView;
	/**
	 * Color received from the caller, or 0 when the extra is absent. onActivityResult overwrites
	 * it.
	 */
	private int _selectedColor;
	private View _customColorView;
	private ImageButton _customColorMoreButton;
	private ColorListAdapter _colorListAdapter;

	/**
	 * Hands the current color to RGBColorActivity as its starting value. Request code 6 is the one
	 * onActivityResult checks for.
	 */
	public void customColorClicked(View view) {
		Intent intent = new Intent(this, RGBColorActivity.class);

		intent.putExtra("com.pelvonia.hyperion.colorValue", _selectedColor);
		startActivityForResult(intent, 6);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Title 이 없는 타입의 윈도우를 요청 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.select_color);

		_colorListView = (ListView) findViewById(R.id.ColorListView);
		_customColorView = findViewById(R.id.CustomColorRowColor);
		_customColorMoreButton = (ImageButton) findViewById(R.id.CustomColorRowButton);

		Intent intent = getIntent();
		_selectedColor = intent.getIntExtra("com.pelvonia.hyperion.colorValue", 0);

		_colorListAdapter = new ColorListAdapter(this);
		// Stays true only if no default equals the incoming color. For example, an incoming 0 with
		// no default equal to 0 ticks the custom row.
		boolean isCustomColor = true;

		/* hyperion 에서 기본적으로 가용한 색을 등록 */
		for (NamedColor color : ColorManager.defaultColors()) {
			_colorListAdapter.add(color);

			if (color.color() == _selectedColor)
				isCustomColor = false;
		}

		_colorListView.setAdapter(_colorListAdapter);

		// The custom row shows the incoming color whether or not it is one of the defaults.
		_customColorView.setBackgroundColor(_selectedColor);
		_customColorMoreButton
				.setImageResource(isCustomColor ? R.drawable.icon_tick
						: R.drawable.ic_arrow);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or a cancel, leaves this activity open on the list.
		if (requestCode == 6
				&& resultCode == RESULT_OK) {
			/* 사용자가 선택한 색 */
			_selectedColor = data.getIntExtra("com.pelvonia.hyperion.colorValue", 0);

			// Forwards RGBColorActivity's intent unchanged, so the caller reads the color under
			// the same extra key.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private void colorClicked(Integer color) {
		/* 호출한 Intent 에 결과를 담아 반환 */
		Intent intent = getIntent();

		/* 사용자가 선택한 색 */
		intent.putExtra("com.pelvonia.hyperion.colorValue", color.intValue());

		setResult(RESULT_OK, intent);
		finish();
	}
}
