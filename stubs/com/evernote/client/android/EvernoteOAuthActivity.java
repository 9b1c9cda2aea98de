// Stand-in for the Evernote Android SDK's sign-in screen; sign-in is not rebuilt: it signs the
// session in and returns RESULT_OK at once.
package com.evernote.client.android;

import android.app.Activity;
import android.os.Bundle;

public class EvernoteOAuthActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EvernoteSession.getInstance().completeLogin();
		setResult(RESULT_OK);
		finish();
	}
}
