/*
 * Input dialog for renaming, with the rename title and message and the field prefilled with
 * oldName.
 */
package com.gallevo.TtCloud.dialogs;

import android.content.Context;

import com.gallevo.TtCloud.R;

public class RenameDialog extends InputDialog{
	public RenameDialog(Context context,String oldName) {
		super(context,
		context.getString(R.string.dialog_rename_title), 
		context.getString(R.string.dialog_rename_message),oldName);
	}
}
