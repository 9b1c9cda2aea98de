/*
 * Lets the user sign in, register, change the password, request a password reset or remove the
 * stored account on TwitcalServer's default server. Each server call shows a progress dialog held
 * in _activityDialog, and while it is non-null every button handler returns at once, so only one
 * request runs at a time. Listeners pass each response to TwitcalMain.postUIOperation as a
 * Runnable. The handler dismisses the dialog, clearing that guard, and then either saves and
 * finishes or shows a network error and leaves the form open for another try.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.client.UserAccount;
import com.pelvonia.hyperion.util.ContactUtil;
import com.pelvonia.hyperion.util.DialogUtil;

public class LoginActivity extends Activity {
	private TwitcalServer _ts;
	/**
	 * Non-null only while a request is pending; it is the busy flag checked by the button
	 * handlers.
	 */
	private ProgressDialog _activityDialog;
	/**
	 * From the fullOption extra; when true, back and cancel try to register instead of closing.
	 */
	private boolean _fullOption;
	
	private EditText _usernameText;
	private EditText _passwordText;
	
	private View _deleteAccountLayout;
	
	/**
	 * Shared by login, registration and password change: success shows a toast, saves preferences
	 * and finishes with RESULT_OK, and failure shows the error and keeps the activity open.
	 */
	private class LoginResponseHandler implements Runnable {
		private TwitcalServer.ResponseEvent _event;
		LoginResponseHandler(TwitcalServer.ResponseEvent event) {
			_event = event;
		}
		@Override
		public void run() {
			dismissActivityDialog();

			TwitcalServer.Response response = _event.response();
			if (response.success()){
				Toast.makeText(LoginActivity.this, R.string.Loggedinsuccessfully, Toast.LENGTH_SHORT).show();
				
				saveAndFinish();
			}
			else {
				DialogUtil.showNetworkErrorDialog(LoginActivity.this, response);
			}
		}
	}
	
	/**
	 * A sent reset request closes the activity with RESULT_CANCELED rather than saving anything.
	 */
	private class ForgetPasswordResponseHandler implements Runnable {
		private TwitcalServer.ResponseEvent _event;
		ForgetPasswordResponseHandler(TwitcalServer.ResponseEvent event) {
			_event = event;
		}
		@Override
		public void run() {
			dismissActivityDialog();

			TwitcalServer.Response response = _event.response();
			if (response.success()){
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			else {
				DialogUtil.showNetworkErrorDialog(LoginActivity.this, response);
			}
		}
	}

	public void deleteAccount(View view) {
		// Ignored while a request runs, while finishing, or when no account is stored.
		if (_activityDialog != null || isFinishing()) {
			return;
		}
		if (_ts.account() == null) {
			return;
		}
		
		// The row stays highlighted while the confirmation is open; OK and Cancel both clear it,
		// Cancel through the OnCancelListener that dialog.cancel() fires.
		_deleteAccountLayout.setBackgroundResource(R.color.menu_selected_background);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setMessage(R.string.AreyousuretoremoveAccountSetting_)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				_deleteAccountLayout.setBackgroundDrawable(null);
				dialog.dismiss();
				
				// Signs out before saveAndFinish, so the preferences are written after the account
				// is removed.
				_ts.signOut();
				saveAndFinish();
			}
		})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				_deleteAccountLayout.setBackgroundDrawable(null);
			}
		})
		.setCancelable(true);
		builder.show();
	}
	
	public void endEdit(View view) {
		if (_activityDialog != null || isFinishing()) {
			return;
		}
    	// Both fields must be non-empty before the network check and the request.
    	String username = _usernameText.getText().toString();
    	String password = _passwordText.getText().toString();
    	if (username.length() == 0 || password.length() == 0) {
    		DialogUtil.showAlertDialog(this, R.string.UsernameorPasswordisempty);
    		return;
    	}

		if (!DialogUtil.checkNetworkAvailability(this)) {
			return;
		}

		_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
		// Example: with a stored alice whose password is old, fields alice and new take the
		// change-password path, while fields bob and anything, or a stored account with no
		// password, take the login path.
		UserAccount account = _ts.account();
		// A new password for the signed-in account changes it on the server.
		if (account != null && account.username().equals(username) && account.password() != null
				&& !account.password().equals(password)) {
			_ts.asynchronousChangePasswordWithNewPassword(password, new TwitcalServer.ResponseListener() {
				public void requestDidEnd(TwitcalServer.ResponseEvent event) {
					TwitcalMain.postUIOperation(new LoginResponseHandler(event));
				}
			});
			// Returns so a login request is not also sent.
			return;
		}
		_ts.asynchronousLoginWithUsername(username, password, new TwitcalServer.ResponseListener() {
			public void requestDidEnd(TwitcalServer.ResponseEvent event) {
				TwitcalMain.postUIOperation(new LoginResponseHandler(event));
			}
		});
	}

    public void lookupContactList(View view) {
		if (_activityDialog != null || isFinishing()) {
			return;
		}
        // Request code 3 is matched in onActivityResult to read the picked address.
        ContactUtil.startPickContactActivity(this, 3);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Window window = getWindow();
		// Keeps the soft keyboard hidden when the window takes focus.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.login_setting);

		_usernameText = (EditText) findViewById(R.id.LoginSettingUsernameText);
		_passwordText = (EditText) findViewById(R.id.LoginSettingPasswordText);
		
		Intent intent = getIntent();
		_fullOption = intent.getBooleanExtra("com.pelvonia.hyperion.fullOption", false);

		_ts = TwitcalServer.defaultServer();
		// With no default server the activity finishes and returns before _deleteAccountLayout is
		// assigned, which onResume checks for.
		if (_ts == null) {
			finish();
			return;
		}
		
		UserAccount account = _ts.account();

		String username = account==null? null: account.username();
		String password = account==null? null: account.password();
		
		// Prefills the stored credentials, using empty text when there is no account or a value is
		// null.
		_usernameText.setText(username==null? "": username);
		_passwordText.setText(password==null? "": password);
		
		_deleteAccountLayout = findViewById(R.id.LoginSettingDeleteAccountLayout);
		// Without an account, the delete row and its two separators are dropped from the layout.
		if (account == null) {
			ViewGroup parent = (ViewGroup) _deleteAccountLayout.getParent();
			parent.removeView(_deleteAccountLayout);
			parent.removeView(findViewById(R.id.LoginSettingDeleteAccountSeparator1));
			parent.removeView(findViewById(R.id.LoginSettingDeleteAccountSeparator2));
		}
	}

	/**
	 * Registers the username and password of the fields as a new account, and signs in with it.
	 */
	public void startRegisterAccount(View view) {
		if (_activityDialog != null || isFinishing()) {
			return;
		}
		String username = _usernameText.getText().toString();
		String password = _passwordText.getText().toString();
		if (username.length() == 0 || password.length() == 0) {
			DialogUtil.showAlertDialog(this, R.string.UsernameorPasswordisempty);
			return;
		}
		if (!DialogUtil.checkNetworkAvailability(this)) {
			return;
		}
		_activityDialog = DialogUtil.showProgressDialog(this, R.string.Connecting___);
		// Registration reuses LoginResponseHandler, so a success saves preferences and finishes
		// just as a login does.
		_ts.asynchronousRegisterAccount(username, password, null, new TwitcalServer.ResponseListener() {
			public void requestDidEnd(TwitcalServer.ResponseEvent event) {
				TwitcalMain.postUIOperation(new LoginResponseHandler(event));
			}
		});
	}

	/**
	 * Needs a username: with an empty field the alert formats the reset message with the generic
	 * Username label instead of a name, and the row highlight is cleared at once.
	 */
	public void passwordForgotten(View view) {
		if (_activityDialog != null || isFinishing()) {
			return;
		}
		Resources r = getResources();
		final View layout = findViewById(R.id.LoginSettingForgotPasswordLayout);
		layout.setBackgroundResource(R.color.menu_selected_background);

		final String username = _usernameText.getText().toString();
		if (username.length() == 0) {
			DialogUtil.showAlertDialog(
					this, 
					R.string.PleasefilltheUsernamefield,
					String.format(r.getString(R.string.SnapCalwillsendanEmailmessagedescribinghowtoresetyourpasswordto_____), 
							r.getString(R.string.Username)));
			layout.setBackgroundDrawable(null);
			return;
		}

		String message = String.format(r.getString(R.string.SnapCalwillsendanEmailmessagedescribinghowtoresetyourpasswordto_____), 
								username);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The dialog can outlast a closing activity, so both callbacks stop when it is
				// finishing.
				if (isFinishing()) {
					return;
				}
				Context context = LoginActivity.this;
				LoginActivity.this.findViewById(R.id.LoginSettingForgotPasswordLayout).setBackgroundDrawable(null);
				
				// A failed network check returns before the progress dialog is shown, leaving the
				// busy guard unset.
				if (!DialogUtil.checkNetworkAvailability(context)) {
					return;
				}

				_activityDialog = DialogUtil.showProgressDialog(context, R.string.Connecting___);
				
				_ts.asynchronousRequestNewPasswordWithUsername(username, new TwitcalServer.ResponseListener() {
					public void requestDidEnd(TwitcalServer.ResponseEvent event) {
						TwitcalMain.postUIOperation(new ForgetPasswordResponseHandler(event));
					}
				});
			}
		})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (isFinishing()) {
					return;
				}
				LoginActivity.this.findViewById(R.id.LoginSettingForgotPasswordLayout).setBackgroundDrawable(null);
			}
		})
		.setCancelable(true);
		Dialog d = builder.create();
		d.show();
	}

	@Override
	public void onBackPressed() {
		// Back goes through cancelEdit, so with fullOption it starts a registration, and it is
		// ignored while a request is pending.
		cancelEdit(null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clears the highlights left from taps on these rows whenever the activity comes back;
		// _deleteAccountLayout is null if onCreate returned early.
		if (isFinishing()) {
			return;
		}
		if (_deleteAccountLayout != null) {
			_deleteAccountLayout.setBackgroundDrawable(null);
		}
		LoginActivity.this.findViewById(R.id.LoginSettingForgotPasswordLayout).setBackgroundDrawable(null);
		LoginActivity.this.findViewById(R.id.LoginSettingRegisterAccountLayout).setBackgroundDrawable(null);
	}

	private void saveAndFinish() {
		// commit writes before the result is set and the activity finishes.
		SharedPreferences settings = getSharedPreferences("Twitcal.preference", MODE_PRIVATE);
		// Preferences go to the private Twitcal.preference file, filled by
		// TwitcalServer.savePreferences.
		SharedPreferences.Editor editor = settings.edit();
		TwitcalServer.savePreferences(editor);
		editor.commit();
		
		setResult(RESULT_OK);
		finish();
	}

	public void cancelEdit(View view) {
		if (_activityDialog != null || isFinishing()) {
			return;
		}
  		// In full-option mode, cancelling means registering the typed credentials, so the activity
  		// finishes only once that request succeeds.
  		if (_fullOption) {
			startRegisterAccount(view);
		}
		else {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses any pending progress dialog before the window goes away.
		dismissActivityDialog();
		
		super.onDestroy();
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result that arrives while finishing is dropped.
		if (isFinishing()) {
			return;
		}

		if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
			String username = ContactUtil.getMailAddressFrom(this, data);
			// A null address leaves the typed username unchanged.
			if (username != null) {
				_usernameText.setText(username);
			}
		}
	}
    
	private void dismissActivityDialog() {
		if (_activityDialog != null) {
			_activityDialog.dismiss();
			// Clearing the field re-enables the button handlers.
			_activityDialog = null;
		}
	}
}
