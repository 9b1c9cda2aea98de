/*
 * Builds and shows the app's Android dialogs: plain alerts, server error alerts, progress
 * spinners, the account activation prompt and the confirmation for removing calendars that sync
 * with Google. The activation prompt checks the network and reads the stored account from the
 * default TwitcalServer, then registers it asynchronously behind a progress dialog. It passes that
 * dialog as the request context so the response listener can dismiss it. The result is then handed
 * to TwitcalMain.postUIOperation, whose handler shows either an error dialog or a success toast
 * and notifies the optional ActivateListener.
 */
package com.pelvonia.hyperion.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.client.HTTPRequester;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.client.UserAccount;

import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

public class DialogUtil {

	/**
	 * Receives true when the user picks removing the Google calendars and false when they pick
	 * leaving them; it is never called on cancel.
	 */
	public interface RemoveCallback {
		void doRemove(boolean removeFromGoogle);
	}
	
	/**
	 * The event source is the Context that started the activation, so listeners can get it back
	 * through getSource().
	 */
	public static class ActivateEvent extends EventObject {
		ActivateEvent(Context context) {
			super(context);
		}
	}

	public interface ActivateListener extends EventListener {
		void activationCompleted(ActivateEvent event);
	}
	
	/**
	 * Runs after a registration request ends and turns its response into feedback for the user.
	 */
	private static class ActivateAccountResponseHandler implements Runnable {
		ActivateAccountResponseHandler(Context context,
			TwitcalServer.ResponseEvent event, ActivateListener listener)
		{
			_context = context;
			_event = event;
			_listener = listener;
		}
		
		@Override
		public void run() {
			TwitcalServer.Response response = _event.response();
			// On failure it returns after the error dialog, so the listener is told only about a
			// successful activation.
			if (!response.success()) {
				showNetworkErrorDialog(_context, response);
				return;
			}

			Toast.makeText(_context, R.string.Loggedinsuccessfully, Toast.LENGTH_SHORT)
				.show();
			
			// The listener is optional; with null only the toast is shown.
			if (_listener != null) {
				ActivateEvent event = new ActivateEvent(_context);
				_listener.activationCompleted(event);
			}	
		}

		private Context _context;
		private TwitcalServer.ResponseEvent _event;
		private ActivateListener _listener;
	}
	
	/**
	 * The OK button has no listener, so it only closes the dialog.
	 */
	public static void showAlertDialog(Context context, int messageResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(messageResId)
		.setPositiveButton(R.string.OK, null)
		.show();
	}
	
	/**
	 * Returns the shown dialog so the caller can dismiss it or watch it later.
	 */
	public static AlertDialog showAlertDialog(Context context, int titleResId, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		return builder.setTitle(titleResId)
		.setMessage(message)
		.setPositiveButton(R.string.OK, null)
		.show();
	}
	
