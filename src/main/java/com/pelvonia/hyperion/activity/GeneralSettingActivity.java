/*
 * Lets the user pick one of three back-key behaviours, which are shown by label. The pending
 * choice lives in _backKeyBehavior, seeded from TwitcalMain and carried across recreation in the
 * saved instance state. Only endEdit writes it back to TwitcalMain; the back key and cancelEdit
 * discard it.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelvonia.hyperion.R;

public class GeneralSettingActivity extends Activity {
	private static final String KeyBackKeyBehavior = "BackKeyBehavior";
	private String[] _backKeyBehaviors;
	/**
	 * Index into _backKeyBehaviors, so it must be 0, 1 or 2.
	 */
	private int _backKeyBehavior = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.general_setting);

        Resources r = getResources();
        _backKeyBehaviors = new String[] {
        		r.getString(R.string.Setting_BackKeyBackToPrevView),
        		r.getString(R.string.Setting_BackKeyBackToHomeView),
        		r.getString(R.string.Setting_BackKeyExitApp)
        };
        _backKeyBehavior = TwitcalMain.getBackKeyBehavior();
        // A saved choice from before recreation takes precedence over the stored setting.
        if (savedInstanceState != null)
        	_backKeyBehavior = savedInstanceState.getInt(KeyBackKeyBehavior, _backKeyBehavior);
        
        updateBackKeyBehavior(_backKeyBehavior);
    }

	/**
	 * Back discards the pending choice, like the cancel button.
	 */
	@Override
	public void onBackPressed() {
		cancelEdit(null);
	}
    

    public void cancelEdit(View view) {
    	setResult(RESULT_CANCELED);
    	finish();
    }

    public void endEdit(View view) {
    	TwitcalMain.setBackKeyBehavior(_backKeyBehavior);
    	setResult(RESULT_OK);
    	finish();
    }
    
    public void editBackKeyBehavior(View view) {
    	findViewById(R.id.GeneralSettingBackKeyBehaviorMoreButton).setPressed(true);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.Setting_BackKeyBehavior);
    	// The list opens with the current choice checked, and picking an item only changes the
    	// pending value, not TwitcalMain.
    	builder.setSingleChoiceItems(_backKeyBehaviors, _backKeyBehavior, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_backKeyBehavior = which;
				updateBackKeyBehavior(which);
				dialog.dismiss();
			}
    	});
    	builder.show();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Restores the pending choice again here, falling back to the stored setting when the
    	// bundle lacks the key.
    	_backKeyBehavior = savedInstanceState.getInt(KeyBackKeyBehavior, TwitcalMain.getBackKeyBehavior());
    	updateBackKeyBehavior(_backKeyBehavior);
    }
    
    
    /**
     * The argument is used directly as an array index into the three labels.
     */
    private void updateBackKeyBehavior(int backKeyBehavior) {
    	((TextView)findViewById(R.id.GeneralSettingBackKeyBehaviorText)).setText(_backKeyBehaviors[backKeyBehavior]);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putInt(KeyBackKeyBehavior, _backKeyBehavior);
    	super.onSaveInstanceState(outState);
    }

}
