/*
 * Shows the device's security settings as a web page: onCreate sets the action bar title,
 * configures the WebView from R.layout.activity_setting_security and loads the address held in
 * App.uriSecurityForPhone.
 */
package com.gallevo.TtCloud.activities;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;

public class SettingSecurityActivity extends BaseSherlockFragmentActivity {
	protected WebView page;
	private View v;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		App.v("Content Activity Configuration Changed.");
		super.onConfigurationChanged(newConfig);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_security);
		
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle("Security Setting");
        
        page = (WebView) findViewById(R.id.setting_page);
        // This is the call the SetJavaScriptEnabled suppression on onCreate covers; without it no
        // script on the loaded page would run.
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        page.getSettings().setLightTouchEnabled(true);
        // Focus goes to the page before loading, so it can take key input without a tap first.
        page.requestFocus(View.FOCUS_DOWN);
        page.loadUrl(App.uriSecurityForPhone);
	}	
}
