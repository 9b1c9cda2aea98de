/*
 * Lets the user sign in to a Google account, switch to another one or sign out, and then saves the
 * Google server state to shared preferences. onCreate shows either a login row alone or a
 * switch-account row plus a logout row, depending on the shared GoogleServer's sign-in state. A
 * login goes through the Play Services check, an optional confirmation and the system account
 * chooser (request 32); onActivityResult then starts an asynchronous calendar fetch.
 * FetchResponseHandler receives the fetch result, dismisses the progress dialog and either reports
 * the error or saves and finishes. While _activityDialog is non-null, doLogin and doLogout ignore
 * taps.
 */
package com.pelvonia.hyperion.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.client.GoogleServer.ResponseEvent;
import com.pelvonia.hyperion.client.GoogleServer.ResponseListener;
import com.pelvonia.hyperion.util.DialogUtil;

public class GoogleAccountActivity extends Activity {
	private static final String TAG = "SnapCal.GoogleAccountActivity";

	private View _loginLayout;
	private TextView _loginLabel;
	private View _logoutLayout;
	private View _logoutSeparator1;
	private View _logoutSeparator2;

	private GoogleServer _gs;
	private String _username;
	/**
	 * Set by signIn and signInAgain and cleared only by dismissActivityDialog, so a non-null value
	 * means a fetch is still pending.
	 */
	private ProgressDialog _activityDialog;
	
	/**
	 * Runs once per fetch result; it is queued through TwitcalMain.postUIOperation instead of
	 * running inside the server's listener.
	 */
	private class FetchResponseHandler implements Runnable {
		private ResponseEvent _event;

		@Override
		public void run() {
			GoogleAccountActivity.this.dismissActivityDialog();

			if (_event.getException() != null) {
				Exception exception = _event.getException();
				// When the server reports the exception as recoverable, the handler stops here
				// with no alert and no finish.
				if (_gs.processRecoverableException(GoogleAccountActivity.this, exception)) {
					return;
				}
				
				int messageId = R.string.GoogleServiceUnavailable;
				if (exception instanceof GoogleAuthException) {
					messageId = R.string.FailToAuthenticateGoogleCalendar;
					Log.e(TAG, "error in authentication", exception);
				}
				else {
					Log.e(TAG, "error in communicating with google server", exception);
				}
				
				DialogUtil.showAlertDialog(GoogleAccountActivity.this, messageId);
				return;
			}
			
			savePreferences();
			ComponentName caller = GoogleAccountActivity.this.getCallingActivity();
			// A null caller means the activity was not started for a result, so the settings
			// screen is opened next; it is skipped when GoogleSettingActivity itself is waiting
			// for the result.
			if (caller == null || !caller.getClassName().contains("GoogleSettingActivity")) {
				Intent intent = new Intent(GoogleAccountActivity.this, GoogleSettingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivity(intent);
			}
			GoogleAccountActivity.this.setResult(RESULT_OK);
			GoogleAccountActivity.this.finish();
		}

		FetchResponseHandler(ResponseEvent event) {
			_event = event;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_gs = GoogleServer.defaultServer();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.google_account);
		
		_loginLayout = findViewById(R.id.GoogleAccountLoginLayout);
		_loginLabel = (TextView) findViewById(R.id.GoogleAccountLoginLabel);
		_logoutLayout = findViewById(R.id.GoogleAccountLogoutLayout);
		_logoutSeparator1 = findViewById(R.id.GoogleAccountLogoutSeparator1);
		_logoutSeparator2 = findViewById(R.id.GoogleAccountLogoutSeparator2);

		// Signed out: the logout row and both its separators are taken out, leaving only the login
		// row.
		if (!_gs.isSignedIn()) {
			_username = null;
			ViewGroup parent = (ViewGroup) _logoutLayout.getParent();
			parent.removeView(_logoutLayout);
			parent.removeView(_logoutSeparator1);
			parent.removeView(_logoutSeparator2);
		}
		else {
			_username = _gs.username();
			_loginLabel.setText(R.string.SwitchAccount);
			// Signed in: the login row becomes "switch account" and the explanatory text is
			// removed through the logout row's parent, so it must share that parent.
			View logoutText = findViewById(R.id.GoogleAccountText);
			ViewGroup parent = (ViewGroup) _logoutLayout.getParent();
			parent.removeView(logoutText);
		}
	}
	
