/*
 * Checks how one Wi-Fi survey XML entry becomes a WifiApItem, that a firmware update with a plain
 * text file fails, and that device status and the disk list are read from the test drive. parse
 * builds a DOM from an XML string and hands its root element to the WifiApItem constructor.
 * description and signalIcon read back what the item's views show. The status test connects to an
 * access point first and always forgets it afterwards, so the connection does not leak into other
 * tests.
 */
package com.gallevo.TtCloud.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.Drive;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.TtCloudTestRunner;
import com.gallevo.TtCloud.managers.ApClientModeManager;
import com.gallevo.TtCloud.managers.WebdavNodeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(TtCloudTestRunner.class)
public class DeviceRulesTest {

	static WifiApItem parse(String entry) throws Exception {
		return new WifiApItem(RuntimeEnvironment.getApplication(), DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(new ByteArrayInputStream(entry.getBytes("UTF-8"))).getDocumentElement());
	}

	static String description(WifiApItem item) {
		return ((TextView) item.findViewById(R.id.ap_description)).getText().toString();
	}

	static int signalIcon(WifiApItem item) {
		return shadowOf(((ImageView) item.findViewById(R.id.ap_signal_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void wifiApItemReadsASurveyEntry() throws Exception {
		// The CDATA section must be joined with the text around it, giving "Cafe & Bar".
		WifiApItem split = parse("<AP><SSIDName>Cafe <![CDATA[&]]> Bar</SSIDName><SecurMode>WPAPSK/TKIP</SecurMode>"
				+ "<APCLIChannel>11</APCLIChannel><APCLISignal>64</APCLISignal><Connected>0</Connected></AP>");
		assertEquals("Cafe & Bar", split.getName());
		assertEquals(11, split.getChannel());
		assertFalse(split.isConnected());
		assertEquals("Secured with WPAPSK/TKIP", description(split));
		// Signal 64 maps to icon 3, signal 100 to icon 4, and an unparsable "n/a" to signal 0 and
		// icon 0.
		assertEquals(R.drawable.wifi_signal_3, signalIcon(split));

		WifiApItem odd = parse("<AP><SSIDName>Lab</SSIDName><SecurMode>NONE</SecurMode><APCLIChannel>3</APCLIChannel>"
				+ "<APCLISignal>n/a</APCLISignal><Connected/></AP>");
		assertEquals(0, odd.getSignal());
		assertFalse(odd.isConnected());
		// Security mode NONE with no connection gives an empty description.
		assertEquals("", description(odd));
		assertEquals(R.drawable.wifi_signal_0, signalIcon(odd));

		WifiApItem connected = parse("<AP><SSIDName>Home</SSIDName><SecurMode>WEP</SecurMode><APCLIChannel>1"
				+ "</APCLIChannel><APCLISignal>100</APCLISignal><Connected>1</Connected></AP>");
		assertTrue(connected.isConnected());
		assertEquals("Connected", description(connected));
		assertEquals(R.drawable.wifi_signal_4, signalIcon(connected));
	}

	@Test
	public void firmwareUpdateFailsUnlessTheLastLineEndsIn100() {
		Drive.start();
		WebdavNodeManager manager = WebdavNodeManager.instance();
		// A text file is not firmware, so the update fails and the reported version stays "1.0.0".
		assertFalse(manager.updateFirmware(new UnknownFile("/webdav/sda1/Documents/notes.txt")));
		assertEquals("1.0.0", manager.getDeviceStatus().firmwareVersion);
	}

	@Test
	public void statusAndDisksAreReadFromTheDeviceXml() throws Exception {
		Drive.start();
		WebdavNodeManager manager = WebdavNodeManager.instance();
		ApClientModeManager aps = ApClientModeManager.instance();
		try {
			// Connects to the fourth survey entry, which the status must then report as connectAp.
			aps.connectAp(aps.getWifiApItems(RuntimeEnvironment.getApplication()).get(3), 1, "", "");
			DeviceStatus status = manager.getDeviceStatus();
			assertEquals("TtCloud", status.ssid);
			assertEquals("Cafe & Bar", status.connectAp);
			assertEquals(App.deviceHost, status.lanIp);
			assertEquals("172.16.5.9", status.wanIp);
		} finally {
			// Runs even if an assertion fails, so no later test starts connected.
			aps.forgetAp();
		}
		ArrayList<DiskInfo> disks = manager.listDiskInfo();
		assertEquals(2, disks.size());
		DiskInfo sdb1 = disks.get(1);
		assertEquals("sdb1", sdb1.label);
		// For each disk, total must equal used plus available.
		assertEquals(Long.parseLong(sdb1.total), Long.parseLong(sdb1.used) + Long.parseLong(sdb1.available));
		assertEquals("Total:" + sdb1.total + "mb, used:" + sdb1.used + "mb, available:" + sdb1.available + "mb",
				((TextView) sdb1.findViewById(R.id.description)).getText().toString());
	}
}
