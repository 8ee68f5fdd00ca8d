/*
 * Tests the settings screens against the device server: each opens from the dashboard's settings
 * submenu, waits for the values the screen loads in the background, checks them, and drives its
 * dialogs through ShadowAlertDialog. Tests that change the device do so inside try blocks whose
 * finally calls factoryReset, which the system test shows restores TtCloud and admin. netInfo and
 * manager read the device through WebdavNodeManager's single instance rather than through the
 * screens.
 */
package com.gallevo.TtCloud.activities;

import static com.gallevo.TtCloud.Drive.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.Drive;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.TtCloudTestRunner;
import com.gallevo.TtCloud.items.DiskInfo;
import com.gallevo.TtCloud.items.NetInfo;
import com.gallevo.TtCloud.managers.WebdavNodeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(TtCloudTestRunner.class)
public class SettingsScreensTest {

	/** Taps the dashboard's settings submenu item and starts the activity it asks for. */
	public static <T extends Activity> T openFromSettingsMenu(int itemId, Class<T> screen) {
		// Drive.start runs first, so the server is up before the dashboard loads anything.
		Drive.start();
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		MenuBuilder menu = new MenuBuilder(dashboard);
		dashboard.onCreateOptionsMenu(menu);
		// The tests pass R.string ids here, as the menu items carry their titles' string resource
		// ids as item ids.
		menu.performIdentifierAction(itemId, 0);
		return started(dashboard, screen);
	}

