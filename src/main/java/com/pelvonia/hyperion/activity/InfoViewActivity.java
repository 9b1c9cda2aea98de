package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelvonia.hyperion.R;

public class InfoViewActivity extends Activity {

	private TextView _textView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_view);
		_textView = (TextView)findViewById(R.id.InfoViewText);
		_textView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent(InfoViewActivity.this, LoginActivity.class);
				startActivity(intent);
				// Returning true consumes the long press so no click follows.
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Resources res = getResources();
		String text = res.getString(R.string.BuildNumber___, TwitcalMain.getVersion());
		text += "\n\n\n\n\n\n\n\nCopyright\u00A92010-2018\nExample Software Ltd.\nAll Rights Reserved.\n\n";
		_textView.setText(text);
	}
}
