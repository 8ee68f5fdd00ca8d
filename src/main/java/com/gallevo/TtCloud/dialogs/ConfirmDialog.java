/*
 * Wraps an AlertDialog: the constructor builds it with OK and Cancel buttons whose clicks go to
 * whichever ConfirmDialogListener is set at click time, so the listener may be set before or after
 * show().
 */
package com.gallevo.TtCloud.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.gallevo.TtCloud.R;

/**
 * Dialog with a title and a message; OK and Cancel hand the dialog to the listener.
 */
public class ConfirmDialog {
	private AlertDialog alert;
	private ConfirmDialogListener confirmDialogListener;

	public ConfirmDialog(Context context, String title, String message) {
		alert = new AlertDialog.Builder(context).create();
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// With no listener set, a click only lets the AlertDialog close as its buttons
				// normally do.
				if (confirmDialogListener != null)
					confirmDialogListener.onOkClick(dialog);
			}
		});
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (confirmDialogListener != null)
					confirmDialogListener.onCancelClick(dialog);
			}
		});
	}

	public void setConfirmDialogListener(ConfirmDialogListener listener) {
		this.confirmDialogListener = listener;
	}

	public void show() {
		alert.show();
	}

	/**
	 * Callers implement both methods; each gets the DialogInterface that was clicked, for example
	 * to dismiss it.
	 */
	public interface ConfirmDialogListener {
		public void onOkClick(DialogInterface dialog);

		public void onCancelClick(DialogInterface dialog);
	}
}
