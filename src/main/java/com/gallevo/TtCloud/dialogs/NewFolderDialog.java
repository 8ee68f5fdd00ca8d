/*
 * Input dialog asking for a new folder name, with the new-folder title and message and an empty
 * starting value.
 */
package com.gallevo.TtCloud.dialogs;

import android.content.Context;

import com.gallevo.TtCloud.R;

public class NewFolderDialog extends InputDialog{
	public NewFolderDialog(Context context) {
		super(context,
		context.getString(R.string.dialog_new_folder_title), 
		context.getString(R.string.dialog_new_folder_message),"");
	}
}
