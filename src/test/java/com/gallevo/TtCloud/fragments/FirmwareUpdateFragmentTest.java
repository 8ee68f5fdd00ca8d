/*
 * Opens the firmware update screen from the system settings. It checks that the screen lists the
 * single firmware image on the device's drive with its version, and that confirming installs it.
 * The device is factory-reset in a finally block so the upgraded version does not carry into other
 * tests.
 */
package com.gallevo.TtCloud.fragments;

import static com.gallevo.TtCloud.Drive.waitUntil;
import static com.gallevo.TtCloud.activities.SettingsScreensTest.openFromSettingsMenu;
import static com.gallevo.TtCloud.activities.SettingsScreensTest.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.TtCloudTestRunner;
import com.gallevo.TtCloud.activities.FirmwareUpdateActivity;
import com.gallevo.TtCloud.activities.SettingsActivitSystem;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.managers.WebdavNodeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(TtCloudTestRunner.class)
public class FirmwareUpdateFragmentTest {

	@Test
	public void listsTheFirmwareAndUpgradesAfterConfirm() throws Exception {
		SettingsActivitSystem system = openFromSettingsMenu(R.string.menu_system, SettingsActivitSystem.class);
		system.findViewById(R.id.button_firmware_update1).performClick();
		FirmwareUpdateActivity activity = started(system, FirmwareUpdateActivity.class);
		FirmwareUpdateFragment fragment = (FirmwareUpdateFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.firmware_update_frag);
		ListView list = fragment.getListView();
		// The list fills in the background, so poll for the first row before counting.
		waitUntil(() -> list.getCount() > 0);
		assertEquals(1, list.getCount());
		Node firmware = (Node) list.getItemAtPosition(0);
		assertEquals("/webdav/sda1/firmware/TtCloud_fw_1.2.0.bin", firmware.getPath());
		// The node reports the version 1.2.0, which its path also carries.
		assertEquals("1.2.0", firmware.getVersion());

		try {
			// Clicking row 0 asks for confirmation before upgrading.
			list.performItemClick(null, 0, 0);
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling runs the click's posted work; the wait then lasts until the result dialog
			// replaces the confirmation.
			shadowOf(Looper.getMainLooper()).idle();
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
			assertEquals(activity.getString(R.string.dialog_update_successful),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// After the upgrade, the device status reports the new version.
			assertEquals("1.2.0", WebdavNodeManager.instance().getDeviceStatus().firmwareVersion);
		} finally {
			WebdavNodeManager.instance().factoryReset();
		}
	}
}