	public static void showNetworkErrorDialog(Context context, TwitcalServer.Response response) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The localized error becomes the title and the server's invalidValue becomes the body
		// text.
		builder.setTitle(response.localizedErrorMessage())
		.setMessage(response.invalidValue())
		.setPositiveButton(R.string.OK, null)
		.show();
	}

	/**
	 * Returns false after showing a "network unavailable" alert, so callers can simply return when
	 * it fails.
	 */
	public static boolean checkNetworkAvailability(Context context) {
		if (HTTPRequester.networkEnabled()) {
			return true;
		}

		showAlertDialog(context, R.string.NetworkUnavailable);

		return false;
	}
	
	public static ProgressDialog showProgressDialog(Context context, int msgId) {
		// The message id is resolved to a string because ProgressDialog.show takes text, and the
		// title is left empty.
		return ProgressDialog.show(context, null, context.getResources().getString(msgId));
	}
	
	public static void showActivationAlertDialog(final Context context, final ActivateListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.AccountNotActivated)
		.setPositiveButton(R.string.ActivateNow, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The prompt is closed before the checks, so it is gone even when the flow stops
				// early below.
				dialog.dismiss();

				// check connection
				boolean connected = checkNetworkAvailability(context);
				if (!connected) {
					return;
				}

				TwitcalServer server = TwitcalServer.defaultServer();
				UserAccount account = server.account();
				// Missing stored credentials end the flow with no message and no request.
				if (account == null || account.username() == null
						|| account.password() == null) {
					return;
				}

				ProgressDialog progressDialog = showProgressDialog(context, R.string.Connecting___);
				// The progress dialog is passed as the request's context, and requestDidEnd gets
				// it back from event.context() and casts it to close it, so the two must stay in
				// step.
				server.asynchronousRegisterAccount(account.username(), account.password(), account.emails(), new TwitcalServer.ResponseListener() {
					@Override
					public void requestDidEnd(TwitcalServer.ResponseEvent event) {
						((ProgressDialog)event.context()).dismiss();
						TwitcalMain.postUIOperation(new ActivateAccountResponseHandler(context, event, listener));
					}
					
				}, progressDialog);
			}

		}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}

		})
		.setCancelable(true)
		.show();
	}
	
	public static boolean showConfirmRemovingCalendarDialog(Activity activity,
		TwitcalCalendar calendar, final RemoveCallback callback)
	{
		return showConfirmRemovingCalendarsDialog(activity, Arrays.asList(
			calendar), callback);
	}

	/**
	 * Returns false without showing anything when no one is signed in to Google or when no
	 * calendar in the list has sync enabled, and returns true once the dialog is shown.
	 */
	public static boolean showConfirmRemovingCalendarsDialog(Activity activity,
		List<TwitcalCalendar> calendars, final RemoveCallback callback)
	{
		GoogleServer server = GoogleServer.defaultServer();
		boolean isUserLoggedIn = server.isSignedIn();
		if (!isUserLoggedIn) {
			return false;
		}
		
		StringBuffer sb = new StringBuffer(40);
		// Only calendars with sync enabled are named, joined with " / ": synced "Work" and "Home"
		// plus an unsynced "Misc" give "Work / Home".
		for (TwitcalCalendar calendar : calendars) {
			if (!calendar.isSyncEnabled()) {
				continue;
			}
			
			if (sb.length() > 0) {
				sb.append(" / ");
			}

			sb.append(calendar.title());
		}
		
		if (sb.length() <= 0) {
			return false;
		}

		Resources res = activity.getResources();
		String message = res
			.getString(
				R.string.Thecalendars__syncwithGoogleCalendars_DoyouremovetheGoogleCalendars,
				sb.toString());

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.vertical_buttons);
		TextView textView = (TextView) dialog.findViewById(R.id.VerticalButtonsText);
		textView.setText(message);

		// The shared vertical_buttons layout has four buttons; this dialog uses three of them.
		Button removeButton = (Button) dialog.findViewById(R.id.VerticalButton1);
		Button leaveButton = (Button) dialog.findViewById(R.id.VerticalButton2);
		Button hiddenButton = (Button) dialog.findViewById(R.id.VerticalButton3);
		Button cancelButton = (Button) dialog.findViewById(R.id.VerticalButton4);

		removeButton.setText(R.string.RemoveGoogleCalendar);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				callback.doRemove(true);
			}
		});

		leaveButton.setText(R.string.LeaveGoogleCalendar);
		leaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				callback.doRemove(false);
			}
		});

		// The third button is removed from its parent, not just hidden, so it takes no space
		// between the others.
		ViewGroup viewGroup = (ViewGroup) hiddenButton.getParent();
		viewGroup.removeView(hiddenButton);

		cancelButton.setText(R.string.Cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the dialog without calling the callback.
				dialog.cancel();
			}
		});

		dialog.setCancelable(true);
		dialog.show();
		
		return true;
	}
}
