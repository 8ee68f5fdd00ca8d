/*
 * Sends access-point client-mode commands to the device by appending '&'-separated arguments to
 * command URIs held in App and requesting them through NetUtil. getWifiApItems fetches the
 * site-survey XML and builds one WifiApItem row per child of its root element. connectAp later
 * takes one of those items and turns its SSID, channel and security into the connect command. The
 * shared instance is created on the first instance() call.
 */
package com.gallevo.TtCloud.managers;

import android.content.Context;

import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.items.WifiApItem;
import com.gallevo.TtCloud.utils.NetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ApClientModeManager {
	private final String cmd_get_site_survey = App.uriGetSiteSurvey;
	private final String cmd_connect = App.uriConnect;
	private final String cmd_forget = App.uriForget;
	private final String cmd_get_ip_address = App.uriGetIpAddress;
	private static ApClientModeManager manager;

	public ApClientModeManager() {

	}

	public static ApClientModeManager instance() {
		if (manager == null)
			manager = new ApClientModeManager();
		return manager;
	}

	/**
	 * Arguments go in the order SSID, channel, security, then the secret the mode needs. WEP adds
	 * the key index and key, the five listed PSK modes add the password, and any other mode adds
	 * nothing more. For example, channel 6 with "WPA2PSK/AES" gives
	 * cmd_connect&ssid&6&WPA2PSK/AES&password, with the SSID and password encoded. The mode is
	 * compared upper-cased, so "wep" also matches.
	 */
	public void connectAp(WifiApItem wifiApItem, int keyIndex, String key, String password) throws ClientProtocolException, IOException, URISyntaxException {
		String url = cmd_connect;
		// '&' separates the command arguments, so it is escaped inside the SSID; the SSID, key and
		// password are then percent-encoded, so that no other character splits or breaks the command
		String StrSsid = wifiApItem.getName().replace("&", "$#38");
		url += "&" + NetUtil.encodeArgument(StrSsid);
		url += "&" + wifiApItem.getChannel();
		url += "&" + wifiApItem.getSecurity();
		App.d("wifiApItem.getSecurity().toUpperCase():" + wifiApItem.getSecurity().toUpperCase());
		if (wifiApItem.getSecurity().toUpperCase().equals("WEP")) {
			url += "&" + keyIndex;
			url += "&" + NetUtil.encodeArgument(key);
		} else if (wifiApItem.getSecurity().toUpperCase().equals("WPAPSK/TKIP") 
				|| wifiApItem.getSecurity().toUpperCase().equals("WPAPSK/AES") 
				|| wifiApItem.getSecurity().toUpperCase().equals("WPA2PSK/AES") 
				|| wifiApItem.getSecurity().toUpperCase().equals("WPA1PSKWPA2PSK/AES")
				|| wifiApItem.getSecurity().toUpperCase().equals("WPA1PSKWPA2PSK/TKIPAES")) {
			url += "&" + NetUtil.encodeArgument(password);
		}
		NetUtil.doRequest(url, 6000);
	}

	public void forgetAp() throws ClientProtocolException, IOException, URISyntaxException {
		NetUtil.doRequest(cmd_forget,6000);
	}

	public Node getAddress() throws ClientProtocolException, IOException, URISyntaxException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		InputStream InStream = NetUtil.doRequest(cmd_get_ip_address);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(InStream);
		// Returns the first node under the document's first child, or null when that element has
		// no children.
		NodeList nodeList = doc.getChildNodes().item(0).getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			return node;
		}
		return null;
	}

	public ArrayList<WifiApItem> getWifiApItems(Context context) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		ArrayList<WifiApItem> items = new ArrayList<WifiApItem>();
		try {
			InputStream InStream = NetUtil.doRequest(cmd_get_site_survey,3000);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(InStream);
			// Every child node of the root becomes an item. Any exception is logged and the items
			// built so far are returned, so a failed request gives an empty list.
			NodeList nodeList = doc.getChildNodes().item(0).getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				WifiApItem wifiApItem = new WifiApItem(context, node);
				items.add(wifiApItem);
			}
		} catch (Exception e) {
			App.printStackTrace("Get Ap List Fail.", e);
		}
		return items;
	}
}
