/*
 * Answers device-form questions: phone and tablet come from boolean resources unless
 * App.isTP81200QC() is true, which forces tablet, and Kindle Fire is an exact Build.MODEL match.
 */
package com.gallevo.TtCloud.utils;

import android.os.Build;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;

public class CompatibilityUtil {
	public static boolean isPhone(){
		if (App.isTP81200QC()) {
			return false;
		} else {
			return App.instance().getResources().getBoolean(R.bool.phone_device);
		}
	}
	
	public static boolean isTablet(){
		if (App.isTP81200QC()) {
			return true;
		} else {
			return App.instance().getResources().getBoolean(R.bool.tablet_device);
		} 
	}
	
	public static boolean isKindleFire(){
		return Build.MODEL.equals("Kindle Fire");		
	}
}
