/*
 * Builds single-button AlertDialogs for login and connection failures, taking title and message
 * text from string resources. Each specific factory picks a title and message, sometimes joining
 * two messages with a blank line, then hands off to getAlertDialogOK or getAlertDialog.
 * getAlertDialogOK attaches an OK button that only dismisses and makes the dialog cancelable. The
 * offline-succeeded variants instead pass the caller's listener and leave the dialog
 * non-cancelable. Dialogs are only created here, never shown, so callers must call show()
 * themselves.
 */
package com.fenvivik.mobility.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;

import com.fenvivik.mobility.R;

public class DialogHelper {
	
	public static AlertDialog getAlertForServerInvalidCredentialsOrMobileNotEnabled(Context context) {
		Resources res = context.getResources();
		return getAlertDialogOK(
									context, 
									res.getString(R.string.login_error_title), 
									res.getString(R.string.login_invalid_credentials_msg));
	}
	
	public static AlertDialog getAlertForNoNetworkConnection(Context context) {
		Resources res = context.getResources();
		return getAlertDialogOK(
								context, 
								res.getString(R.string.connection_error_title), 
								res.getString(R.string.connection_no_network_msg));
	}
	
	public static AlertDialog getAlertForNoServerConnection(Context context) {
		Resources res = context.getResources();
		return getAlertDialogOK(
								context, 
								res.getString(R.string.connection_error_title), 
								res.getString(R.string.connection_unable_to_connect_msg));
	}
	
	/**
	 * Offline login failed after the server could not be reached: the message is the connection
	 * error, a blank line, then the offline-failure text.
	 */
	public static AlertDialog getAlertForNoServerConnectionOfflineFailed(Context context) {
		Resources res = context.getResources();
		return getAlertDialogOK(
								context, 
								res.getString(R.string.login_error_title), 
								res.getString(R.string.connection_unable_to_connect_msg)
									+ "\n\n"
									+ res.getString(R.string.login_offline_failed_msg));
	}

	public static AlertDialog getAlertForNoNetworkConnectionOfflineFailed(Context context) {
		Resources res = context.getResources();
		return getAlertDialogOK(
								context, 
								res.getString(R.string.login_error_title), 
								res.getString(R.string.connection_no_network_msg)
									+ "\n\n"
									+ res.getString(R.string.login_offline_failed_msg));
	}
	
	/**
	 * The caller's switchTab listener runs when OK is pressed. Because getAlertDialog leaves the
	 * dialog non-cancelable, the back key cannot close it without that listener running.
	 */
	public static AlertDialog getAlertForNoServerConnectionOfflineSucceeded(Context context, OnClickListener switchTab) {
		Resources res = context.getResources();
		return getAlertDialog(
										context, 
										res.getString(R.string.login_offline_title), 
										res.getString(R.string.connection_unable_to_connect_msg) 
											+ "\n\n" 
											+ res.getString(R.string.login_continuing_offline_msg),
										res.getString(R.string.ok_button_text), 
										switchTab);
	}

	public static AlertDialog getAlertForNoNetworkConnectionOfflineSucceeded(Context context, OnClickListener switchTab) {
		Resources res = context.getResources();
		return getAlertDialog(
										context, 
										res.getString(R.string.login_offline_title), 
										res.getString(R.string.connection_no_network_msg) 
											+ "\n\n" 
											+ res.getString(R.string.login_continuing_offline_msg),
										res.getString(R.string.ok_button_text), 
										switchTab);
	}
	
	public static AlertDialog getAlertDialogOK(Context context, String title, String message) {
		AlertDialog alert = getAlertDialog(
							context, 
							title, 
							message, 
							context.getResources().getString(R.string.ok_button_text), 
							getButtonListenerDismiss());
		// Runs after create(), so it overrides the builder's setCancelable(false) and lets the
		// back key close these OK-only dialogs.
		alert.setCancelable(true);
		return alert;
	}

	public static AlertDialog getAlertDialog(
										Context context, 
										String title, 
										String message, 
										String buttonLabel,
										OnClickListener buttonListener) {
		
		// Non-cancelable by default. setIcon(0) asks for no icon, and the single positive button
		// carries both the label and the listener.
		return new AlertDialog.Builder(context)
									.setTitle(title)
									.setMessage(message)
									.setCancelable(false)
									.setIcon(0)
									.setPositiveButton(buttonLabel, buttonListener)
									.create();
	}
	
	public static OnClickListener getButtonListenerDismiss() {
		return new DialogInterface.OnClickListener() {
		    // Only closes the dialog; pressing OK triggers no other action.
		    public void onClick(DialogInterface dialog, int id) {
		    	dialog.dismiss();
		    }
		};		
	}
}
