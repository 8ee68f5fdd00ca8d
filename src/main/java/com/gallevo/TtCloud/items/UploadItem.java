/*
 * Transfer notification for an upload; it adds nothing to TransferItem.
 */
package com.gallevo.TtCloud.items;

public class UploadItem extends TransferItem {

	public UploadItem(Node sourceNode, Node destinationNode) {
		super(sourceNode, destinationNode);
	}

}
