/*
 * Folder shown with the partition icon, which replaces the folder icon set by Folder's
 * constructor.
 */
package com.gallevo.TtCloud.items;

import com.gallevo.TtCloud.R;

public class Partition extends Folder {
	public Partition(String path) {
		super(path);
		setIcon(R.drawable.icon_partition);
	}
}
