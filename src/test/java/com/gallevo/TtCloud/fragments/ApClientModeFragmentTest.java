/*
 * Tests the AP client mode screen, which lists the device's Wi-Fi site survey, and the connect
 * dialog built for each entry. ap builds a WifiApItem from a hand-written survey element, so
 * dialogs can be checked without the device. show, tap and pressAndWait drive the dialogs, and the
 * text and shown helpers read their views. The end-to-end test reaches the screen through the
 * settings menu. Every test that connects calls forgetAp in a finally block so a connected AP does
 * not carry into later tests.
 */
package com.gallevo.TtCloud.fragments;

import static com.gallevo.TtCloud.Drive.waitUntil;
import static com.gallevo.TtCloud.activities.SettingsScreensTest.openFromSettingsMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallevo.TtCloud.Drive;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.TtCloudTestRunner;
import com.gallevo.TtCloud.activities.ApClientModeActivity;
import com.gallevo.TtCloud.dialogs.ApConnectDialog;
import com.gallevo.TtCloud.items.WifiApItem;
import com.gallevo.TtCloud.managers.ApClientModeManager;
import com.gallevo.TtCloud.managers.WebdavNodeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(TtCloudTestRunner.class)
public class ApClientModeFragmentTest {

	/** A site survey entry as the device sends it. */
	static WifiApItem ap(Activity context, String name, String security, int channel, int signal) throws Exception {
		// SecurMode is left out entirely when security is null, to model an entry with no security
		// field; Connected is always 0, so every built item starts disconnected.
		String xml = "<AP><SSIDName>" + name + "</SSIDName>"
				+ (security == null ? "" : "<SecurMode>" + security + "</SecurMode>") + "<APCLIChannel>"
				+ channel + "</APCLIChannel><APCLISignal>" + signal + "</APCLISignal><Connected>0</Connected></AP>";
		// Parses the string with the JDK DOM parser and passes the root AP element to WifiApItem.
		return new WifiApItem(context, DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
	}

	static AlertDialog show(WifiApItem item) {
		new ApConnectDialog(item.getContext(), item).show();
		// ShadowAlertDialog tracks the last dialog shown, which here is the one just built.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static AlertDialog tap(View row) {
		row.performClick();
		// Idling the main looper runs the click's posted work, so the dialog it opens exists
		// before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the dialog's positive button and waits for the reset-Wi-Fi prompt its task shows. */
	static void pressAndWait(AlertDialog dialog) throws Exception {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A newer latest dialog means the connect task has finished and shown its prompt.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
	}

	static boolean shown(AlertDialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheSurveyConnectsAndForgets() throws Exception {
		ApClientModeActivity activity = openFromSettingsMenu(R.string.menu_wifi_brage, ApClientModeActivity.class);
		ApClientModeFragment fragment = (ApClientModeFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.ap_client_mode_frag);
		try {
			// The survey arrives in the background, so poll until the adapter exists and holds all
			// four entries.
			waitUntil(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == 4);
			WifiApItem home = (WifiApItem) fragment.getListAdapter().getItem(0);
			assertEquals("HomeNet", text(home, R.id.ap_name));
			assertEquals("Secured with WPA2PSK/AES", text(home, R.id.ap_description));
			// Entry 3's name contains an ampersand, so this checks that the survey text comes
			// through intact.
			assertEquals("Cafe & Bar", ((WifiApItem) fragment.getListAdapter().getItem(3)).getName());

			AlertDialog connect = tap(home);
			assertEquals("Connect to HomeNet", shadowOf(connect).getTitle().toString());
			((EditText) connect.findViewById(R.id.ap_password)).setText("home & pass 1%");
			// The password entered above includes & and %, characters special in XML and URL
			// encoding, so the connect path is exercised with them.
			pressAndWait(connect);
			// Straight after the connect, the row reports Connecting... until a later survey shows
			// the new state.
			assertEquals("Connecting...", text(home, R.id.ap_description));

			// updateList asks for a fresh survey; polling waits until the first entry reports it
			// is connected.
			fragment.updateList();
			waitUntil(() -> ((WifiApItem) fragment.getListAdapter().getItem(0)).isConnected());
			WifiApItem connected = (WifiApItem) fragment.getListAdapter().getItem(0);
			assertEquals("Connected", text(connected, R.id.ap_description));
			AlertDialog forget = tap(connected);
			assertEquals("HomeNet", shadowOf(forget).getTitle().toString());
			assertEquals("192.168.1.23", text(forget, R.id.ap_ip_address_value));
			forget.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Forgetting is complete once the device status names no connected AP, given as None.
			waitUntil(() -> "None".equals(WebdavNodeManager.instance().getDeviceStatus().connectAp));
		} finally {
			// Removing the fragment pauses it, which stops its refresh timer.
			activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
			activity.getSupportFragmentManager().executePendingTransactions();
			// Runs even when an assertion failed, so the device is left unconnected for other
			// tests.
			ApClientModeManager.instance().forgetAp();
		}
	}

	@Test
	public void dialogRowsFollowSecurityAndSignal() throws Exception {
		// A bare Activity is enough, because these dialogs are built straight from parsed items
		// without the device.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Lower-case wep still selects the WEP rows, key index and hex key, with no password or
		// status row; a signal of 37 is labelled Fair.
		AlertDialog wep = show(ap(activity, "Old Router", "wep", 1, 37));
		assertEquals("Connect to Old Router", shadowOf(wep).getTitle().toString());
		assertTrue(shown(wep, R.id.ap_key_index_layout) && shown(wep, R.id.ap_wep_hex_key_layout));
		assertFalse(shown(wep, R.id.ap_password_layout) || shown(wep, R.id.ap_status_layout));
		assertEquals("Fair", text(wep, R.id.ap_signal_strength_value));

		// WPA shows the password and show-password rows but no key index; a signal of 60 reads
		// Normal.
		AlertDialog wpa = show(ap(activity, "Office", "WPAPSK/TKIP", 11, 60));
		assertTrue(shown(wpa, R.id.ap_password_layout) && shown(wpa, R.id.ap_show_password_layout));
		assertFalse(shown(wpa, R.id.ap_key_index_layout));
		assertEquals("Normal", text(wpa, R.id.ap_signal_strength_value));

		// NONE hides every key row, and with channel 0 and signal 101 the signal and channel rows
		// are hidden as well.
		AlertDialog open = show(ap(activity, "Cafe", "NONE", 0, 101));
		assertFalse(shown(open, R.id.ap_password_layout) || shown(open, R.id.ap_wep_hex_key_layout)
				|| shown(open, R.id.ap_show_password_layout));
		assertFalse(shown(open, R.id.ap_signal_strength_layout) || shown(open, R.id.ap_channel_layout));

		// With no SecurMode element, the security row is hidden along with all key fields.
		AlertDialog unknown = show(ap(activity, "Hidden", null, 2, 50));
		assertFalse(shown(unknown, R.id.ap_security_layout) || shown(unknown, R.id.ap_password_layout)
				|| shown(unknown, R.id.ap_wep_hex_key_layout));
	}

	@Test
	public void wepConnectSendsKeyIndexAndHexKey() throws Exception {
		Drive.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		try {
			// Upper-case WEP here and lower-case above, so both spellings reach the WEP dialog.
			AlertDialog wep = show(ap(activity, "Old Router", "WEP", 1, 37));
			((Spinner) wep.findViewById(R.id.ap_key_index)).setSelection(2);
			((EditText) wep.findViewById(R.id.ap_wep_hex_key)).setText("0a1b2c3d4e");
			// The key index at spinner position 2 and a ten-digit hex key are sent, after which
			// the device reports Old Router as its connected AP.
			pressAndWait(wep);
			assertEquals("Old Router", WebdavNodeManager.instance().getDeviceStatus().connectAp);
		} finally {
			ApClientModeManager.instance().forgetAp();
		}
	}
}
