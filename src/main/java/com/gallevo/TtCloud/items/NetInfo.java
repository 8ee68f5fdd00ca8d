/*
 * Holder for a network's SSID, user name and password, each starting empty. The setters store
 * values as given, so null can replace the empty defaults.
 */
package com.gallevo.TtCloud.items;

public class NetInfo {
	private String ssid = "";
	private String username = "";
	private String passwd = "";

	public String getPasswd() {
		return passwd;
	}

	public String getSsid() {
		return ssid;
	}

	public String getUsername() {
		return username;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
