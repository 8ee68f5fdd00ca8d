/*
 * Input dialog for the SSID setting, with its own title and message strings and an empty starting
 * value.
 */
package com.gallevo.TtCloud.dialogs;

import android.content.Context;

import com.gallevo.TtCloud.R;

public class SsidSettingDialog extends InputDialog{
	
	public SsidSettingDialog(Context context) {
		super(context,
		context.getString(R.string.dialog_ssid_setting_title), 
		context.getString(R.string.dialog_ssid_setting_message),"");
	}
}
