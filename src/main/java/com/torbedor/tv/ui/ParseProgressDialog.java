/*
 * Builds an info-icon ProgressDialog with the given title and message and returns it unshown;
 * onCancel is the message code sent to the handler when the user cancels, while NO_CANCEL makes
 * the dialog non-cancelable and leaves the handler unused.
 */
package com.torbedor.tv.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

public class ParseProgressDialog {

	public final static int NO_CANCEL = -1;
	
	public static Dialog makeDialog(Activity activity, String title, String message, final Handler handler, final int onCancel) {

		ProgressDialog progress = new ProgressDialog(activity);
		progress.setIcon(android.R.drawable.ic_dialog_info);
		progress.setTitle(title);
		progress.setMessage(message);
		if (onCancel != NO_CANCEL) {
			progress.setCancelable(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					handler.sendEmptyMessage(onCancel);
				}
			});
		} else {
			progress.setCancelable(false);
		}
		return progress;
	}
	
}
