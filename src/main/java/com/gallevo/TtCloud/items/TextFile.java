/*
 * Node for plain text, with the text/plain MIME type and the generic file icon.
 */
package com.gallevo.TtCloud.items;

import com.gallevo.TtCloud.R;

public class TextFile extends Node {

	 public TextFile(String path) {
	        super(path);
	        setMimeType("text/plain");
	        setIcon(R.drawable.icon_file);
	    }
}
