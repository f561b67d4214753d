/*
 * Static helpers that build and show an alert dialog or a short toast, from either a string
 * resource id or a literal string; the resource-id overloads resolve the text with
 * context.getString and then delegate to the string versions.
 */
package com.draravel.app.yakonh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class Util {

	public static AlertDialog showDialog(Context context, int messageId, DialogInterface.OnClickListener positiveListener) {
		// Passes null as the negative listener, so the dialog gets only the OK button.
		return showDialog(context, context.getString(messageId), positiveListener, null);
	}

	public static AlertDialog showDialog(Context context, int messageId, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		return showDialog(context, context.getString(messageId), positiveListener, negativeListener);
	}

	// Shows the message with an OK button, and a cancel button when a negative listener is given.
	public static AlertDialog showDialog(Context context, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.button_ok, positiveListener);
		if (negativeListener != null) {
			builder.setNegativeButton(R.string.button_cancel, negativeListener);
		}
		// show() both creates and displays the dialog, and the returned instance lets callers
		// dismiss it later.
		return builder.show();
	}

	public static void showToast(Context context, int messageId) {
		showToast(context, context.getString(messageId));
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
