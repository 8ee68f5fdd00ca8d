/*
 * Asks for one line of text: the constructor builds an EditText and an AlertDialog around it, and
 * each button reads the field's current text at click time and hands it to whichever
 * InputDialogListener is set then. Cancel passes the text too, so a caller can see what was typed
 * before cancelling.
 */
package com.gallevo.TtCloud.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.gallevo.TtCloud.R;

/**
 * Dialog with a title, a message and one text field filled with the default text. OK and Cancel
 * hand the dialog and the field's text to the listener.
 */
public class InputDialog {
	private AlertDialog alert;
	private EditText input;
	private InputDialogListener inputDialogListener;

	public InputDialog(Context context, String title, String message, String defaultText) {
		input = new EditText(context);
		// Single-line mode keeps the Enter key from adding a newline to the value.
		input.setSingleLine(true);
		input.setText(defaultText);
		// The cursor goes after the default text, so typing appends to it; with an empty default
		// it sits at 0.
		input.setSelection(input.getText().length());

		alert = new AlertDialog.Builder(context).create();
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setView(input);
		alert.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (inputDialogListener != null)
					inputDialogListener.onOkClick(dialog, input.getText().toString());
			}
		});
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (inputDialogListener != null)
					inputDialogListener.onCancelClick(dialog, input.getText().toString());
			}
		});
	}

	public void setInputDialogListener(InputDialogListener listener) {
		this.inputDialogListener = listener;
	}

	public void show() {
		alert.show();
	}

	public interface InputDialogListener {
		public void onOkClick(DialogInterface dialog, String inputText);

		public void onCancelClick(DialogInterface dialog, String inputText);
	}
}
