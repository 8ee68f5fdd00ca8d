/*
 * Plain holder for device network status strings, each starting empty.
 */
package com.gallevo.TtCloud.items;

public class DeviceStatus {
	public String ssid = "";
	public String firmwareVersion = "";
	public String connectAp = "";
	public String lanIp = "";
	public String wanIp = "";
}
