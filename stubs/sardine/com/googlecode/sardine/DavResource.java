// Stand-in for the Sardine WebDAV client's DavResource as this app calls it: one entry of a folder listing.
package com.googlecode.sardine;

import java.util.Date;

public class DavResource {

	private final String path;
	private final String contentLength;
	private final Date modified;

	DavResource(String path, String contentLength, Date modified) {
		this.path = path;
		this.contentLength = contentLength;
		this.modified = modified;
	}

	/** The decoded path of the entry's href, e.g. "/webdav/sda1/Photos/". */
	public String getPath() {
		return path;
	}

	/** The length in bytes as a String ("-1" when the server gives none). */
	public String getContentLength() {
		return contentLength;
	}

	public Date getModified() {
		return modified;
	}
}
