/*
 * Displays the device's network and disk status in read-only fields. onCreate binds the text views
 * and the disk container. Each onResume starts a new AsyncTaskReceive, which asks the WebDAV node
 * manager for network info, device status and the disk list off the UI thread. Its onPostExecute
 * then writes these into the views. Because the task runs on every resume, coming back to the
 * screen refreshes the data, and the disk list is rebuilt rather than appended to.
 */
package com.gallevo.TtCloud.activities;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.factories.NodeManagerFactory;
import com.gallevo.TtCloud.items.DeviceStatus;
import com.gallevo.TtCloud.items.DiskInfo;
import com.gallevo.TtCloud.items.NetInfo;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.managers.WebdavNodeManager;

import java.util.ArrayList;

public class SettingsActivitStatus extends BaseSherlockFragmentActivity {
	private SettingsActivitStatus context;
	
	private TextView viewSsid;
	private TextView viewFirmwareVer;
	private TextView viewConnectedAp;
	private TextView viewLanIp;
	private TextView viewWanIp;
	private LinearLayout layoutDiskInfos;

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		App.v("Content Activity Configuration Changed.");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_status);
		context = this;
		
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(R.string.menu_status);

        viewSsid = (TextView) findViewById(R.id.ssid1);
        viewFirmwareVer = (TextView) findViewById(R.id.firmware_version1);
        viewConnectedAp = (TextView) findViewById(R.id.connected_ap1);
        viewLanIp = (TextView) findViewById(R.id.lan_ip1);
        viewWanIp = (TextView) findViewById(R.id.wan_ip1);
        layoutDiskInfos = (LinearLayout) findViewById(R.id.disk_infos1);
	}	
	
	@Override
	protected void onResume() {
		// A new task object is needed each time because an AsyncTask instance can be executed only
		// once.
		AsyncTaskReceive asyncReceive = new AsyncTaskReceive();
    	asyncReceive.execute();
    	
		super.onResume();
	}

	/**
	 * The three fields carry results from doInBackground on a worker thread to onPostExecute on
	 * the UI thread; AsyncTask orders the two so the fields are written before they are read.
	 */
	protected class AsyncTaskReceive extends AsyncTask<Node, Void, Void> {
    	private NetInfo netInfo;
    	private DeviceStatus deviceStatus;
    	private ArrayList<DiskInfo> diskInfos;
    	
		@Override
		protected Void doInBackground(Node... arg0) {
	    	// The cast needs the factory to return a WebdavNodeManager for App.WEBDAV, or a
	    	// ClassCastException ends the background step.
	    	WebdavNodeManager manager = (WebdavNodeManager) NodeManagerFactory.create(App.WEBDAV);
	    	netInfo = manager.getNetInfo();
	    	deviceStatus = manager.getDeviceStatus();
			diskInfos = manager.listDiskInfo();
			
			return null;
		}
      
		@Override
        protected void onPostExecute(Void result) {
			// Every result is used without a null check, so the three manager calls must each
			// return a non-null value.
			viewSsid.setText(netInfo.getSsid());
			viewFirmwareVer.setText(deviceStatus.firmwareVersion);
			viewConnectedAp.setText(deviceStatus.connectAp);
			viewLanIp.setText(deviceStatus.lanIp);
			viewWanIp.setText(deviceStatus.wanIp);

			// Clearing first stops disk entries from building up when a later resume runs the task
			// again; each DiskInfo is itself a View, added straight to the layout.
			layoutDiskInfos.removeAllViews();
			for ( DiskInfo diskInfo : diskInfos) {
				layoutDiskInfos.addView(diskInfo);
			}
			
			super.onPostExecute(result);
		}	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