	public static <T extends Activity> T started(Activity from, Class<T> screen) {
		// Only the next started intent is checked, so the item must start exactly this screen,
		// which is then built from that intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Types into the latest InputDialog and presses its OK button. */
	static void enter(String text) {
		// The latest dialog must be an InputDialog: its view must be the EditText, or the cast
		// fails.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The click may post work to the main looper; idling runs it before the caller's
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static NetInfo netInfo() {
		return manager().getNetInfo();
	}

	static WebdavNodeManager manager() {
		return WebdavNodeManager.instance();
	}

	@Test
	public void aboutShowsTheVersionName() {
		Activity about = openFromSettingsMenu(R.string.menu_about_me, SettingsActivityAboutMe.class);
		assertEquals("1.0(Goole Play)", text(about, R.id.app_version));
	}

	@Test
	public void statusShowsTheDeviceAndOneRowPerDisk() throws Exception {
		Activity status = openFromSettingsMenu(R.string.menu_status, SettingsActivitStatus.class);
		// The fields fill from a background load, so the test waits until wan_ip1 is non-empty
		// before reading the rest.
		waitUntil(() -> text(status, R.id.wan_ip1).length() > 0);
		assertEquals("TtCloud", text(status, R.id.ssid1));
		assertEquals("1.0.0", text(status, R.id.firmware_version1));
		assertEquals("None", text(status, R.id.connected_ap1));
		assertEquals(App.deviceHost, text(status, R.id.lan_ip1));
		assertEquals("0.0.0.0", text(status, R.id.wan_ip1));
		LinearLayout disks = (LinearLayout) status.findViewById(R.id.disk_infos1);
		// One DiskInfo row per disk the device reports, in its order: sda1 then sdb1.
		assertEquals(2, disks.getChildCount());
		assertEquals("sda1", ((DiskInfo) disks.getChildAt(0)).label);
		assertEquals("sdb1", ((DiskInfo) disks.getChildAt(1)).label);
	}

	@Test
	public void networkShowsTheAdminAndChangesTheSsid() throws Exception {
		Activity network = openFromSettingsMenu(R.string.menu_network, SettingsActivityNetwork.class);
		waitUntil(() -> text(network, R.id.password_network).length() > 0);
		assertEquals("TtCloud", text(network, R.id.ssid_network));
		assertEquals("admin", text(network, R.id.username_network));
		assertEquals("admin", text(network, R.id.password_network));
		try {
			network.findViewById(R.id.button_change_ssid_network).performClick();
			// The SSID holds &, # and spaces, so it must reach the device unchanged through the
			// request.
			enter("Lab & Co #1");
			assertEquals("Lab & Co #1", netInfo().getSsid());
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(network.getString(R.string.dialog_to_reset_wifi), shadowOf(prompt).getMessage().toString());
			press(prompt, DialogInterface.BUTTON_POSITIVE);
			assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(network).getNextStartedActivity().getAction());
			// Set through the manager, not the screen, since the screen accepts only letters and
			// digits; & and % must survive the request too.
			assertTrue(manager().passwordSetting("p&ss 1%"));
			assertEquals("p&ss 1%", netInfo().getPasswd());
		} finally {
			manager().factoryReset();
		}
	}

	@Test
	public void passwordKeepsToLettersAndDigits() {
		Activity network = openFromSettingsMenu(R.string.menu_network, SettingsActivityNetwork.class);
		try {
			// A space, a hyphen or an empty entry leave the password at admin; abc123, letters and
			// digits only, is sent.
			for (String dropped : new String[] { "abc 123", "abc-123", "" }) {
				network.findViewById(R.id.button_change_password_network).performClick();
				enter(dropped);
				assertEquals("admin", netInfo().getPasswd());
			}
			network.findViewById(R.id.button_change_password_network).performClick();
			enter("abc123");
			assertEquals("abc123", netInfo().getPasswd());
		} finally {
			manager().factoryReset();
		}
	}

	@Test
	public void systemRebootsAndResetsOnlyAfterConfirm() {
		Activity system = openFromSettingsMenu(R.string.menu_system, SettingsActivitSystem.class);
		try {
			manager().ssidSetting("Changed");
			manager().passwordSetting("pw1");
			system.findViewById(R.id.button_factory_reset1).performClick();
			// Cancel must leave the device alone, shown by the SSID set just before still reading
			// Changed.
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
			assertEquals("Changed", netInfo().getSsid());

			system.findViewById(R.id.button_factory_reset1).performClick();
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			assertEquals("TtCloud", netInfo().getSsid());
			assertEquals("admin", netInfo().getPasswd());

			system.findViewById(R.id.button_reboot1).performClick();
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(system.getString(R.string.dialog_reboot_setting_message), shadowOf(confirm).getMessage().toString());
			// Confirming the reboot is followed by the same Wi-Fi prompt the network screen shows
			// after an SSID change.
			press(confirm, DialogInterface.BUTTON_POSITIVE);
			assertEquals(system.getString(R.string.dialog_to_reset_wifi),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			manager().factoryReset();
		}
	}

	@Test
	public void securityLoadsTheDevicePage() {
		Activity security = openFromSettingsMenu(R.string.menu_security, SettingSecurityActivity.class);
		WebView page = (WebView) security.findViewById(R.id.setting_page);
		assertEquals("http://" + App.deviceHost + "/security_for_phone.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void settingsAndAdminInfoShowTheDeviceValues() throws Exception {
		Drive.start();
		// SettingsActivity is built directly rather than from the menu, so Drive.start is called
		// here.
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		waitUntil(() -> text(settings, R.id.password).length() > 0);
		assertEquals("TtCloud", text(settings, R.id.ssid));
		assertEquals("1.0.0", text(settings, R.id.firmware_version));
		assertEquals(2, ((LinearLayout) settings.findViewById(R.id.disk_infos)).getChildCount());
		try {
			settings.findViewById(R.id.button_change_password).performClick();
			enter("pw42");
			// Entering the password opens a second dialog, which OK confirms; the field then
			// updates once the screen reads the value back.
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			waitUntil(() -> text(settings, R.id.password).equals("pw42"));

			// AdminInfoActivity reads the device anew and must show the password just set, with
			// admin as the user name.
			Activity admin = Robolectric.buildActivity(AdminInfoActivity.class).setup().get();
			waitUntil(() -> text(admin, R.id.password).length() > 0);
			assertEquals("TtCloud", text(admin, R.id.ssid));
			assertEquals("admin", text(admin, R.id.username));
			assertEquals("pw42", text(admin, R.id.password));
		} finally {
			manager().factoryReset();
		}
	}
}
