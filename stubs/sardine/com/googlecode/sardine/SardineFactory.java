// Stand-in for the Sardine WebDAV client's SardineFactory as this app calls it; hands the work on to com.github.sardine and httpclient.
package com.googlecode.sardine;

public class SardineFactory {

	/** A client that answers the server's basic or digest challenge with these credentials. */
	public static Sardine begin(String username, String password) {
		return new Sardine(username, password);
	}
}
