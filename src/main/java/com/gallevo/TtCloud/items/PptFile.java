/*
 * Node for PowerPoint files, with the ms-powerpoint MIME type and its own icon.
 */
package com.gallevo.TtCloud.items;

import com.gallevo.TtCloud.R;

public class PptFile extends Node {

	public PptFile(String path) {
        super(path);
        setMimeType("application/vnd.ms-powerpoint");
        setIcon(R.drawable.icon_ppt_file);
    }
}
