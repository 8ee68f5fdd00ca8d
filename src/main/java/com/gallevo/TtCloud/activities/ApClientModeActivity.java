/*
 * Shows the AP/client mode settings screen. It uses a larger layout when App.isTP81200QC matches
 * the phone model, and it titles the action bar without up navigation or a logo.
 */
package com.gallevo.TtCloud.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;

public class ApClientModeActivity extends BaseSherlockFragmentActivity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		App.v("Content Activity Configuration Changed.");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// The layout must be chosen before getSupportActionBar is called so that the action bar
		// belongs to the inflated content.
		if(App.isTP81200QC())
			setContentView(R.layout.activity_ap_client_mode_large);
		else
			setContentView(R.layout.activity_ap_client_mode);

		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		
		actionBar.setTitle(R.string.menu_ap_client_mode_setting);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
}
