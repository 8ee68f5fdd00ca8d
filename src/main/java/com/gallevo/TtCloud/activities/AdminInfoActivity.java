/*
 * Shows the drive's SSID, user name and password. onCreate binds the three text views and starts
 * AsyncTaskReceive, which fetches a NetInfo through the WebDAV node manager in the background and
 * then fills the views on the UI thread.
 */
package com.gallevo.TtCloud.activities;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.factories.NodeManagerFactory;
import com.gallevo.TtCloud.items.NetInfo;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.managers.WebdavNodeManager;

public class AdminInfoActivity extends BaseSherlockFragmentActivity {

	private TextView viewSsid;

	private TextView viewUsername;

	private TextView viewPassword;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		App.v("Content Activity Configuration Changed.");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_admin_info);
		
		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		
		actionBar.setTitle(R.string.menu_admin_info);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		viewSsid = (TextView) findViewById(R.id.ssid);
		viewUsername = (TextView) findViewById(R.id.username);
		viewPassword = (TextView) findViewById(R.id.password);
		
		// The task is started only after the views are bound, because onPostExecute writes into
		// them.
		AsyncTaskReceive asyncReceive = new AsyncTaskReceive();
		asyncReceive.execute();
	}
	
	/**
	 * Keeps the fetched NetInfo in a field so that doInBackground can hand it to onPostExecute.
	 */
	protected class AsyncTaskReceive extends AsyncTask<Node, Void, Void> {
		
		private NetInfo netInfo;
		
		@Override
        protected Void doInBackground(Node... nodes) {
			// The cast holds only if the factory returns a WebdavNodeManager for App.WEBDAV.
			WebdavNodeManager manager =  (WebdavNodeManager) NodeManagerFactory.create(App.WEBDAV);
			netInfo = manager.getNetInfo();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Expects netInfo to be set; if getNetInfo returns null, this line throws.
			viewSsid.setText(netInfo.getSsid());
			viewUsername.setText(netInfo.getUsername());
			viewPassword.setText(netInfo.getPasswd());
			super.onPostExecute(result);
		}

	}
}
