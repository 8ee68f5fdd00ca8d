package com.gallevo.TtCloud.items;

import com.gallevo.TtCloud.R;

public class UnknownFile extends Node {

	 /**
	  * Sets the same mime type and icon as Node's defaults.
	  */
	 public UnknownFile(String path) {
	        super(path);
	        setMimeType("*/*");
	        setIcon(R.drawable.icon_file);
	    }
}
