/*
 * Input dialog for the password setting, with its own title and message strings and an empty
 * starting value.
 */
package com.gallevo.TtCloud.dialogs;

import android.content.Context;

import com.gallevo.TtCloud.R;

public class PasswordSettingDialog extends InputDialog{
	
	public PasswordSettingDialog(Context context) {
		super(context,
		context.getString(R.string.dialog_password_setting_title), 
		context.getString(R.string.dialog_password_setting_message),"");
	}
}
