package com.gallevo.TtCloud.items;

import com.gallevo.TtCloud.R;

public class ImageFile extends Node {

	 /**
	  * Sets the image mime type and icon after super, once the row view exists.
	  */
	 public ImageFile(String path) {
	        super(path);
	        setMimeType("image/*");
	        setIcon(R.drawable.icon_image_file);
	    }
}
