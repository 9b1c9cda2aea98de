/*
 * Edits a color with three seek bars, one each for red, green and blue, showing the mixed color
 * and each channel's value as the bars move. The start color comes from the colorValue extra, and
 * endEdit puts the mix back under the same key on the launching intent with RESULT_OK.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvonia.hyperion.R;

public class RGBColorActivity extends Activity
	implements SeekBar.OnSeekBarChangeListener
{
	private SeekBar _redBar;
	private SeekBar _greenBar;
	private SeekBar _blueBar;
	
	private TextView _redText;
	private TextView _greenText;
	private TextView _blueText;
	
	private View _colorView;
	
	/**
	 * Reused for every label; setLength(0) empties it before each value is written.
	 */
	private StringBuilder _valueBuilder;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rgb_color);
        
        _valueBuilder = new StringBuilder();
        
        _colorView = findViewById(R.id.RGBColorView);

        _redBar = (SeekBar) findViewById(R.id.RGBColorRedBar);
        _redBar.setOnSeekBarChangeListener(this);
        _redText = (TextView) findViewById(R.id.RGBColorRedText);
        
        _greenBar = (SeekBar) findViewById(R.id.RGBColorGreenBar);
        _greenBar.setOnSeekBarChangeListener(this);
        _greenText = (TextView) findViewById(R.id.RGBColorGreenText);
        
        _blueBar = (SeekBar) findViewById(R.id.RGBColorBlueBar);
        _blueBar.setOnSeekBarChangeListener(this);
        _blueText = (TextView) findViewById(R.id.RGBColorBlueText);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent, which puts all three bars at zero.
        int color = intent.getIntExtra("com.pelvonia.hyperion.colorValue", 0);
        
        // The preview starts with the passed color as is, alpha included; later updates go through
        // Color.rgb.
        _colorView.setBackgroundColor(color);
        
        // Setting the bars after the listener is attached lets onProgressChanged refresh the
        // preview and label of each channel whose value changes.
        _redBar.setProgress(Color.red(color));
        _greenBar.setProgress(Color.green(color));
        _blueBar.setProgress(Color.blue(color));
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		int red = _redBar.getProgress();
		int green = _greenBar.getProgress();
		int blue = _blueBar.getProgress();
		// Reads all three bars, not just the one that moved, so the preview shows the full mix;
		// Color.rgb sets alpha to 255.
		_colorView.setBackgroundColor(Color.rgb(red, green, blue));
		
		// Pad the value on the left to a width of three characters
		int value = seekBar.getProgress();
		_valueBuilder.setLength(0);
		// Examples: 7 becomes two spaces then 7, 42 becomes a space then 42, and 200 is written as
		// is.
		if (value < 10) {
			_valueBuilder.append("  ").append(value);
		}
		else if (value < 100) {
			_valueBuilder.append(' ').append(value);
		}
		else {
			_valueBuilder.append(value);
		}
		
        // Only the label of the bar that moved is updated, matched by identity.
        if (seekBar == _redBar) {
        	_redText.setText(_valueBuilder.toString());
        }
        else if (seekBar == _greenBar) {
        	_greenText.setText(_valueBuilder.toString());
        }
        else if (seekBar == _blueBar) {
        	_blueText.setText(_valueBuilder.toString());
        }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public void endEdit(View view) {
		int red = _redBar.getProgress();
		int green = _greenBar.getProgress();
		int blue = _blueBar.getProgress();
		// The returned color is always fully opaque, since Color.rgb sets alpha to 255 even if the
		// passed color was not.
		int color = Color.rgb(red, green, blue);
		
		Intent intent = getIntent();
		intent.putExtra("com.pelvonia.hyperion.colorValue", color);
		
		setResult(RESULT_OK, intent);
		finish();
	}

	public void cancelEdit(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	
}
