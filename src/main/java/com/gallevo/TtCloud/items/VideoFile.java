package com.gallevo.TtCloud.items;

import com.gallevo.TtCloud.R;

public class VideoFile extends Node {

	 /**
	  * Sets the video mime type and icon after super, once the row view exists.
	  */
	 public VideoFile(String path) {
	        super(path);
	        setMimeType("video/*");
	        setIcon(R.drawable.icon_video_file);
	    }
}
