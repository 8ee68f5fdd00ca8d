/*
 * Combines the device's full settings screen. It shows status fields (SSID, username, password,
 * firmware, connected AP, LAN and WAN IP, disks) and has buttons that change the SSID or password,
 * open the security page, AP client mode or firmware update, and reboot or factory reset. onCreate
 * picks the large layout when App.isTP81200QC() is true, binds the views and wires the buttons.
 * SSID and password changes go through input dialogs whose listeners send the value through the
 * WebDAV node manager. Each onResume, and OK on the password notice, starts an AsyncTaskReceive
 * that loads network info, device status and disks in the background and writes them into the
 * views.
 */
package com.gallevo.TtCloud.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.dialogs.ConfirmDialog;
import com.gallevo.TtCloud.dialogs.InputDialog;
import com.gallevo.TtCloud.dialogs.PasswordSettingDialog;
import com.gallevo.TtCloud.dialogs.SsidSettingDialog;
import com.gallevo.TtCloud.factories.NodeManagerFactory;
import com.gallevo.TtCloud.items.DeviceStatus;
import com.gallevo.TtCloud.items.DiskInfo;
import com.gallevo.TtCloud.items.NetInfo;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.managers.WebdavNodeManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsActivity extends BaseSherlockFragmentActivity {
	/**
	 * Set to this in onCreate; the anonymous listeners and the two dialog listener fields use it
	 * to build dialogs, since inside them this is the listener.
	 */
	private SettingsActivity context;
	
	private Button buttonChangeSsid;
	private Button buttonChangePasswd;
	private Button buttonChangeAp;
	private Button buttonFirmwareUpdate;
	private Button buttonFactoryReset;
	private Button buttonReboot;
	private Button buttonSecurity;
	private Button buttonChangePassw;
	
	private TextView viewSsid;
	private TextView viewUsername;
	private TextView viewPassword;
	private TextView viewFirmwareVer;
	private TextView viewConnectedAp;
	private TextView viewLanIp;
	private TextView viewWanIp;
	private LinearLayout layoutDiskInfos;

	/**
	 * Handles the text returned by SsidSettingDialog. Any non-empty value is sent unchanged
	 * through ssidSetting and followed by the Wi-Fi reset notice.
	 */
	InputDialog.InputDialogListener dialogSsidSettingListener = new InputDialog.InputDialogListener() {
		@Override
		public void onOkClick(DialogInterface dialog, String inputText) {
			// equals is called on inputText, so it must be non-null; an empty entry sends nothing
			// and shows no notice.
			if ( !inputText.equals("") ) {

				WebdavNodeManager manager =
						(WebdavNodeManager) NodeManagerFactory.create(App.WEBDAV);
				manager.ssidSetting(inputText);

				
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle(R.string.menu_ap_client_mode_setting);
				alertDialog.setMessage(App.instance().getString(R.string.dialog_to_reset_wifi));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, App.instance().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {	
								// The lone semicolon makes OK only close the notice, so after an
								// SSID change the status views keep their old values until the
								// next resume.
								;
							} // end onClick()
				}); 
				alertDialog.show();
				
			}
		}
		@Override
		public void onCancelClick(DialogInterface dialog, String inputText) {
		}
	};

	/**
	 * Handles the text from PasswordSettingDialog. It sends a value only when it is non-empty and
	 * made solely of ASCII letters and digits; afterwards the notice's OK reloads the status.
	 */
	InputDialog.InputDialogListener dialogPasswordSettingListener = new InputDialog.InputDialogListener() {
		@Override
		public void onOkClick(DialogInterface dialog, String inputText) {
			if ( !inputText.equals("") ) {
				// only letters and digits are accepted as password
				Pattern pattern = Pattern.compile("[a-zA-Z0-9]*");
				// Because of the emptiness check above, the star in the pattern never lets an
				// empty password through.
				Matcher matcher = pattern.matcher(inputText);
				
				// matches() tests the whole string: "abc123" passes, while "abc-123" fails on the
				// hyphen and is dropped silently, with no request and no notice.
				if ( matcher.matches() ) {
					WebdavNodeManager manager =
						(WebdavNodeManager) NodeManagerFactory.create(App.WEBDAV);
					manager.passwordSetting(inputText);

					AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					alertDialog.setTitle(R.string.menu_ap_client_mode_setting);
					alertDialog.setMessage(App.instance().getString(R.string.dialog_to_reset_wifi));
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, App.instance().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
							// Running the load task here brings the fields, including the password
							// view, up to date with the device after the change.
							AsyncTaskReceive asyncReceive = new AsyncTaskReceive();
					    	asyncReceive.execute();
						} // end onClick()
					}); 
					alertDialog.show();
				}
			}
			
		}

		@Override
		public void onCancelClick(DialogInterface dialog, String inputText) {
		}
	};


	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		App.v("Content Activity Configuration Changed.");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both layouts must define every id looked up below; a missing one makes findViewById
		// return null, and the setText or setOnClickListener call on it then throws.
		if (App.isTP81200QC()) {
			setContentView(R.layout.activity_settings_large);
		} else {
			setContentView(R.layout.activity_settings);
		}
		context = this;
		
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(R.string.menu_settings);

        buttonFirmwareUpdate = (Button) findViewById(R.id.button_firmware_update);
        buttonFactoryReset = (Button) findViewById(R.id.button_factory_reset);
        buttonReboot = (Button) findViewById(R.id.button_reboot);
        buttonChangeSsid = (Button) findViewById(R.id.button_change_ssid);
        buttonChangeAp = (Button) findViewById(R.id.button_change_ap);
        buttonChangePasswd= (Button) findViewById(R.id.button_change_password);
        buttonSecurity = (Button) findViewById(R.id.button_security);
        
        viewSsid = (TextView) findViewById(R.id.ssid);
        viewUsername = (TextView) findViewById(R.id.username);
        viewPassword = (TextView) findViewById(R.id.password);
        viewFirmwareVer = (TextView) findViewById(R.id.firmware_version);
        viewConnectedAp = (TextView) findViewById(R.id.connected_ap);
        viewLanIp = (TextView) findViewById(R.id.lan_ip);
        viewWanIp = (TextView) findViewById(R.id.wan_ip);
        viewPassword = (TextView) findViewById(R.id.password);
        layoutDiskInfos = (LinearLayout) findViewById(R.id.disk_infos);
        
        buttonChangeSsid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on each click, but all of them share the single
				// dialogSsidSettingListener field.
				SsidSettingDialog ssidSettingDialog = new SsidSettingDialog(context);
				ssidSettingDialog.setInputDialogListener(dialogSsidSettingListener);
				ssidSettingDialog.show();
			}
		});
        
        buttonChangePasswd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	PasswordSettingDialog settingDialog = new PasswordSettingDialog(context);
		    	settingDialog.setInputDialogListener(dialogPasswordSettingListener);
		    	settingDialog.show();
				
		    }
		});
        
        buttonSecurity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Intent intent = new Intent();
		    	// Opens the WebView page of SettingSecurityActivity.
		    	intent.setClass(SettingsActivity.this, SettingSecurityActivity.class);
		    	SettingsActivity.this.startActivity(intent);
		    }


		});
        buttonChangeAp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent apClient = new Intent();
				// Opens ApClientModeActivity.
				apClient.setClass(SettingsActivity.this, ApClientModeActivity.class);
				SettingsActivity.this.startActivity(apClient);
			}
		});
		
		buttonFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingsActivity.this, FirmwareUpdateActivity.class);
				SettingsActivity.this.startActivity(intent);
			}
		});
		
		buttonReboot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same confirm-then-send path as in SettingsActivitSystem, except that the
				// notice's OK here only closes it and opens no settings screen.
				ConfirmDialog confirmDialog = new ConfirmDialog(context, 
						context.getString(R.string.dialog_reboot_setting_title),
						context.getString(R.string.dialog_reboot_setting_message));
				confirmDialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {

					@Override
					public void onOkClick(DialogInterface dialog) {
				    	WebdavNodeManager manager = (WebdavNodeManager) 
				    			NodeManagerFactory.create(App.WEBDAV);
				    	// reboot runs on the UI thread as soon as OK is pressed, and the notice
				    	// follows without any check of its result.
				    	manager.reboot();

						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle(R.string.menu_ap_client_mode_setting);
						alertDialog.setMessage(App.instance().getString(R.string.dialog_to_reset_wifi));
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, App.instance().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {	
									} // end onClick()
						}); 
						alertDialog.show();
					}

					@Override
					public void onCancelClick(DialogInterface dialog) {
					}
				});
				confirmDialog.show();
			}
		});
		
		buttonFactoryReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfirmDialog confirmDialog = new ConfirmDialog(context, 
						context.getString(R.string.dialog_factory_reset_title),
						context.getString(R.string.dialog_factory_reset_message));
				confirmDialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {

					@Override
					public void onOkClick(DialogInterface dialog) {
				    	WebdavNodeManager manager = (WebdavNodeManager) 
				    			NodeManagerFactory.create(App.WEBDAV);
				    	// Same path as reboot, except that the request sent is factoryReset.
				    	manager.factoryReset();

						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle(R.string.menu_ap_client_mode_setting);
						alertDialog.setMessage(App.instance().getString(R.string.dialog_to_reset_wifi));
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, App.instance().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {	
									} // end onClick()
						}); 
						alertDialog.show();
					}
					
					@Override
					public void onCancelClick(DialogInterface dialog) {
					}
				});
				confirmDialog.show();
			}
		});
	}	
	
	@Override
	protected void onResume() {
		// A new task object is made on each resume because an AsyncTask instance can be executed
		// only once; this also refreshes the fields after returning from any screen opened above.
		AsyncTaskReceive asyncReceive = new AsyncTaskReceive();
    	asyncReceive.execute();
    	
		super.onResume();
	}

	/**
	 * The three fields pass results from doInBackground on a worker thread to onPostExecute on the
	 * UI thread; AsyncTask runs the second only after the first finishes.
	 */
	protected class AsyncTaskReceive extends AsyncTask<Node, Void, Void> {
    	private NetInfo netInfo;
    	private DeviceStatus deviceStatus;
    	private ArrayList<DiskInfo> diskInfos;
    	
		@Override
		protected Void doInBackground(Node... arg0) {
	    	// The cast requires the factory to return a WebdavNodeManager for App.WEBDAV.
	    	WebdavNodeManager manager = (WebdavNodeManager) NodeManagerFactory.create(App.WEBDAV);
	    	netInfo = manager.getNetInfo();
	    	deviceStatus = manager.getDeviceStatus();
			diskInfos = manager.listDiskInfo();
	    	
			return null;
		}
      
		@Override
        protected void onPostExecute(Void result) {
			// The results are used without null checks, so getNetInfo, getDeviceStatus and
			// listDiskInfo must each return a non-null value.
			viewSsid.setText(netInfo.getSsid());
			viewUsername.setText(netInfo.getUsername());
			viewPassword.setText(netInfo.getPasswd());
			viewFirmwareVer.setText(deviceStatus.firmwareVersion);
			viewConnectedAp.setText(deviceStatus.connectAp);
			viewLanIp.setText(deviceStatus.lanIp);
			viewWanIp.setText(deviceStatus.wanIp);

			// Clearing first keeps disks from being listed twice when the task runs again; each
			// DiskInfo is a View, added directly to the container.
			layoutDiskInfos.removeAllViews();
			for ( DiskInfo diskInfo : diskInfos) {
				layoutDiskInfos.addView(diskInfo);
			}
			
			super.onPostExecute(result);
		}	
	}
	
}
