/*
 * Offers firmware update, reboot and factory reset for the device. onCreate binds three buttons.
 * Firmware update opens FirmwareUpdateActivity. Reboot and factory reset first ask for
 * confirmation through a ConfirmDialog; on OK they send the command through the WebDAV node
 * manager. They then show a notice whose OK button opens the system wireless or Wi-Fi settings.
 * onResume starts an AsyncTaskReceive on each resume.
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

import com.actionbarsherlock.app.ActionBar;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.dialogs.ConfirmDialog;
import com.gallevo.TtCloud.factories.NodeManagerFactory;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.managers.WebdavNodeManager;
import com.gallevo.TtCloud.utils.CompatibilityUtil;

public class SettingsActivitSystem extends BaseSherlockFragmentActivity {
	/**
	 * Set to this in onCreate so the anonymous listeners below can build dialogs and start
	 * intents; inside those listeners, plain this refers to the listener instead.
	 */
	private SettingsActivitSystem context;
	
	private Button buttonFirmwareUpdate;
	private Button buttonFactoryReset;
	private Button buttonReboot;
	private Button buttonSort;
	private boolean ScanStatus = false;
	private boolean ScanBttonStatus = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		App.v("Content Activity Configuration Changed.");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_system);
		context = this;
		
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(R.string.menu_system);

        
        buttonFirmwareUpdate = (Button) findViewById(R.id.button_firmware_update1);
        buttonFactoryReset = (Button) findViewById(R.id.button_factory_reset1);
        buttonReboot = (Button) findViewById(R.id.button_reboot1);

        
		buttonFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// SettingsActivitSystem.this is used because inside the OnClickListener plain this
				// is the listener, not a Context.
				intent.setClass(SettingsActivitSystem.this, FirmwareUpdateActivity.class);
				SettingsActivitSystem.this.startActivity(intent);
			}
		});
		
		buttonReboot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh dialog and listener are built on every click, and nothing is sent to the
				// device unless OK is chosen.
				ConfirmDialog confirmDialog = new ConfirmDialog(context, 
						context.getString(R.string.dialog_reboot_setting_title),
						context.getString(R.string.dialog_reboot_setting_message));
				confirmDialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {

					@Override
					public void onOkClick(DialogInterface dialog) {
				    	// A new manager comes from the factory on each confirmation; the cast
				    	// requires App.WEBDAV to yield a WebdavNodeManager.
				    	WebdavNodeManager manager = (WebdavNodeManager) 
				    			NodeManagerFactory.create(App.WEBDAV);
				    	// The reboot request is made on the UI thread, and the notice below
				    	// appears once the call returns; no result from it is checked first.
				    	manager.reboot();

						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						// Reboot and factory reset share this title and the dialog_to_reset_wifi
						// message.
						alertDialog.setTitle(R.string.menu_ap_client_mode_setting);
						alertDialog.setMessage(App.instance().getString(R.string.dialog_to_reset_wifi));
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, App.instance().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {	
										Intent intent;
										// When CompatibilityUtil's device check is true, the
										// general wireless settings screen is opened; otherwise
										// the Wi-Fi settings screen is.
										if (CompatibilityUtil.isKindleFire())
											intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
										else
											intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
										// FLAG_ACTIVITY_NEW_TASK starts the settings screen in its
										// own task rather than on this app's back stack.
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
										SettingsActivitSystem.this.context.startActivity(intent);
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
				    	// Same path as reboot above, except that the request sent on OK is
				    	// factoryReset.
				    	manager.factoryReset();

						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle(R.string.menu_ap_client_mode_setting);
						alertDialog.setMessage(App.instance().getString(R.string.dialog_to_reset_wifi));
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, App.instance().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {	
										Intent intent;
										if (CompatibilityUtil.isKindleFire())
											intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
										else
											intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
										SettingsActivitSystem.this.context.startActivity(intent);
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
		// A new AsyncTaskReceive is made on each resume because an AsyncTask instance can be
		// executed only once.
		AsyncTaskReceive asyncReceive = new AsyncTaskReceive();
    	asyncReceive.execute();
    	
		super.onResume();
	}

	protected class AsyncTaskReceive extends AsyncTask<Node, Void, Void> {
    	
		@Override
		protected Void doInBackground(Node... arg0) {
			return null;
		}
      
		@Override
        protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
		}	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
