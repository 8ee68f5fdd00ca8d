/*
 * Transfer notification for a download; it adds nothing to TransferItem.
 */
package com.gallevo.TtCloud.items;

public class DownloadItem extends TransferItem {

	public DownloadItem(Node sourceNode, Node destinationNode) {
		super(sourceNode, destinationNode);
	}
}