	@TargetApi(14)
	public void doLogin(View v) {
		if (_activityDialog != null) {
			return; // an activity is under way; dismiss the request
		}

		_loginLayout.setBackgroundResource(R.color.menu_selected_background);
		Resources res = getResources();
		Account selectedAccount = null;
		// Preselects the current account in the chooser when it still exists among the device's
		// "com.google" accounts; otherwise selectedAccount stays null.
		if (_username != null) {
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
			for (Account account : accounts) {
				if (_username.equals(account.name)) {
					selectedAccount = account;
					break;
				}
			}
		}
		Intent intent;
		// Below API 14 the Play Services AccountPicker builds the chooser intent; from API 14 on,
		// the platform AccountManager does.
		if (Build.VERSION.SDK_INT
			< Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			intent = AccountPicker.newChooseAccountIntent(selectedAccount,
					null, new String[]{"com.google"}, true, res.getString(R.string.SelectGoogleAccount), null, null,
					null);
		else
			intent = AccountManager.newChooseAccountIntent(
					selectedAccount, null, new String[] { "com.google" },
					true, res.getString(R.string.SelectGoogleAccount), null, null, null);

		int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (playServicesStatus != ConnectionResult.SUCCESS) {
			// Request code 33 is routed by onActivityResult to signInAgain on RESULT_OK.
			GooglePlayServicesUtil.getErrorDialog(playServicesStatus, this, 33).show();
			return;
		}
		
		// Switching away from a signed-in account needs confirmation; both the OK path and cancel
		// clear the row highlight.
		if (_username != null) {
			new AlertDialog.Builder(this)
				.setMessage(R.string.Areyousuretoswitchaccount)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						_loginLayout.setBackgroundDrawable(null);
						startActivityForResult(intent, 32);
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						_loginLayout.setBackgroundDrawable(null);
					}
				})
				.setCancelable(true)
				.show();
		}
		else {
			startActivityForResult(intent, 32);
		}
	}

	public void doLogout(View v) {
		if (_activityDialog != null) {
			return; // an activity is under way; dismiss the request
		}

		_logoutLayout.setBackgroundResource(R.color.menu_selected_background);
		new AlertDialog.Builder(this)
			.setMessage(R.string.Areyousuretologout)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					_logoutLayout.setBackgroundDrawable(null);
					dialog.dismiss();
					// The server sign-out happens before the result is set, so the caller sees
					// RESULT_OK with the signed-out state already saved.
					signOut(true);
					savePreferences();
					setResult(RESULT_OK);
					finish();
				}
			})
			.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					_logoutLayout.setBackgroundDrawable(null);
				}
			})
			.setCancelable(true)
			.show();
	}

	private void dismissActivityDialog() {
		if (_activityDialog != null) {
			_activityDialog.dismiss();
			_activityDialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 33:
		case 34:
			// Any result other than RESULT_OK for these codes closes the screen without a retry.
			if (resultCode == RESULT_OK) {
				signInAgain();
			}
			else {
				finish();
			}
			break;
		case 32:
			if (resultCode == RESULT_OK) {
				// The chooser's Intent is read only on RESULT_OK; the chosen name replaces
				// _username before the fetch.
				_username = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				signIn(_username);
			}
			else {
				finish();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Prevents the progress dialog from staying attached to a window that is being destroyed.
		dismissActivityDialog();
		super.onDestroy();
	}

	private void savePreferences() {
		// commit writes synchronously, so the stored state is on disk before the activity
		// finishes.
		SharedPreferences st = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = st.edit();
		GoogleServer.savePreferences(editor);
		editor.commit();
	}

	private void signIn(String username) {
		// With no network the method returns before a dialog is created, so _activityDialog stays
		// null and taps still work.
		if (!DialogUtil.checkNetworkAvailability(this)) {
			return;
		}

		_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
		_gs.asynchronousFetchCalendarsWithUsername(username, new ResponseListener() {
			@Override
			public void requestDidEnd(ResponseEvent event) {
				TwitcalMain.postUIOperation(new FetchResponseHandler(event));
			}
		});
	}

	private void signInAgain() {
		if (!DialogUtil.checkNetworkAvailability(this)) {
			return;
		}

		_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
		_gs.asynchronousFetchCalendars(new ResponseListener() {
			@Override
			public void requestDidEnd(ResponseEvent event) {
				TwitcalMain.postUIOperation(new FetchResponseHandler(event));
			}
		});
	}

	private void signOut(boolean logout) {
		if (_gs != null) {
			_gs.signOut();
			savePreferences();
		}
	}
}
